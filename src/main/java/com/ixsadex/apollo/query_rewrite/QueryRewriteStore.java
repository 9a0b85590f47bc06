/*
 * Stores query rewrite objects, meaning rules plus synonym, spell, phrase and tail rewrites, in an
 * app's staging Solr collection, and publishes them to the app's deployed query_rewrite
 * collection. Edits made in an edit session live as copies whose id ends in "-<editSessionId>",
 * and the base doc is flagged through has_edits_s so session searches can hide it. Reads go
 * through buildSearchRequest, doFind and fromSolrMap/toRule, which turn Solr docs back into
 * objects. Writes go through convertToSolrDoc/mapObjectToSolrInputDocument and then either the
 * staging index pipeline or UpdateRequests committed by sendUpdateRequestToSolr. The
 * appIdForCollection cache is shared and is cleared on every link change, and pipeline-based
 * writes need whenReady to have stored the pipeline client first.
 */
package com.ixsadex.apollo.query_rewrite;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;
import com.google.common.reflect.ClassPath;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.QueryRewriteConstants;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.CallPipelineRule;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.CustomRuleTypeConfig;
import com.ixsadex.apollo.common.models.QueryRewrite;
import com.ixsadex.apollo.common.models.Rule;
import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkCache;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.query.config.ParamAndValue;
import com.ixsadex.apollo.pipeline.query.sidecar.SidecarLookupComponent;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.spark.driver.SparkDriverUtils;
import com.ixsadex.spark.query.StreamingResultsIterator;
import com.ixsadex.spark.util.SolrQuerySupport;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.lang.IgniteBiPredicate;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * One instance per injector holds the app cache and a random uuid. The constructor registers a
 * link listener and an Ignite listener, so each extra instance would register its own pair.
 */
@Singleton
public class QueryRewriteStore implements QueryRewriteConstants {

  private static final Logger log = LoggerFactory.getLogger(QueryRewriteStore.class);

  /**
   * Some of the params / filters to QueryRewriteAPI are custom and don't directly map to Solr params
   * or SolrDocument fields. This set is used for filtering them out of search requests to Solr;
   * see: buildSearchRequest
   */
  private static final Set<String> nonSolrParams =
      new HashSet<>(
          Arrays.asList(
              "context",
              "keyword",
              "action",
              "type",
              "tags",
              "source",
              "sourceType",
              "reviewer",
              "needsReview",
              "reviewOutcome",
              "createdSince",
              "reviewedSince",
              "reviewedBefore",
              "editsOnly",
              "editSessionId",
              "sessions"));

  /**
   * Used both for the local query_rewrite notification listener and for broadcasting sidecar
   * notifications to the API node cluster.
   */
  private final Ignite ignite;
  /**
   * Random per-instance id sent as sourceUUID in notifyEmbeddedChanged, so receivers can tell
   * which node sent the change.
   */
  private final String uuid;

  // initialized in the getter
  private List<Class<? extends QueryRewrite>> queryRewriteClasses = null;
  /**
   * Source of CustomRuleTypeConfig items, used to list the configs linked to an app and to reshape
   * CallPipelineRule objects read back from Solr.
   */
  private final CustomRuleTypeConfigStore customRuleTypeStore;
  /**
   * Not set by the constructor but in whenReady. sendToIndexPipeline reads it, so create, update
   * and applyUpdates depend on whenReady having run.
   */
  private IndexPipelineClientResource pipelineResource;

  /**
   * toAppId strips this prefix, so prefixed and bare app ids lead to the same collection and
   * pipeline names.
   */
  private static final String APP_ID_PREFIX = FusionResourceType.APP.getName() + ":";
  /**
   * Shared empty filter map used in place of null filters; the methods here only read from it.
   */
  protected static final MultivaluedMap<String, String> NO_FILTERS = new MultivaluedHashMap<>();
  protected final SolrClientFactory solrClientFactory;
  protected final ObjectMapper objectMapper;
  protected final CollectionManager collectionManager;
  protected final CollectionComponent collectionComponent;
  protected final LinkManager linkManager;
  /**
   * Maps a collection id to its owning app. Optional.empty() records a known miss so repeat
   * lookups skip the link query. The constructor's link listener clears the whole map whenever a
   * link is added, removed or updated.
   */
  protected final ConcurrentMap<String, Optional<String>> appIdForCollection = new ConcurrentHashMap<>();
  /**
   * Row cap applied by find, findDeleted and rollbackByEditSessionId unless rows is given; matches
   * beyond this count are not returned by the single request each of them sends.
   */
  private static final String DEFAULT_ROWS = "10000";
  /**
   * Default fl that search applies when an fq is exactly doc_type:rule, as chosen by
   * getDefaultSearchFields.
   */
  private static String DEFAULT_FL = "id,name,type,createdOn,updatedOn,enabled,display_type,description,priority,search_terms,tags";
  /**
   * Default fl for searches whose fq is exactly doc_type:query_rewrite.
   */
  private static String DEFAULT_QUERY_REWRITE_FL = "id,type,createdOn,updatedOn,tags,deployed,source,sourceType,review,reviewer";

  /**
   * Strips a "-<session>" suffix from a staging doc id and returns the base id. A comma-separated
   * session value is tried id by id, and the first suffix that matches wins. Example: session
   * "a,b" and docId "r1-b" tries "-a", then "-b", and returns "r1". With a null session, or with
   * no matching suffix, docId comes back unchanged. docId must be non-null whenever a session is
   * given, since endsWith is called on it.
   */
  protected static String extractEditSessionIdFromDocId(String editSessionId, String docId) {
    if (editSessionId != null) {
      List<String> ids;
      // A comma marks a list of sessions, as editSessionIdFq also accepts for publish.
      if (editSessionId.indexOf(',') != -1) {
        ids = Arrays.asList(editSessionId.split(","));
      } else {
        ids = Collections.singletonList(editSessionId);
      }

      for (String nextId : ids) {
        String expectedSuffix = String.format("-%s", nextId);
        if (docId.endsWith(expectedSuffix)) {
          // Only the suffix length is cut, so hyphens in the base id survive; "my-rule-s1" with
          // session "s1" gives "my-rule".
          return docId.substring(0, (docId.length() - expectedSuffix.length()));
        }
      }
    }

    return docId;
  }

  /**
   * An id starting with APP_ID_PREFIX loses the prefix and any other string is returned as is, so
   * calling it on an already bare id is harmless.
   */
  public static final String toAppId(String app) {
    return app.startsWith(APP_ID_PREFIX) ? app.substring(APP_ID_PREFIX.length()) : app;
  }

  /**
   * Turns a raw Solr doc map into a Rule. It undoes the field splits written by
   * mapObjectToSolrInputDocument, drops index-only fields, and then lets Jackson bind the rest.
   * The map is changed in place, so callers must not reuse it afterwards. Soft-deleted docs and
   * docs without a type yield null. A Jackson binding failure is logged with the doc and rethrown
   * unchecked.
   */
  public static Rule toRule(ObjectMapper mapper, Map<String, Object> doc) {
    if (log.isTraceEnabled()) {
      log.trace("Converting doc from Solr to rule: " + doc);
    }

    // getOrDefault with Boolean.TRUE.equals treats a missing or non-boolean is_deleted as not
    // deleted.
    if (Boolean.TRUE.equals(doc.getOrDefault("is_deleted", Boolean.FALSE))) {
      return null; // doc is marked as deleted
    }

    Object type = doc.get("type");
    if (type == null) {
      log.error("Can't convert Map to Rule object without a rule type in the map! " + doc);
      return null;
    }

    // keys and values are parallel multivalued fields in Solr; pair them back up into response_values
    List<String> keys = (List<String>) doc.remove("keys");
    // values is read at the same index as keys, so the values field must be present with at least
    // as many entries as keys. Both are removed so Jackson sees only response_values.
    if (keys != null && !keys.isEmpty()) {
      List<String> values = (List<String>) doc.remove("values");

      List<Rule.KeyAndValue> kvp = new LinkedList<>();
      for (int k = 0; k < keys.size(); k++) {
        kvp.add(new Rule.KeyAndValue(keys.get(k), values.get(k)));
      }
      doc.put("response_values", kvp);
    }

    // These are Solr-side bookkeeping fields with no Rule property, so they are removed before
    // binding.
    doc.remove("display_type"); // no conversion needed for this one
    doc.remove("doc_type");
    doc.remove("rollup");
    doc.remove("has_edits_s");

    // filters_normalized is derived from filters when indexing
    doc.remove("filters_normalized");

    // remove solr standard props
    doc.remove("_version_");
    doc.remove("score");

    // search_terms_phrase is derived from search_terms when indexing
    doc.remove("search_terms_phrase");

    // some cleanup to fix issues caused by changes to schema
    if ("banner".equals(type)) {
      // Older docs may hold banner_zone instead of zone; fixBannerZone moves it across before
      // binding.
      fixBannerZone(doc);
    }

    // facet_data may come back as FacetData objects, as JSON strings (how
    // mapObjectToSolrInputDocument writes it), or as some other shape such as maps, which the
    // Jackson conversion below handles.
    if ("set_facets".equals(type)) {
      Object facetData = doc.remove("facet_data");
      if (facetData != null) {
        List<SetFacetsRule.FacetData> parsedFacetData = null;
        if (facetData instanceof List) {
          List list = (List) facetData;
          // Only the first element is inspected to decide how the whole list is read.
          if (list.size() > 0) {
            Object obj = list.get(0);
            if (obj instanceof SetFacetsRule.FacetData) {
              parsedFacetData = (List<SetFacetsRule.FacetData>) facetData;
            } else if (obj instanceof String) {
              // this should be valid JSON for FacetData; serialized to String when saved to Solr, back to here
              parsedFacetData = new ArrayList<>();
              for (Object next : list) {
                try {
                  parsedFacetData.add(mapper.readValue(next.toString(), SetFacetsRule.FacetData.class));
                } catch (IOException e) {
                  // Throwables.propagate wraps the IOException unchecked and throws it, so one
                  // malformed JSON entry aborts the whole conversion.
                  Throwables.propagate(e);
                }
              }
            }
          }
        }

        // Reached for lists of maps, empty lists and non-list values. A conversion failure here is
        // only logged, and facet_data is then left off the doc.
        if (parsedFacetData == null) {
          try {
            parsedFacetData =
                mapper.convertValue(
                    facetData, new TypeReference<List<SetFacetsRule.FacetData>>() {
                    });
          } catch (Exception exc) {
            log.error("Failed to convert facet_data=" + facetData +
                " (type: "+facetData.getClass().getName()+") to list due to: " + exc);
          }
        }
        // Once facet data is present, the older param_* and params fields are discarded so they
        // are not bound alongside it.
        if (parsedFacetData != null && !parsedFacetData.isEmpty()) {
          doc.put("facet_data", parsedFacetData);
          // remove the old params_* fields from this doc
          doc.remove("param_keys");
          doc.remove("param_policies");
          doc.remove("param_values");
          doc.remove("params");
        }
      }
    }

    // The session id is removed from the map, and a session copy's "<id>-<session>" is restored to
    // the base id through extractEditSessionIdFromDocId.
    String editSessionId = (String) doc.remove("edit_session_id");
    if (editSessionId != null) {
      String docId = (String) doc.remove("id");
      doc.put("id", extractEditSessionIdFromDocId(editSessionId, docId));
    }

    // filters are stored as "key:value" strings in Solr
    List filters = (List) doc.remove("filters");
    if (filters != null && !filters.isEmpty()) {
      // check if list is strings, or keys and values
      if (filters.get(0) instanceof String) {
        doc.put("filters", toKeyValues(filters));
      } else {
        doc.put("filters", filters);
      }
    }

    // pinned_values are collapsed down to two separate Solr fields
    if ("pinned".equals(type)) {
      // Rebuilds pinned_values from the parallel field_values and positions_is lists; both are
      // removed from the map first so only pinned_values is bound.
      Object field_values = doc.remove("field_values");
      Object positions_is = doc.remove("positions_is");
      doc.put("pinned_values", PinRule.toPinnedValues(field_values, positions_is));
    }

    log.trace("Converting munged doc from Solr to Rule: {}", doc);

    // Jackson chooses the Rule subtype from the map. Unlike fromSolrMap's query_rewrite branch,
    // which returns null, a failure here is rethrown.
    Rule r = null;
    try {
      r = mapper.convertValue(doc, Rule.class);
    } catch (Exception exc) {
      log.error("Failed to convert Solr doc to Rule due to: " + exc + "; doc: " + doc);
      throw Throwables.propagate(exc);
    }

    return r;
  }

  /**
   * Moves a legacy banner_zone value into zone when zone is absent. A list contributes its first
   * element as a string, so ["top","side"] gives "top", and a null first element sets nothing.
   * banner_zone is removed even when zone already exists, and in that case zone keeps its value.
   * The map is changed in place; used by toRule and by session searches.
   */
  private static void fixBannerZone(Map<String, Object> doc) {
    Object banner_zone = doc.remove("banner_zone");
    Object zone = doc.get("zone");
    if (zone == null && banner_zone != null) {
      if (banner_zone instanceof List) {
        List list = (List) banner_zone;
        if (!list.isEmpty() && list.get(0) != null) {
          zone = list.get(0).toString();
        }
      } else {
        zone = banner_zone.toString();
      }
      if (zone != null) {
        doc.put("zone", zone);
      }
    }
  }

  /**
   * Entries with no colon are skipped rather than failing the conversion. Example:
   * ["brand:acme","bad"] gives the single pair brand=acme, with input order kept.
   */
  private static List<Rule.KeyAndValue> toKeyValues(List<String> filters) {
    List<Rule.KeyAndValue> kvs = new LinkedList<>();
    for (String filter : filters) {
      int colonAt = filter.indexOf(":");
      if (colonAt != -1) {
        kvs.add(new Rule.KeyAndValue(filter.substring(0, colonAt), filter.substring(colonAt + 1)));
      }
    }
    return kvs;
  }

