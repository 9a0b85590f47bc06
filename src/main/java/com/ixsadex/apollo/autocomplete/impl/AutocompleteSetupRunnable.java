/*
 * Performs one-time setup of the autocomplete collection across a cluster in which every node runs
 * this task. run() takes a ZooKeeper-backed lock and checks the barrier marker. If setup is still
 * needed, it creates the collection through the Fusion collections API and posts field-type and
 * field definitions to Solr's schema endpoint. It then registers autocomplete blobs and finally
 * clears the barrier so later runs skip setup. The lock keeps these steps to one node at a time,
 * and the lock is released on every path through run().
 */
package com.ixsadex.apollo.autocomplete.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.autocomplete.AutocompleteConfiguration;
import com.ixsadex.apollo.blob.AutocompleteBlobsLoader;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.common.AutocompleteConstants;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.InterProcessLockFactory;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.solr.client.SolrClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutocompleteSetupRunnable implements Runnable {

  private static final Logger LOG = LoggerFactory.getLogger(AutocompleteSetupRunnable.class);
  /**
   * Resolves to "/locks/AutocompleteSetupRunnable", a sibling of the barrier's own
   * "/locks/DefaultAutocompleteBarrier" marker node, so taking the lock and checking the barrier
   * never touch the same znode.
   */
  private static final String LOCK_ZNODE = "/locks/" + AutocompleteSetupRunnable.class.getSimpleName();

  // Dependencies
  private final DefaultAutocompleteBarrier barrier;
  private final FusionClient fusionClient;
  private final SearchClusterComponent searchClusterComponent;
  private final ConfigurationComponent configurationComponent;
  private final AutocompleteConfiguration autocompleteConfiguration;
  private final InterProcessLockFactory interProcessLockFactory;
  /**
   * Used only to parse the JSON body returned by the Solr schema endpoint.
   */
  private final ObjectMapper objectMapper;
  /**
   * Passed to the blob loader together with the Fusion client; this class does not use it
   * otherwise.
   */
  private final LinkManager linkManager;
  private final CuratorComponent curatorComponent;

  @Inject
  public AutocompleteSetupRunnable(DefaultAutocompleteBarrier barrier, FusionClient fusionClient, SearchClusterComponent searchClusterComponent, ConfigurationComponent configurationComponent,
                                   AutocompleteConfiguration autocompleteConfiguration, InterProcessLockFactory interProcessLockFactory, ObjectMapper objectMapper, LinkManager linkManager, CuratorComponent curatorComponent) {
    this.barrier = barrier;
    this.fusionClient = fusionClient;
    this.searchClusterComponent = searchClusterComponent;
    this.configurationComponent = configurationComponent;
    this.autocompleteConfiguration = autocompleteConfiguration;
    this.interProcessLockFactory = interProcessLockFactory;
    this.objectMapper = objectMapper;
    this.linkManager = linkManager;
    this.curatorComponent = curatorComponent;
  }

  /**
   * This runs on all nodes. As such, we need to physically localize changes to a single node.
   * We use a distributed lock for that. Once we have the lock, we check the autocomplete
   * barrier marker; setup only runs while it hasn't been cleared yet.
   */
  @Override
  public void run() {
    InterProcessLock lock = interProcessLockFactory.createInterProcessLock(LOCK_ZNODE);
    try {
      // A failure here propagates as an unchecked exception before the barrier is read, so no
      // setup runs and nothing is released.
      lock.acquire();
    } catch (Exception e) {
      throw new RuntimeException("Could not acquire lock for autocomplete setup", e);
    }
    // The barrier reports set when its marker node is absent, and also when ZooKeeper cannot be
    // queried. A repeated run in that case stops at the collection existence check inside
    // createCollectionAndUpdateSchema.
    if (barrier.isSet()) {
      try {
        createCollectionAndUpdateSchema();
        try {
          // Blob failures are caught and only logged, so a failed blob load does not stop the
          // barrier from being cleared below.
          loadBlobs();
        } catch (RESTError restError) {
          LOG.error("Could not load blobs related to autocomplete", restError);
        } catch (Exception e) {
          LOG.error("Problem loading blobs related to autocomplete", e);
        }
        // Creates the marker node, so every later run on any node sees isSet() as false. This is
        // reached whenever createCollectionAndUpdateSchema returns normally, including its early
        // returns after logging a problem. If it throws instead, this line is skipped and the
        // finally block still releases the lock.
        barrier.clear();
      } finally {
        try {
          lock.release();
        } catch (Exception e) {
          throw new RuntimeException("Could not release lock for autocomplete setup", e);
        }
      }
    } else {
      try {
        lock.release();
      } catch (Exception e) {
        throw new RuntimeException("Could not release lock for autocomplete setup", e);
      }
    }
  }

  /**
   * Returns without error on every handled outcome (already exists, unexpected status, create
   * failure, schema failure), reporting problems only through the log. Only an unchecked exception
   * reaches the caller.
   */
  void createCollectionAndUpdateSchema() {

    String collectionName = autocompleteConfiguration.solrCollection;

    // See if the collection already exists, in which case we can just exit
    FusionResponse checkResp = fusionClient.target(CollectionClientResource.class).get(resource -> resource.getCollection(collectionName));
    // An existing collection ends the method before the schema step, so the schema of an existing
    // collection is never changed here.
    if (checkResp.isSuccessful()) {
      LOG.debug("System autocomplete collection already exists, exiting.");
      return;
    }

    // Only a 404 means the collection is missing. Any other non-success status, such as a 500,
    // aborts setup rather than attempting a create.
    if (checkResp.getStatus().equals(Response.Status.NOT_FOUND)){
      LOG.info("System autocomplete collection does not exist, continuing with setup.");
    } else {
      LOG.warn("Got unexpected status from Collections API, aborting. ", checkResp.getError());
      return;
    }

    // Reads "clusterName" from the configuration subset under "com.ixsadex.apollo.autocomplete",
    // passing "default" as the fallback value.
    String searchClusterName = ConfigurationComponent.getPropertyFromConfigurations("clusterName", "default",
        new Configuration[]{configurationComponent.getConfiguration().subset("com.ixsadex.apollo.autocomplete")});

    Collection collection = new Collection(collectionName, new Date(), searchClusterName, -1, null, null);
    collection.type = Collection.CollectionType.AUTOCOMPLETE_DOCUMENTS;

    // Creates the collection in the "_system" app context with related objects and default
    // features switched off.
    FusionResponse createResp = fusionClient.target(CollectionClientResource.class).queryParam("relatedObjects", "false").queryParam("defaultFeatures", "false").
        queryParam("context", FusionResource.app("_system").getSimpleName()).get(resource -> resource.createCollection(collection, false));
    if (createResp.isSuccessful()) {
      // got this far, time to update the collection schema!
      SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionName);
      Client client = solrClient.getJerseyClient();
      String solrURI = solrClient.getBaseUri();

      // Add the autocomplete field
      Map<String, Object> autocompleteFieldCommandMaps = createAutocompleteFieldCommandMaps();

      // Targets <solr base URI>/<collection>/schema, Solr's Schema API, with the command map from
      // createAutocompleteFieldCommandMaps serialized as JSON.
      WebTarget target = client.target(solrURI).path(collectionName).path("schema");
      Response response = target.request().post(Entity.entity(autocompleteFieldCommandMaps, MediaType.APPLICATION_JSON));
      if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
        LOG.warn("Failed to issue schema commands: " + response.readEntity(String.class));
      } else {
        String json = response.readEntity(String.class);
        Map<String,Object> jsonMap;
        try {
          // A 2xx status alone is not treated as success. The body is parsed so that command
          // errors reported inside it can be detected.
          jsonMap = objectMapper.readValue(json, new TypeReference<Map<String, Object>>(){});
        } catch (IOException e) {
          LOG.error("Could not decode Solr response: " + json, e);
          return;
        }
        JXPathContext jxPathContext = JXPathContext.newContext(jsonMap);
        List<Map<String, Object>> errors = (List<Map<String, Object>>) jxPathContext.getValue("/errors");
        if (errors != null && errors.size() > 0) {
          // Takes the errorMessages value found under "/errors" as a list of strings and joins it
          // with ", " for a single log line.
          List<String> errorMessages = (List<String>) jxPathContext.getValue("/errors/errorMessages");
          String joinedErrors = errorMessages.stream().collect(Collectors.joining(", "));
          LOG.error("Could not create system_autocomplete collection, had schema errors: " + joinedErrors);
          return;
        }
        LOG.info("Successfully updated system_autocomplete schema!");
      }
    } else {
      LOG.error("Could not create system_autocomplete collection", createResp.getError());
    }
  }

  /**
   * Builds the body of one Schema API request. A LinkedHashMap keeps "add-field-type" ahead of
   * "add-field", so the type is defined before the two fields that reference it by
   * AUTOCOMPLETE_SOLR_TYPE_NAME.
   */
  Map<String, Object> createAutocompleteFieldCommandMaps() {
    Map<String, Object> commandMap = new LinkedHashMap<>();

    Map<String, Object> addAutocompleteFieldTypeMap = new HashMap<>();
    commandMap.put("add-field-type", addAutocompleteFieldTypeMap);
    addAutocompleteFieldTypeMap.put("name", AutocompleteConstants.AUTOCOMPLETE_SOLR_TYPE_NAME);
    addAutocompleteFieldTypeMap.put("class", "solr.TextField");
    addAutocompleteFieldTypeMap.put("positionIncrementGap", 100);

    Map<String, Object> whiteSpaceTokenizerFactoryMap = new HashMap<>();
    whiteSpaceTokenizerFactoryMap.put("class", "solr.WhitespaceTokenizerFactory");

    Map<String, Object> lowerCaseFilterFactoryMap = new HashMap<>();
    lowerCaseFilterFactoryMap.put("class", "solr.LowerCaseFilterFactory");

    Map<String, Object> truncateTokenFilterFactoryMap = new HashMap<>();
    truncateTokenFilterFactoryMap.put("class", "solr.TruncateTokenFilterFactory");
    // Query tokens are cut to 25 characters, matching maxGramSize below. That way a long query
    // word can still hit the longest indexed prefix. For example, a 30-character word is truncated
    // to its first 25 characters, which equals its 25-gram.
    truncateTokenFilterFactoryMap.put("prefixLength", "25");

    Map<String, Object> edgeNGramFilterFactoryMap = new HashMap<>();
    edgeNGramFilterFactoryMap.put("class", "solr.EdgeNGramFilterFactory");
    edgeNGramFilterFactoryMap.put("minGramSize", "1");
    // At index time, each whitespace token is lowercased and expanded into its leading prefixes of
    // 1 to 25 characters. For example, "Apple" is indexed as a, ap, app, appl and apple, so the
    // typed query "app" matches it exactly.
    edgeNGramFilterFactoryMap.put("maxGramSize", "25");

    Map<String, Object> indexAnalyzerMap = new HashMap<>();
    indexAnalyzerMap.put("tokenizer", whiteSpaceTokenizerFactoryMap);
    List<Map<String, Object>> indexAnalyzerFilters = new ArrayList<>();
    indexAnalyzerMap.put("filters", indexAnalyzerFilters);
    indexAnalyzerFilters.add(lowerCaseFilterFactoryMap);
    indexAnalyzerFilters.add(edgeNGramFilterFactoryMap);
    addAutocompleteFieldTypeMap.put("indexAnalyzer", indexAnalyzerMap);

    Map<String, Object> queryAnalyzerMap = new HashMap<>();
    // The same tokenizer map instance is placed in both analyzers; it is only serialized, never
    // modified, after this point.
    queryAnalyzerMap.put("tokenizer", whiteSpaceTokenizerFactoryMap);
    List<Map<String, Object>> queryAnalyzerFilters = new ArrayList<>();
    queryAnalyzerMap.put("filters", queryAnalyzerFilters);
    queryAnalyzerFilters.add(lowerCaseFilterFactoryMap);
    queryAnalyzerFilters.add(truncateTokenFilterFactoryMap);
    addAutocompleteFieldTypeMap.put("queryAnalyzer", queryAnalyzerMap);

    List<Map<String, Object>> addFieldCommands = new ArrayList<>();
    Map<String, Object> addAutocompleteFieldMap = new HashMap<>();
    addAutocompleteFieldMap.put("name", "autocomplete");
    addAutocompleteFieldMap.put("type", AutocompleteConstants.AUTOCOMPLETE_SOLR_TYPE_NAME);
    addAutocompleteFieldMap.put("stored", true);
    addAutocompleteFieldMap.put("indexed", true);
    addAutocompleteFieldMap.put("multiValued", false);
    // Both fields are marked required, so Solr rejects documents lacking either one. Only
    // "autocomplete" also keeps term vectors with offsets.
    addAutocompleteFieldMap.put("required", true);
    addAutocompleteFieldMap.put("termVectors", true);
    addAutocompleteFieldMap.put("storeOffsetsWithPositions", true);
    addFieldCommands.add(addAutocompleteFieldMap);

    Map<String, Object> addTitleFieldMap = new HashMap<>();
    addTitleFieldMap.put("name", "autocomplete_title");
    addTitleFieldMap.put("type", AutocompleteConstants.AUTOCOMPLETE_SOLR_TYPE_NAME);
    addTitleFieldMap.put("stored", true);
    addTitleFieldMap.put("indexed", true);
    addTitleFieldMap.put("multiValued", false);
    addTitleFieldMap.put("required", true);
    addFieldCommands.add(addTitleFieldMap);

    commandMap.put("add-field", addFieldCommands);

    return commandMap;
  }

  /**
   * Builds a new loader on each call and hands it the Fusion client and link manager. A RESTError
   * raised from init reaches run(), which logs it separately from other failures.
   */
  void loadBlobs() throws RESTError {
    AutocompleteBlobsLoader registrar = new AutocompleteBlobsLoader();
    registrar.init(fusionClient, linkManager);
  }

}