  /**
   * Wires the collaborators and registers two listeners. The link listener drops the whole app
   * cache on any link change, because a change can move a collection into or out of an app. The
   * Ignite listener on the API node cluster logs each Notification it receives.
   */
  @Inject
  public QueryRewriteStore(
      CollectionManager collectionManager,
      CollectionComponent collectionComponent,
      LinkManager linkManager,
      SolrClientFactory solrClientFactory,
      ObjectMapper objectMapper,
      Ignite ignite,
      CustomRuleTypeConfigStore customRuleTypeStore) {
    this.collectionManager = collectionManager;
    this.collectionComponent = collectionComponent;
    this.linkManager = linkManager;
    this.solrClientFactory = solrClientFactory;
    this.objectMapper = objectMapper;
    this.ignite = ignite;
    // A new random id per instance, reused as sourceUUID in every notification this instance
    // sends.
    this.uuid = UUID.randomUUID().toString();
    this.customRuleTypeStore = customRuleTypeStore;
    // a link change may put a collection in an app or take it out, so the cached apps are dropped
    linkManager.addLinkChangeListener(new LinkCache.LinkChangeAware() {
      public void onLinkRemoved(Link removed) { appIdForCollection.clear(); }
      public void onLinkAdded(Link added) { appIdForCollection.clear(); }
      public void onLinkUpdated(Link updated) { appIdForCollection.clear(); }
    });
    // The lambda is cast to an intersection with Serializable so the listener object is
    // serializable. Returning true keeps it subscribed, since an Ignite message listener that
    // returns false is unsubscribed.
    ignite.message(SparkDriverUtils.apiNodeCluster(ignite)).localListen(
            "query_rewrite notifications",
            (IgniteBiPredicate<UUID, Object> & Serializable)
                    (uuid, event) -> {
                      if (event != null && event instanceof Notification) {
                        log.debug("Event notification from Ignite: {}", event);
                        Notification notification = (Notification) event;
                      }
                      return true;
                    });
  }

  /**
   * Runs at startup with the pipeline client. It stores the client for sendToIndexPipeline and
   * warms the class scan. A failed scan is only logged and leaves the list null, so the next
   * getQueryRewriteClasses call scans again.
   */
  @WhenReady
  public void whenReady(IndexPipelineClientResource pipelineResource) {
    this.pipelineResource = pipelineResource;
    try {
      // let's get the list of appropriate classes initialized at when the server starts up
      getQueryRewriteClasses();
    } catch (Exception exc) {
      log.warn("Failed to scan for query rewrite classes during initialization due to: " + exc);
    }
  }

  /**
   * Returns the config only when it exists in the store and at least one link joins it to the app;
   * otherwise the result is empty. Each call logs the links found at info level.
   */
  public Optional<CustomRuleTypeConfig> getCustomRuleTypeConfig(String appId, String configId) {
    ItemReadStore.ItemAndVersion<CustomRuleTypeConfig> item = customRuleTypeStore.getItem(configId);
    if (item.isPresent()) {
      Optional<Link> linksBetween =
              linkManager.getLinksBetween(FusionResource.customRuleType(configId), FusionResource.app(toAppId(appId))).findFirst();
      log.info("Links between app "+appId+" and "+configId+" has: "+linksBetween);
      if (linksBetween.isPresent()) {
        return Optional.of(item.get());
      }
    }
    return Optional.empty();
  }

  /**
   * With no configs stored, the empty store list is returned as is. With none linked to the app,
   * an immutable empty list is returned. Otherwise only the configs whose id appears among the
   * app's links are kept.
   */
  public List<CustomRuleTypeConfig> getCustomRuleTypeConfigs(String appId) {
    List<CustomRuleTypeConfig> items = customRuleTypeStore.getItems();
    if (!items.isEmpty()) {
      Set<String> customTypesInApp = getCustomRewriteConfigLinksInApp(toAppId(appId));
      if (customTypesInApp.isEmpty()) {
        return Collections.emptyList();
      }
      items = items.stream().filter((i) -> customTypesInApp.contains(i.getId())).collect(Collectors.toList());
    }
    return items;
  }

  /**
   * Walks transitive, directional links from the app and keeps the id at whichever end of each
   * link is a custom rule type. Links with neither end of that type map to null and are filtered
   * out. Collecting to a set means a type reached through several links appears once.
   */
  protected Set<String> getCustomRewriteConfigLinksInApp(String appId) {
    Stream<Link> allAppLinks =
            linkManager.newLinkStreamBuilder()
                    .setSubjectValue(FusionResource.app(appId))
                    .setReturnTransitive(true)
                    .setDirectionalLinks(true)
                    .setBypassCache(false)
                    .build();

    return allAppLinks
            .map(
                    link -> {
                      if (link.getObject().getType().equals(FusionResourceType.CUSTOM_RULE_TYPE)) {
                        return link.getObject().getId();
                      } else if (link
                              .getSubject()
                              .getType()
                              .equals(FusionResourceType.CUSTOM_RULE_TYPE)) {
                        return link.getSubject().getId();
                      } else {
                        return null;
                      }
                    })
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
  }

  // let's do this lazily
  public synchronized List<Class<? extends QueryRewrite>> getQueryRewriteClasses() {
    // The method is synchronized, so concurrent first callers trigger a single classpath scan, and
    // later calls return the cached list.
    if (queryRewriteClasses == null) {
      queryRewriteClasses = findQueryRewriteClasses();
    }

    return queryRewriteClasses;
  }

  /**
   * Scans the top-level classes of two packages and keeps concrete implementations of
   * QueryRewrite, excluding CallPipelineRule. Nested classes are not scanned. Every candidate is
   * loaded, so a class that cannot load makes the stream throw. An IOException while reading the
   * classpath is rethrown unchecked.
   */
  private List<Class<? extends QueryRewrite>> findQueryRewriteClasses() {
    try {
      List<ClassPath.ClassInfo> toFilter = new LinkedList<>();
      toFilter.addAll(
          ClassPath.from(this.getClass().getClassLoader())
              .getTopLevelClasses("com.ixsadex.apollo.query_rewrite"));
      toFilter.addAll(
          ClassPath.from(this.getClass().getClassLoader())
              .getTopLevelClasses("com.ixsadex.apollo.common.models"));

      List<Class<? extends QueryRewrite>> queryRewriteClasses =
          toFilter
              .stream()
              .map(ci -> ci.load())
              .filter(
                  c ->
                      QueryRewrite.class.isAssignableFrom(c)
                          && !Modifier.isAbstract(c.getModifiers())
                          && !CallPipelineRule.class.equals(c))
              .map(c -> (Class<? extends QueryRewrite>) c)
              .collect(Collectors.toList());

      return queryRewriteClasses;
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Picks a default field list for the response depending on the doc_type filter in the request.
   */
  protected String getDefaultSearchFields(SearchAPI.SearchRequest searchRequest) {
    // The first fq that exactly equals doc_type:rule or doc_type:query_rewrite decides. Any other
    // form, such as a quoted or OR'd fq, gives null, and search then sets no fl.
    List<String> fqs = searchRequest.getParams().get("fq");
    if (fqs != null && !fqs.isEmpty()) {
      for (String fq : fqs) {
        if ("doc_type:rule".equals(fq)) {
          return DEFAULT_FL;

        } else if ("doc_type:query_rewrite".equals(fq)) {
          return DEFAULT_QUERY_REWRITE_FL;

        }
      }
    }

    return null;
  }

  /**
   * Builds an FQ-based search request against the staging collection from the API filters.
   */
  protected SearchAPI.SearchRequest buildSearchRequest(
      String stagingCollectionId,
      String q, // optional, but if passed in, will override keywords param
      String docTypeFilter,
      final MultivaluedMap<String, String> filters,
      String editSessionId) {

    // Base query precedence is explicit q, then an OR list of quoted keywords on _text_, then
    // match-all. Example: keyword values "red shoe" and "boot" give _text_:("red shoe" OR "boot").
    String baseQuery = q;

    if (baseQuery == null) {
      List<String> terms = filter(filters, "keyword");
      if (!terms.isEmpty()) {
        baseQuery = buildFqOrList("_text_", terms);
      }
    }
    if (baseQuery == null) {
      baseQuery = "*:*";
    }

    SearchAPI.SearchRequest searchRequest =
        new SearchAPI.SearchRequest(stagingCollectionId, baseQuery.trim(), "select");

    // when editSessionId != null, we want to take edits from the UI session into consideration when displaying
    // docs to the user, specifically not showing them base objects that were updated ...
    boolean editsOnly = "true".equals(filters.getFirst("editsOnly"));

    // An explicit editSessionId argument wins over the editSessionId filter value.
    if (editSessionId == null) {
      editSessionId = filters.getFirst("editSessionId");
    }

    // With editsOnly, only this session's docs match. Otherwise the fq also admits docs that carry
    // neither has_edits_s nor edit_session_id. Base docs flagged as edited are therefore hidden
    // and this session's copies shown in their place, while other sessions' copies stay out.
    if (editSessionId != null) {
      if (editsOnly) {
        // only matching docs from this edit session id
        searchRequest.additionalParams.add("fq", editSessionIdFq(editSessionId));
      } else {
        searchRequest.additionalParams.add(
            "fq",
            "("
                + editSessionIdFq(editSessionId)
                + " OR (*:* -"
                + "has_edits_s"
                + ":[* TO *] -"
                + "edit_session_id"
                + ":[* TO *]))");
      }
    }

    // When the doc_type/type helper already turned the type into an fq, the plain type filter is
    // skipped so it is not applied twice.
    if (!filterByDocTypeAndOrType(searchRequest, docTypeFilter, filters)) {
      addFilter(searchRequest, filter(filters, "type"), "type");
    }
    // Each of these becomes an OR list of quoted values on the field of the same name; an absent
    // filter adds nothing.
    addFilter(searchRequest, filter(filters, "action"), "action");
    addFilter(searchRequest, filter(filters, "tags"), "tags");
    addFilter(searchRequest, filter(filters, "source"), "source");
    addFilter(searchRequest, filter(filters, "sourceType"), "sourceType");
    addFilter(searchRequest, filter(filters, "reviewer"), "reviewer");
    addFilter(searchRequest, filter(filters, "deployed"), "deployed");

    // needsReview takes precedence over reviewOutcome. needsReview=true selects pending, and any
    // other value, parsed by Boolean.parseBoolean, selects approved or denied.
    if (filters.containsKey("needsReview")) {
      Boolean needsReview = Boolean.parseBoolean(filters.getFirst("needsReview"));
      if (needsReview) {
        searchRequest.additionalParams.add("fq", "review:" + QueryRewrite.Review.pending);
      } else {
        searchRequest.additionalParams.add(
            "fq",
            "review:("
                + QueryRewrite.Review.approved
                + " OR "
                + QueryRewrite.Review.denied
                + ")");
      }
    } else if (filters.containsKey("reviewOutcome")) {
      searchRequest.additionalParams.add(
          "fq", buildFqOrList("review", filter(filters, "reviewOutcome")));
    }

    // createdSince becomes an inclusive lower bound on createdOn.
    Optional<String> maybeCreatedSinceFilter =
        buildDateRangeFilter("createdSince", filters, "createdOn", true);
    if (maybeCreatedSinceFilter.isPresent()) {
      searchRequest.additionalParams.add("fq", maybeCreatedSinceFilter.get());
    }

    // reviewedSince wins over reviewedBefore; only one of the two is applied to reviewedOn.
    Optional<String> maybeReviewedSinceFilter =
        buildDateRangeFilter("reviewedSince", filters, "reviewedOn", true);
    if (maybeReviewedSinceFilter.isPresent()) {
      searchRequest.additionalParams.add("fq", maybeReviewedSinceFilter.get());
    } else {
      Optional<String> maybeReviewedBeforeFilter =
          buildDateRangeFilter("reviewedBefore", filters, "reviewedOn", false);
      if (maybeReviewedBeforeFilter.isPresent()) {
        searchRequest.additionalParams.add("fq", maybeReviewedBeforeFilter.get());
      }
    }

    // Every remaining filter key not listed in nonSolrParams passes straight through as a Solr
    // param, which lets callers send raw fq, sort, rows or field filters such as enabled.
    for (String paramName : filters.keySet()) {
      List<String> paramValues = filters.get(paramName);
      if (paramValues != null && !paramValues.isEmpty() && !nonSolrParams.contains(paramName)) {
        searchRequest.additionalParams.addAll(paramName, paramValues);
      }
    }

    log.debug("Constructed search request to {} with editSessionId={}: {}", stagingCollectionId, editSessionId, searchRequest);

    return searchRequest;
  }

  /**
   * since=true gives the inclusive range "[date TO *]". since=false gives "[* TO date}", which
   * excludes the date itself. A missing parameter yields empty, and an unparseable one throws from
   * getDateFilter.
   */
  protected Optional<String> buildDateRangeFilter(
      String paramName,
      final MultivaluedMap<String, String> filters,
      String field,
      boolean since) {
    String fq = null;
    String paramValue = filters.getFirst(paramName);
    if (paramValue != null) {
      Date date = getDateFilter(paramName, paramValue);
      if (date != null) {
        fq =
            field
                + ":"
                + (since
                    ? "[" + DateUtils.solrFormat(date) + " TO *]"
                    : "[* TO " + DateUtils.solrFormat(date) + "}");
      }
    }
    return Optional.ofNullable(fq);
  }

  /**
   * Picks a parser by string length. Ten characters are read as yyyy-MM-dd, nineteen as yyyy-MM-dd
   * HH:mm:ss, and anything else goes to DateUtils' default parser. Any parse failure becomes an
   * ItemStoreException naming the filter. A new SimpleDateFormat is built per call, which suits
   * concurrent requests because that class is not thread-safe; it parses in the JVM default time
   * zone.
   */
  protected Date getDateFilter(String filterName, String someDateFromUser) {
    if (someDateFromUser.length() == 10) {
      // assume yyyy-MM-dd
      try {
        return new SimpleDateFormat("yyyy-MM-dd").parse(someDateFromUser);
      } catch (ParseException e) {
        throw new ItemStoreException(
            "Can't parse "
                + filterName
                + " filter "
                + someDateFromUser
                + " into a Date due to: "
                + e.getMessage(),
            Throwables.getRootCause(e));
      }
    } else if (someDateFromUser.length() == 19) {
      // assume yyyy-MM-dd' 'HH:mm:ss
      try {
        return new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss").parse(someDateFromUser);
      } catch (ParseException e) {
        throw new ItemStoreException(
            "Can't parse "
                + filterName
                + " filter "
                + someDateFromUser
                + " into a Date due to: "
                + e.getMessage(),
            Throwables.getRootCause(e));
      }
    } else {
      // fall back to the default date parser
      try {
        return DateUtils.getDefault().parse(someDateFromUser).toDate();
      } catch (ParseException e) {
        throw new ItemStoreException(
            "Can't parse "
                + filterName
                + " filter "
                + someDateFromUser
                + " into a Date due to: "
                + e.getMessage(),
            Throwables.getRootCause(e));
      }
    }
  }

  /**
   * Writes the fields that need a special Solr shape and returns their JSON property names, so
   * convertToSolrDoc's generic mapping does not overwrite them. Rules get doc_type rule, pinned
   * values split in two, keys/values, facet data as JSON strings, param_* lists and key:value
   * filters. Everything else gets doc_type query_rewrite, and synonyms store their mappings as
   * JSON plus searchable output and syn_context lists. toRule and fromSolrMap undo these shapes on
   * read.
   */
  protected Set<String> mapObjectToSolrInputDocument(QueryRewrite obj, SolrInputDocument doc) {
    Set<String> skipKeys = new HashSet<>(); // keys that we map below need to be skipped from the general mapping

    // base object requires doc_type
    skipKeys.add("doc_type");

    if (obj instanceof Rule) {
      doc.setField("doc_type", "rule");

      Rule rule = (Rule) obj;

      String matching = rule.getMatching();
      // Phrase-matching rules also index their terms into search_terms_phrase. search_terms itself
      // is not in skipKeys, so the generic mapping still writes it.
      if ("phrase".equals(matching) && !rule.getSearchTerms().isEmpty()) {
        // special field for matching phrases in search_terms
        skipKeys.add("search_terms_phrase");
        doc.setField("search_terms_phrase", rule.getSearchTerms());
      }

      // Values and positions go into parallel lists, so entry i of positions_is belongs to entry i
      // of field_values, which is how toRule pairs them back up.
      if (rule instanceof PinRule) {
        skipKeys.add("pinned_values");

        List<PinRule.PinnedValue> pinnedValues = ((PinRule) rule).getPinnedValues();
        List<String> values = new ArrayList<>(pinnedValues.size());
        List<Integer> positions = new ArrayList<>(pinnedValues.size());
        for (PinRule.PinnedValue pv : pinnedValues) {
          values.add(pv.getValue());
          positions.add(pv.getPosition());
        }
        doc.setField("field_values", values);
        doc.setField("positions_is", positions);
      }

      // Non-empty response_values are excluded from the generic mapping. For other rule types they
      // are written as parallel keys and values fields.
      List<Rule.KeyAndValue> responseValues = rule.getResponseValues();
      if (responseValues != null && !responseValues.isEmpty()) {
        skipKeys.add("response_values");
        if (!(rule instanceof BannerRule) && !(rule instanceof RedirectRule)) {
          // Banner and Redirect rules stores the whole data in response_values internally
          setKeyValuesAsSeparateFields(doc, responseValues);
        }
      }

      // Each FacetData is stored as a JSON string. One that fails to serialize is logged and left
      // out, so the stored list can be shorter than the rule's.
      if (rule instanceof SetFacetsRule) {
        skipKeys.add("facet_data");
        List<SetFacetsRule.FacetData> facetData = ((SetFacetsRule) rule).getFacetData();
        if (!facetData.isEmpty()) {
          List<String> facetDataJson = new LinkedList<>();
          for (SetFacetsRule.FacetData data : facetData) {
            try {
              facetDataJson.add(objectMapper.writeValueAsString(data));
            } catch (IOException e) {
              log.warn("Failed to serialize FacetData " + data + " as JSON due to: " + e);
            }
          }

          doc.setField("facet_data", facetDataJson);
        }
      }

      if (rule instanceof SetParamsRule) {
        skipKeys.add("params");
        setParamsAsSeparateFields(doc, ((SetParamsRule) rule).getParams());
      }

      // Each filter is written as a raw "key:value" string and also in the form produced by
      // Rule.normalizeFilterValue, in matching order.
      if (!rule.getFilters().isEmpty()) {
        skipKeys.add("filters");
        skipKeys.add("filters_normalized");
        List<String> filters = new LinkedList<>();
        List<String> filters_normalized = new LinkedList<>();
        for (Rule.KeyAndValue kv : rule.getFilters()) {
          filters.add(String.format("%s:%s", kv.key, kv.value));
          filters_normalized.add(Rule.normalizeFilterValue(String.format("%s:%s", kv.key, kv.value)));
        }
        doc.setField("filters", filters);
        doc.setField("filters_normalized", filters_normalized);
      }
    } else {
      doc.setField("doc_type", "query_rewrite");

      // The full mapping list is kept as one JSON string in mappings. Synonyms and non-null
      // contexts are also copied to output and syn_context so they can be searched.
      if (obj instanceof SynonymQueryRewrite) {
        skipKeys.add("mappings");
        skipKeys.add("syn_context");
        skipKeys.add("output");

        SynonymQueryRewrite sqr = (SynonymQueryRewrite) obj;
        List<SynonymQueryRewrite.SynonymMapping> mappings = sqr.getMappings();
        if (!mappings.isEmpty()) {
          List<String> synonyms = new LinkedList<>();
          List<String> context = new LinkedList<>();

          for (SynonymQueryRewrite.SynonymMapping m : mappings) {
            synonyms.add(m.getSynonym());
            if (m.getContext() != null) context.add(m.getContext());
          }

          // the parts of the mappings we care to keep search capabilities on are pulled out as separate fields
          // otherwise, have to serialize SynonymMapping to JSON string
          try {
            doc.setField("mappings", objectMapper.writeValueAsString(mappings));
          } catch (IOException e) {
            log.warn("Failed to serialize SynonymMappings as JSON due to: " + e);
          }
          if (!context.isEmpty()) doc.setField("syn_context", context);
          if (!synonyms.isEmpty()) doc.setField("output", synonyms);

          // direction is symmetric when expandSymmetric yields any entry, otherwise oneway. It is
          // set only when mappings exist, and convertToSolrDoc keeps it and derives the synonym
          // action from it.
          Map<String, Set<String>> symmetric = sqr.expandSymmetric();
          if (!symmetric.isEmpty()) {
            doc.setField("direction", "symmetric");
          } else {
            doc.setField("direction", "oneway");
          }
        }
      }
    }

    return skipKeys;
  }

  /**
   * Dispatches on doc_type. rule goes to toRule, query_rewrite is cleaned and bound by Jackson,
   * and anything else is logged and yields null. With excludeDeleted, soft-deleted docs give null;
   * otherwise is_deleted is removed first so toRule still builds the object, which findDeleted
   * relies on. The map is changed in place.
   */
  protected QueryRewrite fromSolrMap(
      Map<String, Object> doc, boolean excludeDeleted) {
    Object doc_type = doc.remove("doc_type");
    if (excludeDeleted) {
      if (Boolean.TRUE.equals(doc.getOrDefault("is_deleted", Boolean.FALSE))) {
        return null; // doc is marked as deleted
      }
    } else {
      doc.remove("is_deleted");
    }

    // Stripping the session suffix here means toRule finds no edit_session_id and leaves the
    // restored base id alone.
    String editSessionId = (String) doc.remove("edit_session_id");
    if (editSessionId != null) {
      String docId = (String) doc.remove("id");
      doc.put("id", extractEditSessionIdFromDocId(editSessionId, docId));
    }

    if ("rule".equals(doc_type)) {
      Rule r = toRule(objectMapper, doc);
      // Custom rules are reshaped to their type's config, and that call throws when the type is
      // missing or unknown.
      if (r instanceof CallPipelineRule) adaptCustomRuleToSchema((CallPipelineRule) r);
      return r;
    } else if (doc_type != null && "query_rewrite".equals(doc_type)) {
      // remove solr standard props
      doc.remove("_version_");
      doc.remove("has_edits_s");
      doc.remove("doc_type");
      doc.remove("score");

      Object type = doc.get("type");
      // Synonym mappings may be one JSON string, which is how convertToSolrDoc writes them, or a
      // list of JSON strings or maps. Parse errors propagate unchecked. output is dropped because
      // it is derived from the mappings.
      if ("synonym".equals(type)) {
        Object mappingsData = doc.remove("mappings");
        doc.remove("output");

        if (mappingsData != null) {
          log.trace("Parsing synonym mappings: {}", mappingsData);
          List<SynonymQueryRewrite.SynonymMapping> parsedMappings = null;
          if (mappingsData instanceof String) {
            try {
              parsedMappings =
                  objectMapper.readValue(
                      (String) mappingsData,
                      new TypeReference<List<SynonymQueryRewrite.SynonymMapping>>() {
                      });
            } catch (IOException e) {
              Throwables.propagate(e);
            }
          } else if (mappingsData instanceof List) {
            List list = (List) mappingsData;
            parsedMappings = new ArrayList<>();
            for (Object next : list) {
              try {
                if (next instanceof String) {
                  parsedMappings.add(objectMapper.readValue((String) next, SynonymQueryRewrite.SynonymMapping.class));
                } else {
                  parsedMappings.add(objectMapper.convertValue(next, SynonymQueryRewrite.SynonymMapping.class));
                }
              } catch (IOException e) {
                Throwables.propagate(e);
              }
            }
          }
          if (parsedMappings != null && !parsedMappings.isEmpty()) {
            doc.put("mappings", parsedMappings);
          }
        }
      }

      log.trace("Converting doc from Solr to QueryRewrite: {}", doc);

      QueryRewrite r;
      try {
        // Unlike the rule branch, a binding failure here is logged and null is returned, so doFind
        // leaves the doc out of its results.
        r = objectMapper.convertValue(doc, QueryRewrite.class);
      } catch (Exception exc) {
        r = null;
        log.error("Failed to convert Solr doc to QueryRewrite due to: " + exc + "; doc: " + doc);
      }
      return r;
    } else {
      log.error(
          "Can't convert Map to QueryRewrite object without a doc_type key! " + doc);
      return null;
    }
  }

  // adapt custom rule object to the schema in its config
  protected void adaptCustomRuleToSchema(CallPipelineRule rule) {
    // The rule must name a custom rule type that the config store knows, otherwise
    // ItemStoreException is thrown. The config supplies the pipeline id and display type, and
    // additional properties not declared in its schema are removed. With no schema, or a schema
    // with no properties, additional properties are left as they are.
    String customRuleType = rule.getCustomRuleType();
    if (customRuleType == null)
      throw new ItemStoreException("Custom rule is missing a customRuleType property! JSON: " + rule);

    ItemReadStore.ItemAndVersion<CustomRuleTypeConfig> item = customRuleTypeStore.getItem(customRuleType);
    if (!item.isPresent()) {
      throw new ItemStoreException("Custom rule type "+customRuleType+" not found!");
    }

    rule.setPipelineId(item.get().getPipelineId()); // automatically tie to the correct pipeline
    rule.setDisplayType(item.get().getDisplayType()); // and display type

    ObjectType customSchema = item.get().getSchema();
    Set<String> customFields = customSchema != null ? customSchema.getProperties().keySet() : Collections.emptySet();
    if (customFields.isEmpty())
      return;

    // Keys to drop are gathered first and removed afterwards, so the map is not modified while its
    // key set is being iterated.
    List<String> toRemove = new LinkedList<>();
    for (String key : rule.getAdditionalProperties().keySet()) {
      if (!customFields.contains(key))
        toRemove.add(key);
    }

    for (String remove : toRemove) {
      rule.getAdditionalProperties().remove(remove);
    }
  }

  /**
   * Writes three parallel lists, so index i of param_keys, param_values and param_policies
   * describe the same param. A null or empty list writes nothing. Each param needs a non-null
   * policy, because toString is called on it.
   */
  protected void setParamsAsSeparateFields(SolrInputDocument doc, List<ParamAndValue> params) {
    if (params == null || params.isEmpty())
      return;

    int size = params.size();
    List<String> keys = new ArrayList<>(size);
    List<String> values = new ArrayList<>(size);
    List<String> policies = new ArrayList<>(size);
    for (ParamAndValue p : params) {
      keys.add(p.getKey());
      values.add(p.getValue());
      policies.add(p.getPolicy().toString());
    }
    doc.setField("param_keys", keys);
    doc.setField("param_values", values);
    doc.setField("param_policies", policies);
  }

  /**
   * Splits the key/value pairs into parallel multi-valued keys and values fields.
   */
  protected void setKeyValuesAsSeparateFields(SolrInputDocument doc, List<Rule.KeyAndValue> kvs) {
    // For null or empty input no keys field is written, and toRule then leaves response_values
    // unset on read.
    if (kvs == null || kvs.isEmpty())
      return;

    int size = kvs.size();
    List<String> keys = new ArrayList<>(size);
    List<String> values = new ArrayList<>(size);
    for (Rule.KeyAndValue kv : kvs) {
      keys.add(kv.key);
      values.add(kv.value);
    }

    doc.setField("keys", keys);
    doc.setField("values", values);
  }

  /**
   * Moves one edit session's staged changes, plus undeployed auto or approved base docs, from
   * staging into the app's query_rewrite collection. The steps run in this order: rollback exit,
   * auto rewrite batches, collecting deletes, clearing old synonym expansions, and writing
   * deployed docs and deletes. Staging docs are then rewritten under base ids, session copies are
   * deleted by query, and sidecars are notified.
   */
  public void publish(String appId, String editSessionId, Set<String> typesToPublish, Boolean rollback, String ruleId) {
    if (editSessionId == null || editSessionId.isEmpty()) {
      throw new IllegalArgumentException("editSessionId is required to publish!");
    }

    // A rollback discards the session's edits instead of publishing them, then returns.
    if (Boolean.TRUE.equals(rollback)) {
      rollbackByEditSessionId(appId, editSessionId, typesToPublish);
      return;
    }

    String queryRewriteCollectionId = null;
    // The target is the first linked collection whose id ends in _query_rewrite; set iteration
    // order decides between several.
    for (String c : getCollectionIdsInApp(toAppId(appId))) {
      if (c.endsWith("_query_rewrite")) {
        queryRewriteCollectionId = c;
        break;
      }
    }

    if (queryRewriteCollectionId == null) {
      throw new ItemStoreException.ItemStorageException(
          "No query_rewrite collection found for app " + appId + "! Can't publish query rewrites.");
    }

    // Optional.get throws NoSuchElementException when the app has no staging collection. The
    // collection's metadata supplies the per-type enable flags turned into negative clauses.
    String stagingCollectionId = getDAOCollectionForApp(appId).get();
    Collection fusionCollection = collectionManager.getCollection(stagingCollectionId).get();
    String disabledTypeFilter = buildDisabledTypeFilter(fusionCollection.getMetadata());
    log.info("Adding disabled type filter: {}", disabledTypeFilter);

    // An empty type set means all types, so auto rewrites are published then too. Only a set that
    // includes "rule" skips this step.
    if (!typesToPublish.contains("rule")) {
      // publish the auto approved items in batches rather than loading them all into a List
      publishAutoRewrites(fusionCollection, typesToPublish, disabledTypeFilter, queryRewriteCollectionId);
    }

    // select this session's edits plus undeployed auto approved / approved docs
    MultivaluedMap<String, String> filters = new MultivaluedHashMap();
    // This filter set selects this session's docs, or base docs without edit_session_id that are
    // undeployed and reviewed as auto or approved. It is reused for finding deletes, finding docs
    // to publish, and building the staging delete-by-query.
    if (!disabledTypeFilter.isEmpty()) filters.add("fq", disabledTypeFilter);
    filters.add("fq",
            "(" + editSessionIdFq(editSessionId) + " OR " +
                    "((*:* -edit_session_id:[* TO *])" +
                    " AND deployed:false AND (review:auto OR review:approved)))");
    // "rule" selects by doc_type while other names filter on type, both read later by
    // buildSearchRequest.
    for (String type : typesToPublish) {
      if ("rule".equals(type)) {
        filters.add("doc_type", "rule");
      } else {
        filters.add("type", type);
      }
    }

    // single rule publish support
    if (ruleId != null && !ruleId.isEmpty()) {
      // A single-rule publish targets that rule's session copy, whose id is "<ruleId>-<session>".
      filters.add("fq", safeFq("id", ruleId + "-" + editSessionId));
    }

    // look for deleted docs to send rollup deletes for (before we worry about new updates)
    log.info("Publishing updates (types: " + (typesToPublish.isEmpty() ? "ALL" : typesToPublish) +
        ") in " + stagingCollectionId + " to " + queryRewriteCollectionId +
        " for editSessionId: " + editSessionId + " with disabled type filter: " + disabledTypeFilter);

    // fromSolrMap has already stripped session suffixes, so these are base ids. They are deleted
    // both from the deployed collection and from the base docs in staging.
    List<QueryRewrite> deletedDocs = findDeleted(stagingCollectionId, editSessionId, filters);
    List<String> deletedIds = deletedDocs.stream().map((d) -> d.getId()).collect(Collectors.toList());
    if (log.isTraceEnabled()) {
      log.trace("Found {} docs to delete (during publish) from {} using filters: {}; ids: {}",
              deletedIds.size(), stagingCollectionId, filters, deletedIds);
    } else {
      log.info("Found {} docs to delete (during publish) from {} using filters: {}",
              deletedIds.size(), stagingCollectionId, filters);
    }

    // Deleting a synonym must also remove its expansion docs from the deployed collection, whose
    // ids are built from the base id and surface forms.
    List<String> relatedSynonymDocIdsToDelete =
        findRelatedSynonymDocIds(
            editSessionId,
            deletedDocs
                .stream()
                .filter(q -> q instanceof SynonymQueryRewrite)
                .map(q -> (SynonymQueryRewrite) q));
    if (!relatedSynonymDocIdsToDelete.isEmpty()) {
      deletedIds =
          Stream.of(deletedIds, relatedSynonymDocIdsToDelete)
              .flatMap(java.util.Collection::stream)
              .distinct()
              .collect(Collectors.toList());
    }

    // Uses the same filters as findDeleted but leaves soft-deleted docs out.
    List<QueryRewrite> toPublish = find(appId, editSessionId, filters);
    if (log.isTraceEnabled()) {
      log.trace("Found " + toPublish.size() + " query rewrite docs to publish using filters " + filters + ": " + toPublish);
    } else {
      log.info("Found " + toPublish.size() + " query rewrite docs to publish using filters " + filters);
    }

    // Non-pending synonyms have their deployed base doc and every expansion, matched by synid_s,
    // removed first. A changed synonym can produce a different set of expansion ids, so
    // overwriting alone would leave stale ones.
    List<SynonymQueryRewrite> synonyms = toPublish.stream().filter((n) -> n.getReview() != QueryRewrite.Review.pending).filter(q -> q instanceof SynonymQueryRewrite).map(q -> (SynonymQueryRewrite) q).collect(Collectors.toList());
    if (!synonyms.isEmpty()) {
      // these types are complicated by the fact that one document in staging can explode into N docs for expansion rules
      UpdateRequest updateRequest = new UpdateRequest();
      for (SynonymQueryRewrite sqr : synonyms) {
        // delete doc that matches the base rule id
        updateRequest.deleteById(sqr.getId());
        updateRequest.deleteByQuery(safeFq("synid_s", sqr.getId()));
      }
      sendUpdateRequestToSolr(queryRewriteCollectionId, updateRequest, Optional.empty());
      log.info("Deleted {} synonyms + associated expansions from {}", synonyms.size(), queryRewriteCollectionId);
    }

    // Pending docs are written back under their base id with deployed=false, so they return to the
    // base side still awaiting review.
    List<SolrInputDocument> stillPendingReview =
        toPublish
            .stream()
            .filter((n) -> n.getReview() == QueryRewrite.Review.pending)
            .map(
                (d) -> {
                  String docId = extractEditSessionIdFromDocId(editSessionId, d.getId());
                  SolrInputDocument update = convertToSolrDoc(null, d);
                  update.setField("id", docId);
                  update.setField("deployed", false);
                  // make sure to remove these values as we will need to move this doc back to published side
                  update.removeField("has_edits_s");
                  update.removeField("edit_session_id");
                  return update;
                })
            .collect(Collectors.toList());

    // denied rules get converted back to their base doc ID and also need to be deleted
    List<String> deniedIds =
        toPublish
            .stream()
            .filter(n -> n.getReview() == QueryRewrite.Review.denied)
            .map((d) -> extractEditSessionIdFromDocId(editSessionId, d.getId()))
            .collect(Collectors.toList());

    List<SynonymQueryRewrite> deniedSynonyms =
        toPublish
            .stream()
            .filter(n -> n.getReview() == QueryRewrite.Review.denied)
            .filter(d -> d instanceof SynonymQueryRewrite)
            .map(d -> (SynonymQueryRewrite) d)
            .collect(Collectors.toList());

    // Denied synonyms also bring their expansion ids into the delete list for the deployed
    // collection.
    List<String> deniedRelatedSynonymIds =
        findRelatedSynonymDocIds(
            editSessionId,
            toPublish
                .stream()
                .filter(n -> n.getReview() == QueryRewrite.Review.denied)
                .filter(d -> d instanceof SynonymQueryRewrite)
                .map(d -> (SynonymQueryRewrite) d));

    if (!deniedRelatedSynonymIds.isEmpty()) {
      deniedIds =
          Stream.of(deniedIds, deniedRelatedSynonymIds)
              .flatMap(java.util.Collection::stream)
              .distinct()
              .collect(Collectors.toList());
    }

    // Duplicates are removed when merging; a synonym whose surface form equals a symmetric key
    // contributes its base id twice, for instance.
    List<String> deleteIdsFromDeployed =
        Stream.of(deletedIds, deniedIds).flatMap(java.util.Collection::stream).distinct().collect(Collectors.toList());

    // prepare docs for deployed collection
    List<SolrInputDocument> docs =
        toPublish
            .stream()
            .filter(q -> (q instanceof Rule || "spell".equals(q.getType()) || "phrase".equals(q.getType()) || "tail".equals(q.getType()) || "synonym".equals(q.getType())) && q.isDeployable())
            .flatMap(q -> convertToDeployedRewrite(editSessionId, q).stream())
            .collect(Collectors.toList());

    log.debug("Constructed {} docs to write to query_rewrite collection: {}", docs.size(), queryRewriteCollectionId);

    // The deployed docs cover rules plus spell, phrase, tail and synonym rewrites that report
    // isDeployable, and one synonym can expand into several docs. Deletes and adds share one
    // request, which is committed and merged down to one segment.
    if (!docs.isEmpty() || !deleteIdsFromDeployed.isEmpty()) {
      UpdateRequest updateRequest = new UpdateRequest();
      if (!deleteIdsFromDeployed.isEmpty()) {
        updateRequest.deleteById(deleteIdsFromDeployed);
      }
      if (!docs.isEmpty()) {
        // we're publishing to the deployed side index, so clear has_edits field
        for (SolrInputDocument doc : docs) doc.removeField("has_edits_s");
        updateRequest.add(docs);
      }
      sendUpdateRequestToSolr(queryRewriteCollectionId, updateRequest, Optional.of(1));
      log.info(
          "Wrote {} query re-write and {} deleted docs to {}",
          docs.size(),
          deleteIdsFromDeployed.size(),
          queryRewriteCollectionId);
    }

    // update edits in the edit side index
    List<SolrInputDocument> updates =
        toPublish
            .stream()
            .map(
                (d) -> {
                  // Every published doc is rewritten in staging under its base id with
                  // deployed=true. stillPendingReview is added after these in the same request, so
                  // for a pending doc the later deployed=false version is the one Solr keeps.
                  String docId = extractEditSessionIdFromDocId(editSessionId, d.getId());
                  SolrInputDocument update = convertToSolrDoc(null, d);
                  update.setField("id", docId);
                  update.setField("deployed", true);

                  // make sure to remove these values as we will need to move this doc back to published side
                  update.removeField("has_edits_s");
                  update.removeField("edit_session_id");

                  return update;
                })
            .collect(Collectors.toList());

    UpdateRequest updateRequest = new UpdateRequest();
    boolean hasUpdates = false;
    if (!updates.isEmpty()) {
      updateRequest.add(updates);
      hasUpdates = true;
    }

    if (!stillPendingReview.isEmpty()) {
      updateRequest.add(stillPendingReview);
      hasUpdates = true;
    }

    // Base docs of soft-deleted objects are removed from staging along with the rewrites.
    if (!deletedIds.isEmpty()) {
      updateRequest.deleteById(deletedIds);
      hasUpdates = true;
    }

    // delete published updates from the staging collection as they now exist in the real index
    String dbq = editSessionIdFq(editSessionId);
    // The session copies are removed by a query that ANDs the session fq with the other fq values,
    // such as the disabled-type filter and the single-rule id. The combined session/auto fq, which
    // starts with "(edit_session_id:" for single and comma sessions alike, is skipped. With
    // session s1 and no other fq, dbq is edit_session_id:"s1".
    for (String f : filters.get("fq")) {
      // don't need to worry about trying to delete the denied or not approved stuff in the dbq
      if (!f.startsWith("(edit_session_id:")) {
        dbq += (" AND " + f);
      }
    }

    // The base-id rewrites carry no edit_session_id, so the delete-by-query sent afterwards cannot
    // match them.
    if (hasUpdates) {
      // send deletes for deleted docs
      sendUpdateRequestToSolr(stagingCollectionId, updateRequest, Optional.empty());
      log.info("Wrote " + updates.size() + " updated docs and " + deletedIds.size() + " deletes to " + stagingCollectionId);
    }

    // Type clauses restrict the delete so that publishing some types keeps other session edits.
    // Example: types {synonym} gives (edit_session_id:"s1" AND type:"synonym").
    for (String type : typesToPublish) {
      dbq += (("rule".equals(type)) ? " AND doc_type:rule" : (" AND " + safeFq("type", type)));
    }
    dbq = "(" + dbq.trim() + ")";

    updateRequest = new UpdateRequest();
    updateRequest.deleteByQuery(dbq);
    sendUpdateRequestToSolr(stagingCollectionId, updateRequest, Optional.of(1));
    log.info("Sent deleteByQuery <| {} |> for clearing published updates to {}", dbq, stagingCollectionId);

    // Sidecar listeners are told the deployed collection changed, once the writes have been
    // committed.
    notifyEmbeddedChanged(queryRewriteCollectionId);
  }

  /**
   * Publishes undeployed, auto-reviewed rewrites that have no session id, in batches of 2000. Each
   * doc is converted for the deployed collection and rewritten in staging with deployed=true.
   * After a full deployed batch the query is run again from the start. This works because the docs
   * just flushed now have deployed=true and stop matching. Docs that cannot be converted are
   * deleted from staging.
   */
  protected void publishAutoRewrites(
      Collection stagingCollection,
      Set<String> typesToPublish,
      String disabledTypeFilter,
      String queryRewriteCollectionId) {
    SolrQuery loadDocsQuery = new SolrQuery("*:*");
    loadDocsQuery.addFilterQuery("doc_type:query_rewrite");
    loadDocsQuery.addFilterQuery(
        "((*:* -edit_session_id:[* TO *]) AND deployed:false AND review:auto)");

    if (!disabledTypeFilter.isEmpty()) {
      log.info("Adding disabled type filter: " + disabledTypeFilter);
      loadDocsQuery.addFilterQuery(disabledTypeFilter);
    }

    // The loop adds the first non-rule type as a filter and then stops.
    for (String type : typesToPublish) {
      if (!"rule".equals(type)) {
        loadDocsQuery.addFilterQuery(safeFq("type", type));
        break;
      }
    }

    log.info("Publishing auto approved query rewrites matching query: {}", loadDocsQuery);

    List<SolrInputDocument> batch = new ArrayList<>();
    List<SolrInputDocument> batchToStaging = new ArrayList<>();
    int totalPublished = 0;

    final int batchSize = 2000;
    loadDocsQuery.setRows(batchSize);

    SolrClient solrServer = solrClientFactory.getSolrServer(stagingCollection.id);
    Option<QueryResponse> responseOption =
        SolrQuerySupport.querySolr(solrServer, loadDocsQuery, 0, null);
    // Only the first page of up to batchSize rows is read here; later docs are reached by the
    // re-query after each full batch.
    Iterator<SolrDocument> docs = responseOption.get().getResults().iterator();
    // The map is reused for every doc and cleared after each one, because fromSolrMap removes keys
    // from it as it works.
    Map<String, Object> docMap = new HashMap<>();
    while (docs.hasNext()) {
      SolrDocument doc = docs.next();
      for (Map.Entry<String, Object> e : doc.entrySet()) {
        docMap.put(e.getKey(), e.getValue());
      }

      QueryRewrite q = null;
      try {
        // excludeDeleted=true turns soft-deleted docs into null, so they take the delete branch
        // below.
        q = fromSolrMap(docMap, true);
      } catch (Exception exc) {
        // some docs may be corrupted, so let's just skip them to allow the publish to work
        log.debug(
            "Failed to convert SolrDocument to QueryRewrite due to: {}; doc: {}", exc, docMap);
      }

      // Null covers deleted, untyped or unbindable docs and caught exceptions. Each such doc is
      // deleted from staging by id so a later re-query cannot return it again, and a failed delete
      // is only logged.
      if (q == null) {
        docMap.clear(); // don't carry fields of a skipped doc into the next one
        String id = (String) doc.get("id");
        if (id != null) {
          // things are broken, so just delete the corrupted docs ...
          UpdateRequest deleteIt = new UpdateRequest();
          deleteIt.deleteById(id);
          try {
            solrServer.request(deleteIt, stagingCollection.id);
          } catch (Exception e) {
            log.warn("Failed to delete corrupted doc with ID=" + id + " due to: " + e);
          }
        }
        continue;
      }

      docMap.clear(); // reset for the next doc

      SolrInputDocument updateInStaging = convertToSolrDoc(null, q);
      updateInStaging.setField("deployed", true);
      updateInStaging.removeField("has_edits_s");
      updateInStaging.removeField("edit_session_id");
      batchToStaging.add(updateInStaging);

      // Staging rewrites are flushed on their own count as well, since one rewrite can add zero or
      // several deployed docs.
      if (batchToStaging.size() >= batchSize) {
        sendBatchToSolr(stagingCollection.id, batchToStaging, Optional.empty());
      }

      // No session id is passed, since the query excludes docs that carry one; a synonym may add
      // several deployed docs here.
      batch.addAll(convertToDeployedRewrite(null, q));
      if (batch.size() >= batchSize) {
        totalPublished += batch.size();
        sendBatchToSolr(queryRewriteCollectionId, batch, Optional.empty());
        sendBatchToSolr(stagingCollection.id, batchToStaging, Optional.empty());
        // A fresh query returns docs not yet processed, because every doc handled so far is now
        // committed as deployed=true or deleted.
        responseOption = SolrQuerySupport.querySolr(solrServer, loadDocsQuery, 0, null); // re-query
        docs = responseOption.get().getResults().iterator(); // reset the iterator
      }
    }

    // The remainder goes out with a commit and a merge to one segment; sendBatchToSolr sends
    // nothing for an empty list.
    totalPublished += batch.size();
    sendBatchToSolr(queryRewriteCollectionId, batch, Optional.of(1));
    sendBatchToSolr(stagingCollection.id, batchToStaging, Optional.of(1));
    log.info("Published {} auto approved query rewrite docs to {}", totalPublished, queryRewriteCollectionId);
  }

  /**
   * The list is cleared only after a successful send, so callers keep filling the same list; a
   * failure throws before clearing.
   */
  protected void sendBatchToSolr(String collectionId, List<SolrInputDocument> batch, Optional<Integer> maybeOptimizeSegments) {
    if (!batch.isEmpty()) {
      UpdateRequest updateRequest = new UpdateRequest();
      updateRequest.add(batch);
      sendUpdateRequestToSolr(collectionId, updateRequest, maybeOptimizeSegments);
      batch.clear();
    }
  }

  /**
   * Broadcasts a SidecarLookupComponent notification tagged with this instance's uuid to the API
   * node cluster. A send failure is logged and not rethrown, so publish still completes.
   */
  protected void notifyEmbeddedChanged(String collectionId) {
    // update some shared vars in any embedded / sidecar instances listening
    log.debug(
        "Sending notification (sourceUUID: {}) that collection {} status has changed",
        uuid,
        collectionId);
    try {
      ignite
          .message(SparkDriverUtils.apiNodeCluster(ignite))
          .send(
              "embedded sidecar notifications",
              new SidecarLookupComponent.Notification(collectionId, "updated", uuid));
    } catch (Exception justLogIt) {
      log.warn(
          "Failed to send Ignite message to embedded sidecar notifications for collection "
              + collectionId
              + " due to: "
              + justLogIt);
    }
  }

  /**
   * A type stays enabled when its key is missing or its value equals "true" ignoring case, because
   * new Boolean parses any other text as false. Disabled types become negative clauses. Example:
   * {spell:"false", synonym:"no"} yields "-type:spell -type:synonym". Null, empty or all-enabled
   * metadata gives "", which callers check before adding the filter.
   */
  public static String buildDisabledTypeFilter(Map<String, String> metadata) {
    if (metadata == null || metadata.isEmpty()) return "";

    String disabledTypeFilter = "";
    disabledTypeFilter +=
        (new Boolean(metadata.getOrDefault("rule", "true")).booleanValue()
            ? ""
            : " -doc_type:rule ");

    disabledTypeFilter +=
        (new Boolean(metadata.getOrDefault("spell", "true")).booleanValue()
            ? ""
            : " -type:spell ");

    disabledTypeFilter +=
        (new Boolean(metadata.getOrDefault("phrase", "true")).booleanValue()
            ? ""
            : " -type:phrase ");

    disabledTypeFilter +=
            (new Boolean(metadata.getOrDefault("synonym", "true")).booleanValue()
                    ? ""
                    : " -type:synonym ");

    // Collapses the padding around each clause into single spaces and trims the ends.
    return disabledTypeFilter.replaceAll("\\s+", " ").trim();
  }

  /**
   * Rules and synonyms have their own converters. Spell, phrase and tail rewrites become one doc
   * holding only the deployed fields and the base id. Any other QueryRewrite yields a doc with
   * only doc_type and id.
   */
  protected List<SolrInputDocument> convertToDeployedRewrite(String editSessionId, QueryRewrite q) {

    if (q instanceof Rule) return convertToDeployedRule(editSessionId, (Rule) q);
    if (q instanceof SynonymQueryRewrite) return convertToDeployedSynonym(editSessionId, (SynonymQueryRewrite) q);

    String docId = extractEditSessionIdFromDocId(editSessionId, q.getId());

    SolrInputDocument doc = new SolrInputDocument();
    doc.setField("doc_type", "query_rewrite");

    if (q instanceof SpellCorrectionQueryRewrite) {
      SpellCorrectionQueryRewrite sqr = (SpellCorrectionQueryRewrite) q;
      String action = sqr.getAction();
      doc.setField("action", action);
      doc.setField("surface_form", sqr.getSurfaceForm());
      doc.setField("output", sqr.getOutput());
      doc.setField("type", sqr.getType());
    } else if (q instanceof PhraseQueryRewrite) {
      PhraseQueryRewrite phrase = (PhraseQueryRewrite) q;
      doc.setField("surface_form", phrase.getSurfaceForm());
      Double boost = phrase.getBoost();
      // boost and slop are written only when set on the phrase rewrite.
      if (boost != null) doc.setField("boost", boost);
      Integer slop = phrase.getSlop();
      if (slop != null) doc.setField("slop", slop);
      doc.setField("type", phrase.getType());
    } else if (q instanceof TailQueryRewrite) {
      TailQueryRewrite tailQueryRewrite = (TailQueryRewrite) q;
      doc.setField("surface_form", tailQueryRewrite.getSurfaceForm());
      doc.setField("output", tailQueryRewrite.getOutput());
      doc.setField("type", tailQueryRewrite.getType());
    }

    doc.setField("id", docId);
    return Collections.singletonList(doc);
  }

  /**
   * Produces one expand doc per entry of expandSymmetric. The entry keyed by the surface form
   * takes the base id, and the others get "<id>-<key>". Example: base id syn1 with surface form tv
   * and keys tv and television gives ids syn1 and syn1-television. Every expand doc carries
   * synid_s, so publish can delete them by query. Oneway mappings add one replace doc under the
   * base id.
   */
  protected List<SolrInputDocument> convertToDeployedSynonym(String editSessionId, SynonymQueryRewrite sqr) {
    List<SolrInputDocument> docs = new LinkedList<>();
    String synId = extractEditSessionIdFromDocId(editSessionId, sqr.getId());

    Map<String, Set<String>> symmetric = sqr.expandSymmetric();
    if (!symmetric.isEmpty()) {
      docs.addAll(
          symmetric
              .entrySet()
              .stream()
              .map(
                  e -> {
                    SolrInputDocument doc = new SolrInputDocument();
                    String id =
                        (e.getKey().equals(sqr.surfaceForm)) ? synId : synId + "-" + e.getKey();
                    doc.setField("id", id);
                    doc.setField("doc_type", "query_rewrite");
                    doc.setField("action", "expand");
                    doc.setField("surface_form", e.getKey());
                    doc.setField("output", new ArrayList<>(e.getValue()));
                    doc.setField("type", sqr.getType());
                    doc.setField("synid_s", synId);
                    return doc;
                  })
              .collect(Collectors.toList()));
    }

    List<SynonymQueryRewrite.SynonymMapping> onewayMappings =
        sqr.getMappings()
            .stream()
            .filter(m -> m.getDirection() == SynonymQueryRewrite.SynonymDirection.oneway)
            .collect(Collectors.toList());
    if (!onewayMappings.isEmpty()) {
      // now write docs for oneway rules
      List<String> output = onewayMappings.stream().map(m -> m.getSynonym()).collect(Collectors.toList());
      docs.add(mappingToDoc(synId, sqr.surfaceForm, output));
    }

    return docs;
  }

  /**
   * Gathers, for each synonym, the deployed ids that convertToDeployedSynonym would produce. The
   * list may hold duplicates, which publish removes with distinct().
   */
  protected List<String> findRelatedSynonymDocIds(
      String editSessionId, Stream<SynonymQueryRewrite> synonyms) {
    List<String> docIds = new LinkedList<>();
    synonyms.forEach(s -> findRelatedSynonymDocIds(editSessionId, s, docIds));
    return docIds;
  }

  /**
   * Appends the base id and then every symmetric expansion id, using the same id scheme as
   * convertToDeployedSynonym.
   */
  protected void findRelatedSynonymDocIds(String editSessionId, SynonymQueryRewrite sqr, List<String> docIds) {
    String synId = extractEditSessionIdFromDocId(editSessionId, sqr.getId());

    // this is the doc ID of the deployed side doc for the base rule, i.e. it needs to be deleted
    docIds.add(synId);

    Map<String, Set<String>> symmetric = sqr.expandSymmetric();
    if (!symmetric.isEmpty()) {
      docIds.addAll(
          symmetric
              .entrySet()
              .stream()
              .map(
                  e ->
                      (e.getKey().equals(sqr.surfaceForm))
                          ? synId
                          : synId + "-" + e.getKey())
              .collect(Collectors.toList()));
    }
  }

  /**
   * Builds the replace doc for oneway mappings. It carries no synid_s, so publish reaches it
   * through the deleteById on the base id.
   */
  protected SolrInputDocument mappingToDoc(String docId, String surfaceForm, List<String> output) {
    SolrInputDocument doc = new SolrInputDocument();
    doc.setField("id", docId);
    doc.setField("doc_type", "query_rewrite");
    doc.setField("action", "replace");
    doc.setField("surface_form", surfaceForm);
    doc.setField("output", output);
    doc.setField("type", "synonym");
    return doc;
  }

  /**
   * Reuses the full staging conversion, then marks it deployed, drops review when it is "auto",
   * and removes the session field and id suffix.
   */
  protected List<SolrInputDocument> convertToDeployedRule(String editSessionId, Rule r) {
    String docId = extractEditSessionIdFromDocId(editSessionId, r.getId());
    SolrInputDocument doc = convertToSolrDoc(null, r);
    doc.setField("doc_type", "rule");
    doc.setField("deployed", Boolean.TRUE);
    if ("auto".equals(doc.getFieldValue("review")))
      doc.remove("review");
    doc.removeField("edit_session_id");
    doc.setField("id", docId);

    return Collections.singletonList(doc);
  }

  public Optional<String> resolveCollectionToQueryIfRulesActive(
      String configuredRulesCollectionId, String primaryCollectionId) {
    String fq = "+doc_type:rule +enabled:true";
    return resolveCollectionToQuery(configuredRulesCollectionId, primaryCollectionId, fq, "rules");
  }

  public Optional<String> resolveCollectionToQueryIfTaggerActive(
      String configuredTaggerCollectionId, String primaryCollectionId) {
    String fq = "+doc_type:query_rewrite";
    return resolveCollectionToQuery(
        configuredTaggerCollectionId, primaryCollectionId, fq, "tagger");
  }

  /**
   * With a configured collection, that collection is returned only if it belongs to some app.
   * Otherwise the primary collection's app is found and its "<app>_query_rewrite" collection is
   * returned when it exists. Any miss gives empty.
   */
  protected Optional<String> resolveCollectionToQuery(
      String configuredCollectionId,
      String primaryCollectionId,
      String hasActiveTestQuery,
      String notifyType) {
    String collectionId;
    if (configuredCollectionId != null) {
      // sidecar collection is configured; it must belong to an app
      String cachedAppId = getAppForCollection(configuredCollectionId);
      if (cachedAppId == null) {
        return Optional.empty();
      }
      collectionId = configuredCollectionId;

    } else {
      // no sidecar configured, use the query_rewrite collection of the primary collection's app
      String cachedAppId = getAppForCollection(primaryCollectionId);
      if (cachedAppId == null) {
        return Optional.empty();
      }

      com.google.common.base.Optional<Collection> maybe =
          collectionComponent.getCollection(cachedAppId + "_" + "query_rewrite");
      if (!maybe.isPresent()) {
        return Optional.empty();
      }

      collectionId = maybe.get().getId();
    }

    return Optional.ofNullable(collectionId);
  }

  /**
   * Applies a bulk edit to one session in three passes: deletes, updates, then creates. Soft
   * deletes and has_edits_s flags go into one UpdateRequest sent at the end. Updated and created
   * docs go one by one through the staging index pipeline. An update whose id was deleted earlier
   * in the same call is skipped.
   */
  public void applyUpdates(
      String appId, String editSessionId, Set<String> idsToDelete, List updates, List creates) {

    String stagingCollectionId = getDAOCollectionForApp(appId).get();

    UpdateRequest updateRequest = new UpdateRequest();
    boolean hasUpdates = false;

    Set<String> deletedIds = new HashSet<>();

    // 0. start with deletes first, just mark them as deleted but retain in index
    for (String objectId : idsToDelete) {

      // Looks up the session copy "<id>-<session>" first and falls back to the base id when no
      // copy exists.
      Optional<QueryRewrite> maybeObject = getObjectById(appId, editSessionId, objectId, false);
      if (log.isDebugEnabled()) {
        log.debug(
            "Bulk delete with editSessionId=" + editSessionId + "; objectId: " + objectId +
                    ", found: " + maybeObject);
      }
      if (maybeObject.isPresent()) {
        // The object is written back as the session copy, marked is_deleted with deployed=false;
        // the Boolean.TRUE argument asks Solr to overwrite any doc with that id.
        SolrInputDocument doc = convertToSolrDoc(editSessionId, maybeObject.get());
        doc.setField("edit_session_id", editSessionId);
        doc.setField("is_deleted", true);
        doc.setField("deployed", false);
        updateRequest.add(doc, Boolean.TRUE);
        deletedIds.add(objectId);
        hasUpdates = true;

        // add base object update to force it to be included in results
        // as we need has_edits flag in order to combine with edit side index in later queries
        updateRequest.add(trackObjectUpdated(maybeObject.get().getId(), editSessionId));
      }
    }

    // 1. apply updates (watch out for those that were deleted from a previous step)
    String id;
    QueryRewrite qrw;
    for (Object next : updates) {
      if (!(next instanceof Map)) {
        throw new ItemStoreException(
            "Each bulk update should be a Map of fields and values to update but found: " + next);
      }

      // Each update is a partial field map merged onto the current object's Solr doc. An entry
      // that is not a map, or has no id, throws and stops the call.
      Map<String, Object> map = (Map<String, Object>) next;
      id = (String) map.get("id");
      if (id == null) {
        throw new ItemStoreException(
            "Bulk updates must have an ID for each update but found: " + next);
      }

      if (deletedIds.contains(id)) continue; // skip and move on

      Optional<QueryRewrite> maybeObject = getObjectById(appId, editSessionId, id);

      if (maybeObject.isPresent()) {
        SolrInputDocument doc = convertToSolrDoc(editSessionId, maybeObject.get());
        for (Map.Entry<String, Object> entry : map.entrySet()) {
          // keep the doc's session-specific id
          if ("id".equals(entry.getKey())) continue;

          // apply updates in fields to the doc
          doc.setField(entry.getKey(), entry.getValue());
        }

        doc.setField("edit_session_id", editSessionId);
        doc.setField("deployed", false);

        // map it to QueryRewrite object, stripping out the null valued fields
        Map<String, Object> docMap = new HashMap<>();
        // Null values are left out of the map, so an update that sets a field to null drops it
        // from the rebuilt object.
        for (Map.Entry<String, SolrInputField> e : doc.entrySet()) {
          Object value = (e.getValue() != null) ? e.getValue().getValue() : null;
          if (value == null) continue;
          docMap.put(e.getKey(), value);
        }

        // The round trip through fromSolrMap and convertToSolrDoc removes fields the object type
        // does not know, and restores the session suffix that fromSolrMap strips. A null result
        // drops the update without sending anything.
        qrw = null;
        try {
          // converting the incoming update back to a rule b/c then we remove all non-applicable fields on that object
          qrw = fromSolrMap(docMap, true);
        } catch (Exception exc) {
          log.warn("Failed to convert Map to QueryRewrite; map: " + docMap, exc);
        }

        if (qrw != null) {
          try {
            doc = convertToSolrDoc(editSessionId, qrw);
          } catch (Exception exc) {
            log.warn("Failed to convert Map to QueryRewrite; map: " + docMap, exc);
            continue;
          }

          // send the updated doc through the staging index pipeline
          sendToIndexPipeline(appId, stagingCollectionId, doc, false);

          // add base object update to force it to be included in results
          // as we need has_edits flag in order to combine with edit side index in later queries
          updateRequest.add(trackObjectUpdated(id, editSessionId));

          hasUpdates = true;
        }
      } else {
        log.warn(
            "Bulk update for app "
                + appId
                + " included an update for "
                + id
                + " but that object doesn't exist,"
                + " just ignoring it to continue processing other updates.");
      }
    }

    // 2. new objects
    log.debug("Found {} new query rewrite objects to create.", creates.size());
    // Creates accept a QueryRewrite or a map bound by Jackson. An id that already exists as a
    // session copy or a base doc is logged and skipped.
    for (Object next : creates) {
      qrw = null;

      if (next instanceof QueryRewrite) {
        qrw = (QueryRewrite) next;
      } else if (next instanceof Map) {
        qrw = objectMapper.convertValue(next, QueryRewrite.class);
      } else {
        log.warn(
            "Cannot create a QueryRewrite object from "
                + next
                + " of type: "
                + next.getClass().getName());
        continue;
      }

      Optional<QueryRewrite> maybeObject = getObjectById(appId, editSessionId, qrw.getId());
      if (!maybeObject.isPresent()) {
        // deployed is false in the staging index
        qrw.setDeployed(false);

        // send the new doc through the staging index pipeline
        SolrInputDocument doc = convertToSolrDoc(editSessionId, qrw);
        sendToIndexPipeline(appId, stagingCollectionId, doc, false);

        // add base object update to force it to be included in results so we can combine docs in later queries
        updateRequest.add(trackObjectUpdated(qrw.getId(), editSessionId));

        hasUpdates = true;

      } else {
        log.warn(
            "Cannot create new "
                + qrw.getType()
                + " with ID "
                + qrw.getId()
                + " because it already exists for app "
                + appId);
      }
    }

    // The collected soft deletes and has_edits_s flags are sent in one committed request, and only
    // when something changed.
    if (hasUpdates) {
      sendUpdateRequestToSolr(stagingCollectionId, updateRequest, Optional.empty());
    }
  }

  /**
   * Builds an atomic update that sets has_edits_s on the base doc, which buildSearchRequest uses
   * to hide base docs edited in a session. A session-suffixed id is reduced to the base id first.
   * Because it is a "set", it replaces any session id stored there earlier.
   */
  protected SolrInputDocument trackObjectUpdated(String objectId, String editSessionId) {
    String docId = extractEditSessionIdFromDocId(editSessionId, objectId);
    SolrInputDocument atomicUpdateOnBase = new SolrInputDocument();
    atomicUpdateOnBase.setField("id", docId);
    atomicUpdateOnBase.setField("has_edits_s", Collections.singletonMap("set", editSessionId));
    if (log.isTraceEnabled()) {
      log.trace(
          "Created Atomic update on "
              + docId
              + " for tracking changes to the base object: "
              + atomicUpdateOnBase);
    }
    return atomicUpdateOnBase;
  }

  // helper to apply any doc_type / type filters
  protected boolean filterByDocTypeAndOrType(
      SearchAPI.SearchRequest searchRequest, String docTypeFilter, MultivaluedMap<String, String> filters) {
    // Returns true when a type fq was added here, so buildSearchRequest skips its own type filter.
    // Precedence runs from the path doc type, to an enabled filter (rules only), to a doc_type
    // param, to a single type of rule or query_rewrite. A doc type other than rule, rules or
    // query_rewrite is treated as a type, and it must equal any type param or ItemStoreException
    // is thrown.
    boolean ignoreTypeFilter = false;
    if (docTypeFilter != null) {
      if ("rule".equals(docTypeFilter)
          || "rules".equals(docTypeFilter)
          || "query_rewrite".equals(docTypeFilter)) {
        searchRequest.additionalParams.add("fq", "doc_type:" + docTypeFilter);
      } else {
        // must be the type
        if (filters.containsKey("type")) {
          if (!docTypeFilter.equals(filters.getFirst("type"))) {
            throw new ItemStoreException(
                "Can't pass "
                    + docTypeFilter
                    + " in the request path"
                    + " and type="
                    + filters.getFirst("type")
                    + " as a query param too!");
          }
          searchRequest.additionalParams.add("fq", safeFq("type", docTypeFilter));
          ignoreTypeFilter = true;
        } else {
          searchRequest.additionalParams.add("fq", safeFq("type", docTypeFilter));
          ignoreTypeFilter = true;
        }
      }
    } else {
      if (filters.containsKey("enabled")) {
        // only rules have enabled
        searchRequest.additionalParams.add("fq", "doc_type:rule");
        searchRequest.additionalParams.add("fq", safeFq("enabled", filters.getFirst("enabled")));
      } else {
        String doc_type = filters.getFirst("doc_type");
        if (doc_type != null) {
          if ("rule".equals(doc_type)
              || "rules".equals(doc_type)
              || "query_rewrite".equals(doc_type)) {
            searchRequest.additionalParams.add("fq", "doc_type:" + doc_type);
          } else {
            // must be the type
            if (filters.containsKey("type")) {
              if (!doc_type.equals(filters.getFirst("type"))) {
                throw new ItemStoreException(
                    "Can't pass doc_type="
                        + doc_type
                        + " and type="
                        + filters.getFirst("type")
                        + " as a query param too!");
              }
              searchRequest.additionalParams.add("fq", safeFq("type", doc_type));
              ignoreTypeFilter = true;
            } else {
              searchRequest.additionalParams.add("fq", safeFq("type", doc_type));
              ignoreTypeFilter = true;
            }
          }
        } else {
          // convert a single type=rule / type=query_rewrite to a doc_type fq
          List<String> type = filters.get("type");
          // Only a single type value is turned into a doc_type fq; several values are left for the
          // OR filter in buildSearchRequest.
          if (type != null && type.size() == 1) {
            String typeFilter = type.get(0);
            if ("rule".equals(typeFilter)) {
              searchRequest.additionalParams.add("fq", "doc_type:rule");
              ignoreTypeFilter = true; // type filter has been incorporated into an fq
            } else if ("query_rewrite".equals(typeFilter)) {
              searchRequest.additionalParams.add("fq", "doc_type:query_rewrite");
              ignoreTypeFilter = true; // type filter has been incorporated into an fq
            }
          }
        }
      }
    }
    return ignoreTypeFilter;
  }

  /**
   * Deletes every deployed doc of the type from the app's query_rewrite collection, then sets
   * deployed=false by atomic update on matching staging docs. Staging ids are streamed with the
   * index frozen at its current max _version_, and they are updated in batches of 2000.
   */
  public void disableType(String appId, String type) {
    // first, disable it from deployed
    String queryRewriteCollectionId = null;
    for (String c : getCollectionIdsInApp(toAppId(appId))) {
      if (c.endsWith("_query_rewrite")) {
        queryRewriteCollectionId = c;
        break;
      }
    }

    if (queryRewriteCollectionId == null) {
      throw new ItemStoreException.ItemStorageException(
          "No query_rewrite collection found for app " + appId + "! Can't publish query rewrites.");
    }

    String dbq;
    if ("rule".equals(type)) {
      dbq = "doc_type:rule";
    } else {
      dbq = "+doc_type:query_rewrite +" + safeFq("type", type);
    }

    UpdateRequest updateRequest = new UpdateRequest();
    updateRequest.deleteByQuery(dbq);
    sendUpdateRequestToSolr(queryRewriteCollectionId, updateRequest, Optional.of(1));

    // set deployed=false on the matching docs in the staging collection
    String stagingCollectionId = getDAOCollectionForApp(appId).get();
    String stagingQuery = dbq + " +deployed:true";
    SolrQuery stagingSolrQuery = new SolrQuery();
    stagingSolrQuery.setQuery(stagingQuery);
    stagingSolrQuery.setFields("id");
    stagingSolrQuery.setRows(2000);
    List<String> idsToUpdate = new ArrayList<>();
    StreamingResultsIterator docs = getStreamingResultsIterator(stagingCollectionId, stagingSolrQuery, true);
    while (docs.hasNext()) {
      idsToUpdate.add((String)docs.next().getFieldValue("id"));
    }

    log.info(
        "Found {} docs in {} using query ({}) that need to be set"
            + " to deployed=false for disabling {}",
        idsToUpdate.size(),
        stagingCollectionId,
        stagingSolrQuery,
        type);

    final int batchSize = 2000;
    int startIndex = 0;
    if (idsToUpdate.size() > 0) {
      // The loop sends only batches that leave ids after them; the final batch below holds the
      // remaining 1 to 2000 ids. Example: 4500 ids send 0-1999 and 2000-3999 here, then 4000-4499
      // after.
      for (; startIndex + batchSize < idsToUpdate.size(); startIndex += batchSize) {
        // work in batches
        UpdateRequest batchUpdate = new UpdateRequest();
        for (String id : idsToUpdate.subList(startIndex, startIndex + batchSize)) {
          SolrInputDocument doc = new SolrInputDocument();
          doc.setField("id", id);
          doc.setField("deployed", Collections.singletonMap("set", false));
          batchUpdate.add(doc);
        }
        if (batchUpdate.getDocuments() != null && !batchUpdate.getDocuments().isEmpty()) {
          sendUpdateRequestToSolr(stagingCollectionId, batchUpdate, Optional.empty());
        }
      }

      // and don't forget the last batch
      List<String> lastIdsToUpdate = idsToUpdate.subList(startIndex, idsToUpdate.size());
      UpdateRequest batchUpdate = new UpdateRequest();
      for (String id : lastIdsToUpdate) {
        SolrInputDocument doc = new SolrInputDocument();
        doc.setField("id", id);
        doc.setField("deployed", Collections.singletonMap("set", false));
        batchUpdate.add(doc);
      }

      if (batchUpdate.getDocuments() != null && !batchUpdate.getDocuments().isEmpty()) {
        sendUpdateRequestToSolr(stagingCollectionId, batchUpdate, Optional.empty());
      }
    }

    log.info("Disabled docs {} type {} using query {}", idsToUpdate.size(), type, stagingSolrQuery);
  }

  /**
   * banner_zone is renamed to zone during convertToSolrDoc; every other property name passes
   * through unchanged.
   */
  protected String getSolrFieldName(String field) {
    if ("banner_zone".equals(field)) return "zone"; // banner_zone is stored as zone
    return field;
  }

  /**
   * Runs a raw search on the staging collection for the API and returns Solr's JSON response
   * rather than bound objects. Around buildSearchRequest it forces JSON output, sets facet=true
   * when only facet.field is given, hides soft deletes, and applies a default fl. Docs are cleaned
   * up only when a session is given.
   */
  public SearchAPI.SearchResponse search(
      String appId, String docTypeFilter, MultivaluedMap<String, String> filters, String editSessionId) throws SolrAPIException {

    Optional<String> rc = getDAOCollectionForApp(appId);
    if (!rc.isPresent())
      throw new ItemStoreException("No query_rewrite_staging collection found for application " + appId);

    if (filters == null)
      filters = NO_FILTERS;

    String q = null;
    if (filters.containsKey("q")) {
      q = filters.getFirst("q");
    }

    SearchAPI.SearchRequest searchRequest = buildSearchRequest(rc.get(), q, docTypeFilter, filters, editSessionId);
    searchRequest.additionalParams.putSingle("wt", "json");
    searchRequest.additionalParams.putSingle("json.nl", "map");
    searchRequest.additionalParams.putSingle("distrib.singlePass", "true");
    searchRequest.additionalParams.putSingle("preferLocalShards", "true");

    if (filters.containsKey("facet.field") && !filters.containsKey("facet")) {
      searchRequest.additionalParams.putSingle("facet", "true");
    }

    // Soft deletes are hidden unless the caller filters on isDeleted or is_deleted explicitly.
    if (!filters.containsKey("isDeleted") && !filters.containsKey("is_deleted")) {
      searchRequest.additionalParams.add("fq", "*:* -is_deleted:true");
    }

    if (!filters.containsKey("fl")) {
      String fl = getDefaultSearchFields(searchRequest);
      if (fl != null) {
        searchRequest.additionalParams.putSingle("fl", fl);
      }
    }

    try {
      // query Solr directly
      String response = solrClientFactory.getSolrClientForCollection(rc.get()).getSearchAPI().doGetRequest(searchRequest.getUrl(), searchRequest.getParams());
      if (log.isTraceEnabled())
        log.trace("Search with params: "+searchRequest.getParams()+", returned: "+response);

      SearchAPI.SearchResponse searchResponse = objectMapper.readValue(response, SearchAPI.SearchResponse.class);
      // Without a session, docs come back as Solr stored them. With one, ids lose the session
      // suffix and a JSON mappings string is parsed into mapping objects.
      if (editSessionId != null) {
        for (Map<String, Object> nextDoc : searchResponse.response.docs) {

          // these control flags only need to be in Solr
          nextDoc.remove("spark_job_id_s");
          nextDoc.remove("edit_session_id");

          // move banner_zone to zone
          fixBannerZone(nextDoc);

          // edit_session_id is decorated onto the ID already but you need to remove it for the API response
          String nextId = (String) nextDoc.get("id");
          if (nextId != null) {
            nextDoc.put("id", extractEditSessionIdFromDocId(editSessionId, nextId));
          }

          if (nextDoc.containsKey("mappings")) {
            // syn_context is only needed in Solr
            nextDoc.remove("syn_context");

            // The cast requires mappings to be stored as one JSON string, which is the form
            // mapObjectToSolrInputDocument writes.
            String mappings = (String)nextDoc.get("mappings");
            if (mappings != null && !mappings.isEmpty()) {
              List<SynonymQueryRewrite.SynonymMapping> parsedMappings = null;
              try {
                parsedMappings = objectMapper.readValue(mappings, new TypeReference<List<SynonymQueryRewrite.SynonymMapping>>(){});
              } catch (IOException e) {
                // leave the mappings as they are if they can't be parsed
              }

              if (parsedMappings != null && !parsedMappings.isEmpty()) {
                nextDoc.put("mappings", parsedMappings);
              }
            }
          }
        }
      }
      return searchResponse;
    } catch (SolrAPIException e) {
      throw e;
    } catch (Exception e) {
      throw new ItemStoreException(e.getMessage(), Throwables.getRootCause(e));
    }
  }

  /**
   * Binds matching staging docs through doFind with soft deletes excluded. q comes from the
   * filters, and results are capped at DEFAULT_ROWS unless the filters pass rows, since
   * putIfAbsent keeps a caller's value.
   */
  public List<QueryRewrite> find(
      String appId, String editSessionId, MultivaluedMap<String, String> filters) {

    Optional<String> maybeDAOCollectionId = getDAOCollectionForApp(appId);
    if (!maybeDAOCollectionId.isPresent()) return Collections.emptyList();

    SearchAPI.SearchRequest searchRequest =
        buildSearchRequest(
            maybeDAOCollectionId.get(),
            (filters != null ? filters.getFirst("q") : null),
            null,
            (filters != null ? filters : NO_FILTERS),
            editSessionId);
    searchRequest.additionalParams.putIfAbsent("rows", Collections.singletonList(DEFAULT_ROWS));

    return doFind(maybeDAOCollectionId.get(), searchRequest, true);
  }

  /**
   * Uses a match-all base query plus an is_deleted:true fq, and binds with excludeDeleted=false so
   * the deleted objects are still built.
   */
  public List<QueryRewrite> findDeleted(
      String daoCollectionId, String editSessionId, MultivaluedMap<String, String> filters) {

    SearchAPI.SearchRequest searchRequest =
        buildSearchRequest(
            daoCollectionId,
            "*:*",
            null,
            (filters != null ? filters : NO_FILTERS),
            editSessionId);
    searchRequest.additionalParams.putIfAbsent("rows", Collections.singletonList(DEFAULT_ROWS));
    searchRequest.additionalParams.add("fq", "is_deleted:true");

    return doFind(daoCollectionId, searchRequest, false);
  }

  /**
   * Forces JSON output with maps for named lists and sends a single request. Docs that fromSolrMap
   * turns into null, being deleted, untyped or unbindable, are dropped.
   */
  protected List<QueryRewrite> doFind(
      String daoCollectionId,
      SearchAPI.SearchRequest searchRequest,
      boolean excludeDeleted) {

    searchRequest.additionalParams.putSingle("wt", "json");
    searchRequest.additionalParams.putSingle("json.nl", "map");
    searchRequest.additionalParams.putSingle("distrib.singlePass", "true");
    searchRequest.additionalParams.putSingle("preferLocalShards", "true");

    if (excludeDeleted) {
      searchRequest.additionalParams.add("fq", "*:* -is_deleted:true");
    }

    SearchAPI.SearchResponse searchResponse =
        sendSearchRequest(daoCollectionId, searchRequest);
    return searchResponse.response.docs.stream()
        .map((doc) -> fromSolrMap(doc, excludeDeleted))
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  /**
   * With freezeIndex, adds a _version_ upper bound at the current max version so docs indexed
   * after streaming starts are not returned. The query object is modified in place.
   */
  protected StreamingResultsIterator getStreamingResultsIterator(String collectionId, SolrQuery solrQuery, boolean freezeIndex) {
    SolrClient solrServer = solrClientFactory.getSolrServer(collectionId);
    if (freezeIndex) {
      Option<Object> max = SolrQuerySupport.getMaxVersion(solrServer, collectionId, solrQuery, "_version_");
      if (max.isDefined()) {
        String rangeFilter = "[* TO "+max.get()+"]";
        log.info("Adding range filter to query {}", rangeFilter);
        solrQuery.addFilterQuery("_version_:" + rangeFilter);
      }
    }
    return new StreamingResultsIterator(solrClientFactory.getSolrServer(collectionId), solrQuery);
  }

  /**
   * Any failure, including a response that is not valid JSON, is rethrown as ItemStoreException
   * with the root cause.
   */
  protected SearchAPI.SearchResponse sendSearchRequest(String daoCollectionId, SearchAPI.SearchRequest searchRequest) {
    try {
      // query Solr directly
      String response = solrClientFactory.getSolrClientForCollection(daoCollectionId).getSearchAPI().doGetRequest(searchRequest.getUrl(), searchRequest.getParams());
      if (log.isDebugEnabled())
        log.debug("Search using {} in {} returned: {}", searchRequest, daoCollectionId, response);
      return objectMapper.readValue(response, SearchAPI.SearchResponse.class);
    } catch (Exception e) {
      throw new ItemStoreException(e.getMessage(), Throwables.getRootCause(e));
    }
  }

  public Optional<QueryRewrite> getObjectById(
      String appId, String editSessionId, String objectId) {

    return getObjectById(appId, editSessionId, objectId, false);
  }

  /**
   * Finds one object by id, preferring this session's copy; an id that already carries the session
   * suffix is stripped first. With forCreate and a session, one query matches either the base id
   * or the session id. Otherwise the session id is queried, and the base id is tried when nothing
   * is found. A session copy marked is_deleted yields empty.
   */
  protected Optional<QueryRewrite> getObjectById(
      String appId, String editSessionId, String objectId, boolean forCreate) {

    if (objectId == null || objectId.isEmpty()) return Optional.empty();

    Optional<String> maybeDAOCollectionId = getDAOCollectionForApp(appId);
    if (!maybeDAOCollectionId.isPresent()) return Optional.empty();
    String daoCollectionId = maybeDAOCollectionId.get();

    objectId = extractEditSessionIdFromDocId(editSessionId, objectId);

    // if we have an edit session ... try looking for the edits first
    String idQuery;
    if (forCreate) {
      if (editSessionId != null) {
        idQuery =
            String.format(
                "%s:(\"%s\" OR \"%s\")",
                "id",
                StringEscapeUtils.escapeJava(objectId),
                StringEscapeUtils.escapeJava(objectId + "-" + editSessionId));
      } else {
        idQuery =
            String.format(
                "%s:\"%s\"",
                "id",
                StringEscapeUtils.escapeJava(objectId));
      }
    } else {
      String docId = (editSessionId != null) ? objectId + "-" + editSessionId : objectId;
      idQuery =
          String.format(
              "%s:\"%s\"", "id", StringEscapeUtils.escapeJava(docId));
    }

    SearchAPI.SearchRequest searchRequest =
        new SearchAPI.SearchRequest(daoCollectionId, idQuery, "select");
    searchRequest.additionalParams.putSingle("rows", "1");

    SearchAPI.SearchResponse sr = sendSearchRequest(daoCollectionId, searchRequest);
    List<QueryRewrite> results = null;

    // The fallback goes through doFind, which also excludes soft-deleted base docs.
    if (editSessionId != null) {
      // make sure we didn't get a base object when we wanted edits
      if (sr.response.docs.isEmpty()) {
        // fallback to asking for whatever doc has that ID
        idQuery =
            String.format(
                "%s:\"%s\"", "id", StringEscapeUtils.escapeJava(objectId));
        searchRequest = new SearchAPI.SearchRequest(daoCollectionId, idQuery, "select");
        results = doFind(maybeDAOCollectionId.get(), searchRequest, true);
      } else {
        // the edited doc may have been deleted in this session
        Map<String, Object> doc = sr.response.docs.get(0);
        if (doc != null) {
          Boolean isDeleted = (Boolean) doc.getOrDefault("is_deleted", Boolean.FALSE);
          // A soft-deleted session copy hides the object for this session even when its base doc
          // still exists.
          if (isDeleted) return Optional.empty();
        }
      }
    }

    // Otherwise the first query's docs are bound, dropping deleted or unbindable ones.
    if (results == null) {
      results =
          sr.response
              .docs
              .stream()
              .map((doc) -> fromSolrMap(doc, true))
              .filter(Objects::nonNull)
              .collect(Collectors.toList());
    }
    return results.isEmpty() ? Optional.empty() : Optional.of(results.get(0));
  }

  /**
   * Rejects an id that exists as either the base doc or this session's copy. Otherwise the doc,
   * with the session suffix when a session is given, goes through the staging pipeline with a
   * commit. No has_edits_s flag is set, since no base doc exists to hide.
   */
  public void create(
      String appId, String editSessionId, String objectId, QueryRewrite objectToCreate) {

    if (objectToCreate == null) {
      throw new ItemStoreException("Cannot store a null object!");
    }

    Optional<QueryRewrite> maybeObject = getObjectById(appId, editSessionId, objectId, true);
    if (maybeObject.isPresent()) {
      throw new ItemStoreException.ItemAlreadyExistsException(
          "query_rewrite_staging object " + objectId + " already exists"
              + " for " + appId + "!");
    }

    Optional<String> maybeDAOCollectionId = getDAOCollectionForApp(appId);
    if (!maybeDAOCollectionId.isPresent()) {
      throw new ItemStoreException(
          "Could not find the query_rewrite_staging collection for app " + appId);
    }

    String daoCollectionId = maybeDAOCollectionId.get();
    sendToIndexPipeline(appId, daoCollectionId, convertToSolrDoc(editSessionId, objectToCreate), true);
  }

  /**
   * Flattens a SolrInputDocument into a PipelineDocument. The id goes into the constructor, null
   * values and null collection elements are skipped, and each collection element becomes its own
   * addField call. Map values such as atomic update instructions are added as one value.
   */
  protected PipelineDocument convertToPipelineDoc(SolrInputDocument doc) {
    // need to convert this document to a pipeline document and flow it through the pipeline
    PipelineDocument pDoc = new PipelineDocument((String) doc.getFieldValue("id"));
    for (SolrInputField f : doc.values()) {
      String fName = f.getName();
      if ("id".equals(fName)) continue; // already added to pDoc on construction

      Object fValue = f.getValue();
      if (fValue == null) continue;

      if (fValue instanceof java.util.Collection) {
        for (Object next : (java.util.Collection<Object>) fValue) {
          if (next != null) pDoc.addField(fName, next);
        }
      } else {
        pDoc.addField(fName, fValue);
      }
    }

    return pDoc;
  }

  /**
   * Reverts one object's edits in a session. If a base doc exists, its has_edits_s flag for this
   * session is removed and the session copy deleted. Otherwise a soft-deleted session copy is
   * restored by removing is_deleted.
   */
  public void undo(String appId, String editSessionId, String objectId) {
    Optional<String> maybeDAOCollectionId = getDAOCollectionForApp(appId);

    // find the object in the main index ...
    Optional<QueryRewrite> baseObject = getObjectById(appId, null, objectId, false);

    UpdateRequest updateRequest = new UpdateRequest();
    boolean hasUpdates = false;
    if (baseObject.isPresent()) {
      SolrInputDocument atomicUpdateOnBase = new SolrInputDocument();
      atomicUpdateOnBase.setField("id", baseObject.get().getId());
      // The atomic "remove" takes just this session id out of has_edits_s.
      atomicUpdateOnBase.setField("has_edits_s", Collections.singletonMap("remove", editSessionId));
      updateRequest.add(atomicUpdateOnBase);

      log.info(
          "Undoing changes to base object {} in {}",
          baseObject.get().getId(),
          maybeDAOCollectionId.get());

      // just remove the edits from the staging index
      updateRequest.deleteById(objectId + "-" + editSessionId);
      hasUpdates = true;

    } else {
      // maybe this object was just deleted in the edit session, try finding it in staging
      String objectIdInSession = objectId + "-" + editSessionId;
      // The q filter narrows findDeleted to the session copy "<id>-<session>".
      MultivaluedMap<String, String> filters = new MultivaluedHashMap();
      filters.putSingle("q", safeFq("id", objectIdInSession));
      List<QueryRewrite> deletedDocs = findDeleted(maybeDAOCollectionId.get(), editSessionId, filters);
      if (!deletedDocs.isEmpty()) {
        log.info("Un-doing delete of {} in {}", objectIdInSession, maybeDAOCollectionId.get());
        SolrInputDocument undeleteIt = new SolrInputDocument();
        undeleteIt.setField("id", objectIdInSession);
        undeleteIt.setField("is_deleted", Collections.singletonMap("remove", Boolean.TRUE));
        updateRequest.add(undeleteIt);
        hasUpdates = true;
      }
    }

    if (hasUpdates) {
      log.info("Undoing changes to {} in {}", objectId, maybeDAOCollectionId.get());
      sendUpdateRequestToSolr(maybeDAOCollectionId.get(), updateRequest, Optional.empty());
    }
  }

  /**
   * Requires the object to exist as a base doc or a session copy. The new state goes through the
   * staging pipeline as the session copy with deployed=false. When a base doc exists it also gets
   * the has_edits_s flag. The pipeline commit is requested only when no flag update follows,
   * because sendUpdateRequestToSolr commits anyway.
   */
  public void update(
      String appId, String editSessionId, String objectId, QueryRewrite objectToUpdate) {

    if (objectToUpdate == null) {
      throw new ItemStoreException("Cannot update object without providing data!");
    }

    // check if the object exists at all ...
    Optional<QueryRewrite> baseObject = getObjectById(appId, null, objectId, false);
    if (!baseObject.isPresent()) {
      Optional<QueryRewrite> maybeObject = getObjectById(appId, editSessionId, objectId, false);
      if (!maybeObject.isPresent()) {
        throw new ItemStoreException("Object with ID " + objectId + " not found!");
      }
    }

    SolrInputDocument atomicUpdateOnBase =
        baseObject.isPresent() ? trackObjectUpdated(objectId, editSessionId) : null;
    Optional<String> maybeDAOCollectionId = getDAOCollectionForApp(appId);

    // deployed is false in the staging index
    objectToUpdate.setDeployed(false);

    // send the updated doc through the staging index pipeline
    sendToIndexPipeline(
        appId,
        maybeDAOCollectionId.get(),
        convertToSolrDoc(editSessionId, objectToUpdate),
        atomicUpdateOnBase == null); // for commit

    if (atomicUpdateOnBase != null) {
      UpdateRequest updateRequest = new UpdateRequest();
      updateRequest.add(atomicUpdateOnBase);
      sendUpdateRequestToSolr(maybeDAOCollectionId.get(), updateRequest, Optional.empty());
    }
  }

  /**
   * Soft-deletes by writing the current object back, with the session suffix when given, marked
   * is_deleted and deployed=false, and flags its base id with has_edits_s. A missing object throws
   * only when shouldExist is true.
   */
  public void deleteById(String appId, String editSessionId, String objectId, boolean shouldExist) {
    Optional<String> maybeDAOCollectionId = getDAOCollectionForApp(appId);
    if (!maybeDAOCollectionId.isPresent()) return;

    Optional<QueryRewrite> maybeObject = getObjectById(appId, editSessionId, objectId, false);
    if (!maybeObject.isPresent()) {
      if (shouldExist) {
        throw new ItemStoreException("Object with ID " + objectId + " not found!");
      } else {
        return;
      }
    }
    SolrInputDocument doc = convertToSolrDoc(editSessionId, maybeObject.get());
    doc.setField("is_deleted", true);
    doc.setField("deployed", false);
    UpdateRequest updateRequest = new UpdateRequest();
    updateRequest.add(doc, Boolean.TRUE);
    updateRequest.add(trackObjectUpdated(maybeObject.get().getId(), editSessionId));

    // delete it
    sendUpdateRequestToSolr(maybeDAOCollectionId.get(), updateRequest, Optional.empty());
  }

  /**
   * Builds the staging Solr doc in layers. Special shapes come first via
   * mapObjectToSolrInputDocument, then every other non-null JSON property under its Solr field
   * name, skipping empty collections. With a session the id gets "-<session>" and edit_session_id
   * is set. Synonyms get action replace when direction is oneway and expand otherwise.
   */
  protected SolrInputDocument convertToSolrDoc(String editSessionId, QueryRewrite objectToCreate) {
    SolrInputDocument doc = new SolrInputDocument();
    Set<String> skipKeys = mapObjectToSolrInputDocument(objectToCreate, doc);

    // convert the Rule / QueryRewrite to a Map so we can walk the properties to peel off
    // the ones we need for indexing into doc
    Map<String, Object> json = objectMapper.convertValue(objectToCreate, Map.class);
    // Jackson's map uses JSON property names, which is why skipKeys holds JSON names and
    // banner_zone needs renaming.
    for (Map.Entry<String, Object> entry : json.entrySet()) {
      Object value = entry.getValue();

      // skip nulls
      if (value == null) continue;

      String key = entry.getKey();
      if (skipKeys.contains(key)) continue; // handled by mapObjectToSolrInputDocument

      String solrFieldName = getSolrFieldName(key);
      if (solrFieldName != null) {

        if (value instanceof java.util.Collection) {
          // don't set empty collections
          java.util.Collection c = (java.util.Collection) value;
          if (!c.isEmpty()) {
            doc.setField(solrFieldName, c);
          }
          continue;
        }

        if (doc.getFieldValue("direction") != null && "direction".equals(solrFieldName)) {
          // keep the direction already derived from the mappings
          continue;
        }

        doc.setField(solrFieldName, value);
      }
    }

    if (editSessionId != null) {
      // treat this docId as the baseObject doc in a 2nd index of edits
      String docId = (String) doc.getFieldValue("id");
      docId = docId + "-" + editSessionId;
      doc.setField("id", docId);
      doc.setField("edit_session_id", editSessionId);
    }

    if ("synonym".equals(doc.getFieldValue("type"))) {
      // synonym action follows from the direction
      if ("oneway".equals(doc.getFieldValue("direction"))) {
        doc.setField("action", "replace");
      } else {
        doc.setField("action", "expand");
      }
    }

    if (log.isTraceEnabled()) {
      log.trace("Converted object " + objectToCreate + " to SolrInputDocument: " + doc);
    }

    return doc;
  }

  /**
   * Sends the request, then hard-commits while waiting for flush and a new searcher, so the next
   * query sees the changes. When a segment count is given it also merges down to it without
   * waiting. Solr and IO errors become ItemStorageException.
   */
  protected void sendUpdateRequestToSolr(
      String collectionId, UpdateRequest updateRequest, Optional<Integer> maybeOptimizeSegments) {

    SolrClient solrClient = solrClientFactory.getSolrServer(collectionId);

    try {
      solrClient.request(updateRequest, collectionId);
      solrClient.commit(collectionId, true, true);

      // optionally merge down to the given number of segments
      if (maybeOptimizeSegments.isPresent()) {
        solrClient.optimize(collectionId, false, false, maybeOptimizeSegments.get());
      }
    } catch (SolrServerException e) {
      throw new ItemStoreException.ItemStorageException(e.getMessage(), Throwables.getRootCause(e));
    } catch (IOException e) {
      throw new ItemStoreException.ItemStorageException(e.getMessage(), Throwables.getRootCause(e));
    }
  }

  /**
   * Null means the collection belongs to no app. Hits and misses are both cached until the next
   * link change clears the map.
   */
  protected String getAppForCollection(String collectionId) {
    String cachedAppId = null;
    Optional<String> maybeApp = appIdForCollection.get(collectionId);
    if (maybeApp != null) {
      cachedAppId = maybeApp.isPresent() ? maybeApp.get() : null;
    } else {
      com.google.common.base.Optional<String> optApp =
              CollectionComponent.getAppName(collectionId, linkManager);
      if (optApp.isPresent()) {
        cachedAppId = optApp.get();
        appIdForCollection.put(collectionId, Optional.of(cachedAppId));
      } else {
        appIdForCollection.put(collectionId, Optional.empty());
      }
    }
    return cachedAppId;
  }

  /**
   * Example: app "shop", bare or prefixed, maps to shop_query_rewrite_staging; empty when no such
   * collection exists.
   */
  public Optional<String> getDAOCollectionForApp(String app) {
    String appId = toAppId(app);
    String daoCollectionId = appId + "_" + "query_rewrite_staging";
    com.google.common.base.Optional<Collection> maybe =
        collectionComponent.getCollection(daoCollectionId);
    return maybe.isPresent() ? Optional.of(maybe.get().id) : Optional.empty();
  }

  /**
   * Uses the same transitive link walk as getCustomRewriteConfigLinksInApp, keeping collection ids
   * at either end of each link.
   */
  protected Set<String> getCollectionIdsInApp(String appId) {
    Stream<Link> allAppLinks =
        linkManager
            .newLinkStreamBuilder()
            .setSubjectValue(FusionResource.app(appId))
            .setReturnTransitive(true)
            .setDirectionalLinks(true)
            .setBypassCache(false)
            .build();
    return allAppLinks
        .map(
            link -> {
              if (link.getObject().getType().equals(FusionResourceType.COLLECTION)) {
                return link.getObject().getId();
              } else if (link
                  .getSubject()
                  .getType()
                  .equals(FusionResourceType.COLLECTION)) {
                return link.getSubject().getId();
              } else {
                return null;
              }
            })
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
  }

  /**
   * Each value is quoted and escaped. One value gives field:"v", several give field:("a" OR "b"),
   * and a null or empty list gives "".
   */
  protected String buildFqOrList(String field, List<String> list) {
    if (list == null || list.isEmpty()) return "";

    StringBuilder sb = new StringBuilder();
    sb.append(field).append(":");

    if (list.size() == 1) {
      appendToOrList(sb, list.get(0));
    } else {
      sb.append("(");
      for (int i = 0; i < list.size(); i++) {
        if (i > 0) sb.append(" OR ");
        appendToOrList(sb, list.get(i));
      }
      sb.append(")");
    }

    return sb.toString();
  }

  protected void appendToOrList(StringBuilder sb, String toAppend) {
    sb.append("\"").append(StringEscapeUtils.escapeJava(toAppend)).append("\"");
  }

  /**
   * Does not return null: a null map or missing key gives an immutable empty list, which callers
   * only read.
   */
  protected List<String> filter(MultivaluedMap<String, String> filters, String key) {
    List<String> filterValue = filters != null ? filters.get(key) : null;
    return filterValue != null ? filterValue : Collections.EMPTY_LIST;
  }

  /**
   * Expects a non-null list, which filter() guarantees; an empty list adds no fq.
   */
  protected void addFilter(
      SearchAPI.SearchRequest searchRequest, List<String> filterValues, String solrFieldName) {
    if (!filterValues.isEmpty()) {
      searchRequest.additionalParams.add("fq", buildFqOrList(solrFieldName, filterValues));
    }
  }

  /**
   * Discards a session's edits in one committed request. It clears has_edits_s on base docs
   * flagged for the session and deletes every session copy by query, with type clauses narrowing
   * both parts. At most DEFAULT_ROWS flagged base docs are found.
   */
  protected void rollbackByEditSessionId(
          String appId, String editSessionId, Set<String> typesToPublish) {

    Optional<String> maybeDAOCollectionId = getDAOCollectionForApp(appId);
    if (!maybeDAOCollectionId.isPresent()) return;
    String collectionId = maybeDAOCollectionId.get();
    log.info("Rolling back all changes made in " + collectionId + " using edit session ID: " + editSessionId);

    UpdateRequest updateRequest = new UpdateRequest();

    // find the base docs that were marked as edited in this session
    String hasEditsFq = safeFq("has_edits_s", editSessionId);
    SearchAPI.SearchRequest searchRequest =
            new SearchAPI.SearchRequest(collectionId, hasEditsFq, "select");
    searchRequest.additionalParams.putSingle("rows", DEFAULT_ROWS);
    for (String type : typesToPublish) {
      if ("rule".equals(type)) {
        searchRequest.additionalParams.add("fq", "doc_type:rule");
      } else {
        searchRequest.additionalParams.add("fq", safeFq("type", type));
      }
    }
    log.debug("Looking for docs to rollback using search request: {}", searchRequest.getParams());
    SearchAPI.SearchResponse sr = sendSearchRequest(collectionId, searchRequest);
    for (Map<String, Object> nextDoc : sr.response.docs) {
      // remove has edits on each one
      SolrInputDocument doc = new SolrInputDocument();
      doc.setField("id", nextDoc.get("id"));
      // An atomic set to null removes has_edits_s from the base doc.
      doc.setField("has_edits_s", Collections.singletonMap("set", null));
      updateRequest.add(doc);
    }

    // delete the staged updates in the edit side index
    String dbq = editSessionIdFq(editSessionId);
    for (String type : typesToPublish) {
      dbq += (("rule".equals(type)) ? " AND doc_type:rule" : (" AND " + safeFq("type", type)));
    }
    dbq = "(" + dbq.trim() + ")";

    log.debug("Deleting docs matching query <| {} |> to rollback edits.", dbq);
    updateRequest.deleteByQuery(dbq);
    sendUpdateRequestToSolr(collectionId, updateRequest, Optional.empty());
  }

  /**
   * Handles the case where the edit session ID is a comma-delimited list in query params, e.g. in publish.
   */
  protected final String editSessionIdFq(String editSessionId) {
    // Example: "a,b" gives edit_session_id:("a" OR "b"), while "a" gives edit_session_id:"a".
    return (editSessionId.indexOf(",") != -1)
            ? buildFqOrList("edit_session_id", Arrays.asList(editSessionId.split(",")))
            : safeFq("edit_session_id", editSessionId);
  }

  /**
   * escapeJava backslash-escapes double quotes and backslashes, which keeps the value inside the
   * quoted Solr term.
   */
  protected final String safeFq(String field, String filter) {
    return String.format(
            "%s:\"%s\"",
            field,
            StringEscapeUtils.escapeJava(filter));
  }

  /**
   * Routes the doc through the app's "<appId>_query_rewrite_staging" index pipeline into the given
   * collection, adding a commit command when asked. Archiving is switched off by request param.
   * pipelineResource must have been set by whenReady. REST and IO failures become
   * ItemStoreException naming the doc and pipeline.
   */
  protected void sendToIndexPipeline(String appId, String collectionId, SolrInputDocument doc, boolean doCommit) {
    String pipelineId = String.format("%s_%s", toAppId(appId), "query_rewrite_staging");
    PipelineDocument pDoc = convertToPipelineDoc(doc);
    if (doCommit) {
      pDoc.addCommand(Command.COMMAND_COMMIT);
    }
    try {
      pipelineResource.indexPipelineDocument(
              pipelineId,
              collectionId,
              false,
              false,
              null,
              false,
              false,
              true,
              null,
              null,
              null,
              Collections.singletonList(pDoc),
              RequestParams.singletonParams("fusion-rda-no-archiving", "true"));
    } catch (RESTError restError) {
      throw new ItemStoreException(
              "Failed to send doc " + doc + " to index pipeline " + pipelineId +
                      " due to: " + restError.getMessage(), restError);
    } catch (IOException ioExc) {
      throw new ItemStoreException(
              "Failed to send doc " + doc + " to index pipeline " + pipelineId +
                      " due to: " + ioExc.getMessage(), ioExc);
    }
  }

  /**
   * Serializable message type that the constructor's Ignite listener recognises; equals and
   * hashCode cover all four fields.
   */
  public static class Notification implements Serializable {
    public String appId;
    public boolean active;
    public String sourceUUID;
    public String type;

    /**
     * The no-arg constructor lets a serializer build an empty instance and fill the public fields.
     */
    public Notification() {
    }

    public Notification(String appId, boolean active, String type, String sourceUUID) {
      this.appId = appId;
      this.active = active;
      this.type = type;
      this.sourceUUID = sourceUUID;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Notification)) return false;
      Notification that = (Notification) o;
      return active == that.active &&
              Objects.equals(appId, that.appId) &&
              Objects.equals(sourceUUID, that.sourceUUID) &&
              Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
      return Objects.hash(appId, active, sourceUUID, type);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
              .add("appId", appId)
              .add("type", type)
              .add("active", active)
              .add("sourceUUID", sourceUUID)
              .toString();
    }
  }
}
