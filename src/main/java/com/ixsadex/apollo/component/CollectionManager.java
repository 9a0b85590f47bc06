/*
 * Keeps collection records in a store in step with matching Solr collections. The create and
 * update builders chain ID checks, a Solr step (maybeCreateSolrCollection) and a store write;
 * createCollection appends a post-update step that can add a default query and index pipeline and
 * profile through resource clients. createSystemCollection resolves the cluster, layout and
 * autoscaling policy from layered configuration, creates the collection, then enables each
 * requested feature by overwriting the stored record and running the feature's callback. Deletion
 * removes the store record, can remove the Solr collection, then recurses into a companion
 * "_stored_parameters" collection. The Collection object passed in is changed in place along these
 * paths.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Optional;
import com.google.inject.Singleton;
import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineTemplateClientResource;
import com.ixsadex.apollo.client.resources.IndexProfileCRUDClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineTemplateClientResource;
import com.ixsadex.apollo.client.resources.QueryProfileCRUDClientResource;
import com.ixsadex.apollo.common.PipelineConstants;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.ErrorType;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.FeatureSpec;
import com.ixsadex.apollo.common.models.IndexProfile;
import com.ixsadex.apollo.common.models.QueryProfile;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.component.crud.DeleteBuilder;
import com.ixsadex.apollo.component.crud.InContextUpdateStrategy;
import com.ixsadex.apollo.component.crud.ListBuilder;
import com.ixsadex.apollo.component.crud.ReadBuilder;
import com.ixsadex.apollo.component.crud.UpdateBuilder;
import com.ixsadex.apollo.component.crud.UpdateFunction;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.pipeline.schema.StringPatterns;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.rest.QueryParamsUriInfo;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStoreException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.solr.client.solrj.cloud.autoscaling.AutoScalingConfig;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides CRUD capabilities for Collections.
 *
 * @see Collection
 */
@Singleton
public class CollectionManager {

  private static final Logger LOG = LoggerFactory.getLogger(CollectionManager.class);

  private final CollectionStore collectionStore;
  /**
   * Resolves the Solr client and search cluster for a collection's searchClusterId, and is told to
   * flush a collection id before its record is deleted.
   */
  private final SearchClusterComponent searchClusterComponent;
  /**
   * Supplies the default solrCommitWithin for new collections and the configuration subsets that
   * createSystemCollection reads cluster and layout settings from.
   */
  private final ConfigurationComponent config;
  private final FeatureStore featureStore;
  private final CallFactory callFactory;
  /**
   * Only handed to PipelineCreatingUpdateStrategy, which uses it to look up the pipeline, profile
   * and template clients.
   */
  private final ClientComponent clientComponent;
  /**
   * Only read by acquireLockOnCollection.
   */
  private InterProcessLockFactory lockFactory;
  /**
   * Passed to InContextUpdateStrategy when an update hits an existing record, and to
   * PipelineCreatingUpdateStrategy, which records the links of a new index profile.
   */
  private final LinkManager linkManager;

  @Inject
  public CollectionManager(
    final CollectionStore collectionStore,
    final SearchClusterComponent searchClusterComponent,
    final FeatureStore featureStore,
    final CallFactory callFactory,
    final ConfigurationComponent config,
    final ClientComponent clientComponent,
    final InterProcessLockFactory lockFactory, final LinkManager linkManager) {
    // Every dependency is stored exactly as injected; the constructor itself does no work.
    this.collectionStore = collectionStore;
    this.searchClusterComponent = searchClusterComponent;
    this.featureStore = featureStore;
    this.callFactory = callFactory;
    this.clientComponent = clientComponent;
    this.config = config;
    this.lockFactory = lockFactory;
    this.linkManager = linkManager;
  }

  /**
   * Get a List of the Collections currently in the store.
   *
   * @return A List of Collections currently in the collectionStore.
   */
  public List<Collection> getCollections() {
    // Returns the store's items without filtering or sorting.
    return collectionStore.getItems();
  }

  /**
   * Get a specific Collection.
   *
   * @param collectionId The ID of the Collection to be retrieved.
   * @return The requested Collection, or an absent version of the Collection if the Collection could not be found.
   */
  public ItemReadStore.ItemAndVersion<Collection> getCollection(String collectionId) {
    // The result may be absent; callers such as deleteCollection check isPresent before calling
    // get.
    ItemReadStore.ItemAndVersion<Collection> collection = collectionStore.getItem(collectionId);
    return collection;
  }

  /**
   * Create a Collection. The collection will not have default pipelines created.
   *
   * @param collection The collection to create.
   * @return The created collection.
   */
  @Deprecated
  public ItemReadStore.ItemAndVersion<Collection> createCollection(final Collection collection) throws RESTError {
    // With the flag false the appended pipeline step hands the collection back unchanged, so only
    // the ID check, the Solr step and the store write take effect.
    return createCollection(collection, false);
  }

  /**
   * Create a Collection.
   *
   * @param collection             The collection to create.
   * @param createDefaultPipelines If true, creates default pipelines for the created collection.
   */
  @Deprecated
  public ItemReadStore.ItemAndVersion<Collection> createCollection(
    final Collection collection, final boolean createDefaultPipelines) throws RESTError {
    // The create builder already adds ID validation and the Solr creation step; pipeline creation
    // is appended after them here.
    UpdateBuilder<Collection> createBuilder = getCreateBuilder();

    // When createDefaultPipelines is false this step returns the collection unchanged.
    createBuilder.addLast(new PipelineCreatingUpdateStrategy(clientComponent, linkManager, createDefaultPipelines));

    final UpdateFunction<Collection> creator = createBuilder.build();

    try {
      // The create function in getCreateBuilder does not read this version; it passes its own
      // fixed value to putItem.
      return creator.apply(ItemReadStore.ItemAndVersion.of(collection, -99));
    } catch (ComponentError r) {
      throw new RESTError(r);
    }
  }

  /**
   * Overwrite an existing collection, not merging changes into the original.
   *
   * @param collectionId The existing collection's id.
   * @param version      The version of the current collection, for optimistic concurrency checking during the overwrite.
   * @param collection   The new collection object.
   * @return The new collection.
   */
  public ItemReadStore.ItemAndVersion<Collection> overwriteCollection(String collectionId, int version, final Collection collection) throws RESTError {
    // Uses the create-or-replace builder with no query parameters, so an unknown id is created and
    // a known id is replaced at the given version.
    UpdateBuilder<Collection> updateBuilder = getUpdateBuilder(collectionId);
    final UpdateFunction<Collection> updater = updateBuilder.build();

    try {
      // The version only matters if the record already exists, where it goes to replaceItem;
      // createItem ignores it.
      return updater.apply(ItemReadStore.ItemAndVersion.of(collection, version));
    } catch (ComponentError r) {
      throw new RESTError(r);
    }
  }

  /**
   * @return A Builder designed to list the Collections.
   */
  public ListBuilder<Collection> getListBuilder() {
    // The store is read each time the builder invokes the supplier, not when the builder is made,
    // so each listing sees the current items.
    return ListBuilder.newBuilder(() -> collectionStore.getItems().stream());
  }

  /**
   * @return A Builder designed to read a specific Collection.
   */
  public ReadBuilder<Collection> getReadBuilder() {
    // Only the id of the requested resource is used for the lookup.
    return ReadBuilder.newBuilder(resourceToRead -> collectionStore.getItem(resourceToRead.getId()));
  }

  /**
   * @return A Builder designed to create a Collection.
   */
  public UpdateBuilder<Collection> getCreateBuilder() {
    // Terminal step: writes the validated collection with putItem and pairs it with the version
    // the store returns.
    return UpdateBuilder.<Collection>newBuilder(entityAndVersion -> {
      // An absent input is turned into a ComponentError with CollectionErrors.Unknown instead of
      // being written.
      Collection collection = entityAndVersion.orThrow(new ComponentError(CollectionErrors.Unknown, "Did not get a Collection to create"));
      int newVersion = collectionStore.putItem(collection.getId(), collection, -99, true);
      return ItemReadStore.ItemAndVersion.of(collection, newVersion);
    })
        .addFirst(new IdValidatingUpdateStrategy())
        .addLast((UpdateFunction.PreUpdate<Entity>) entityAndVersion -> {
          return entityAndVersion
              .map((entity, version) -> {
                Collection collection = (Collection) entity;
                // Only a null commitWithin is filled from configuration; any value the caller set
                // is kept.
                if (collection.commitWithin == null)
                  collection.commitWithin = config.solrCommitWithin;

                // May set solrParams.name to the id and fill layout defaults on this same object;
                // a RESTError here aborts the chain.
                maybeCreateSolrCollection(collection);
                return collection;
              });
        });
  }


  /**
   * @param collectionId The ID of the Collection to be updated.
   * @param uriInfo      Contains query params to be passed along to updated Collection links.
   * @return A Builder designed to update or create a Collection.
   */
  public UpdateBuilder<Collection> getUpdateBuilder(String collectionId, UriInfo uriInfo) {
    return
        UpdateBuilder.<Collection>newBuilder(itemAndVersion -> {
          Collection collection = itemAndVersion.orThrow(new ComponentError(CollectionErrors.Unknown, "Did not get a Collection to create"));
          int newVersion;
          try {
            newVersion = collectionStore.createItem(collection.getId(), collection);
          } catch (ItemStoreException.ItemAlreadyExistsException e) {
            // Query parameters are read through a supplier, so uriInfo is only consulted when an
            // existing record is being replaced.
            InContextUpdateStrategy<Collection> inContextUpdateStrategy = new InContextUpdateStrategy<>(() -> uriInfo.getQueryParameters(), linkManager);
            inContextUpdateStrategy.apply(itemAndVersion);

            // The caller's version is handed to replaceItem, which lets the store reject a write
            // based on a stale read.
            newVersion = collectionStore.replaceItem(collection.getId(), collection, itemAndVersion.version());
          }
          return ItemReadStore.ItemAndVersion.of(collection, newVersion);
        })
            .addLast(new IdPathCheckUpdateStrategy(collectionId))
            .addLast((UpdateFunction.PreUpdate<Entity>) entityAndVersion -> {
              return entityAndVersion
                  .map((entity, version) -> {
                    Collection collection = (Collection) entity;
                    // Unlike the create builder, no commitWithin default is applied on this path.
                    maybeCreateSolrCollection(collection);
                    return collection;
                  });
            });
  }

  /**
   * @param collectionId The ID of the Collection to be updated.
   * @return A Builder designed to update or create a Collection.
   */
  public UpdateBuilder<Collection> getUpdateBuilder(String collectionId) {
    // EMPTY_URI_INFO means no query parameters reach the in-context update when an existing record
    // is replaced.
    return getUpdateBuilder(collectionId, QueryParamsUriInfo.EMPTY_URI_INFO);
  }

  /**
   * @return A Builder designed to delete a collection.
   */
  public DeleteBuilder getDeleteBuilder(boolean deleteFromSolr, boolean purge, boolean deletePipelines) {
    // The function returns true whenever deleteCollection returns normally; every failure comes
    // out as the RESTError it throws.
    return DeleteBuilder.newBuilder((resourceToDelete, version) -> {
      deleteCollection(resourceToDelete.getId(), deleteFromSolr, purge, deletePipelines, version);
      return true;
    });
  }

  /**
   * @param collectionId The ID fo the Collection to be checked.
   * @return A flag indicating if a Collection with the given ID exists.
   */
  public boolean collectionExists(String collectionId) {
    return collectionStore.hasItem(collectionId);
  }


  /**
   * Create a Fusion system collection, optionally with default pipelines and profiles.
   *
   * @param collection           The collection to create.
   * @param collectionType       The type of the collection.
   * @param configPrefix         Prefix for collection configuration values, without a trailing '.'
   * @param features             A List containing the names of features that should be created for the collection.
   * @param userConfiguration    Optional configuration used to create the collection. Entries in the configuration will
   *                             overwrite any configuration for the collections present in the ConfigurationComponent.
   * @return The created collection.
   */
  public ItemReadStore.ItemAndVersion<Collection> createSystemCollection(
    Collection collection,
    Collection.CollectionType collectionType,
    String searchClusterConfigPrefix,
    String configPrefix,
    List<String> features,
    boolean createPipelines,
    Configuration userConfiguration) throws RESTError {
    // Stays absent if a collection with this id is already stored, so repeating the call creates
    // nothing and returns absent.
    ItemReadStore.ItemAndVersion<Collection> itemAndVersion = ItemReadStore.ItemAndVersion.absent();
    final Configuration e;
    if (userConfiguration == null) {
      // With no user configuration an empty map configuration is used, so the lookups below still
      // get a first layer; delimiter parsing is turned off so a value containing commas is not
      // split into a list.
      e = new MapConfiguration(new HashMap());
      ((MapConfiguration) e).setDelimiterParsingDisabled(true);
    } else {
      e = userConfiguration;
    }
    // A null feature list is treated as empty, so no features are enabled.
    final List<String> feat = (features == null) ? Collections.emptyList() : features;

    if (!collectionStore.hasItem(collection.getId())){
      // The layers are passed most specific first: the user configuration, then "<prefix>.<id>",
      // "<prefix>.default" and "<prefix>", with "default" as the default argument.
      final String searchClusterName = ConfigurationComponent.getPropertyFromConfigurations("clusterName",
        "default",
        e,
        config.getConfiguration().subset(searchClusterConfigPrefix + "." + collection.getId()),
        config.getConfiguration().subset(searchClusterConfigPrefix + ".default"),
        config.getConfiguration().subset(searchClusterConfigPrefix)
      );
      // The cluster id and type must be set before configureCollectionLayout and the later Solr
      // step, which both look up the cluster through the collection.
      collection.searchClusterId = searchClusterName;
      collection.type = collectionType;
      // Fills replicationFactor, numShards and maxShardsPerNode from these layers in order, and
      // throws if the cluster has no live Solr nodes.
      configureCollectionLayout(collection, searchClusterName, e,
          config.getConfiguration().subset(configPrefix + "." + searchClusterName),
          config.getConfiguration().subset(configPrefix),
          config.getConfiguration().subset(configPrefix + ".default"),
          config.getConfiguration().subset(searchClusterName));

      if ("system_blobs".equals(collection.id) || "system_jobs_history".equals(collection.id)) {
        // Either policy name is only a request: applyAutoScalingPolicyParam drops these two names
        // again if Solr has no policy of that name.
        collection.solrParams.addAdditionalProperty("policy", "system");
      } else {
        // all other system collections use the "fusion" policy
        collection.solrParams.addAdditionalProperty("policy", "fusion");
      }

      try {
        // Goes through the deprecated createCollection so pipeline creation follows the
        // createPipelines flag.
        itemAndVersion = createCollection(collection, createPipelines);
      } catch (RESTError error) {
        // Rewrapped as a 500 that keeps the original error type and carries the original error as
        // cause.
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, error.getErrorType(), "Could not create collection and default pipelines for collection " + collection.getId(), error);
      }

      for (String featureName : feat) {
        // Each feature starts from the store's default spec, and newFeature binds it to this
        // collection's id.
        FeatureSpec spec = featureStore.getDefaultFeature(featureName);
        Feature feature = spec.newFeature(collection.id);
        feature.enabled = true;

        // Each pass starts from the item and version returned by the previous write; with two
        // features the collection is created once and overwritten twice, each time at the version
        // just returned.
        Collection coll = itemAndVersion.get();
        coll.setFeature(featureName, feature);

        itemAndVersion = overwriteCollection(collection.id, itemAndVersion.version(), coll);

        try {
          // The callback runs only after the enabled feature is saved, so on failure the stored
          // collection still shows the feature as enabled and the error names that feature.
          runCallbackForFeature(spec.callback, feature);
        } catch (RESTError error) {
          throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, error.getErrorType(), "Could not run " + featureName + " feature callback for collection " + collection.getId(), error);
        }
      }
    }
    return itemAndVersion;
  }

  /**
   * Delete a Collection.
   *
   * @param collectionId    ID of the Collection to be deleted.
   * @param deleteFromSolr  If true, delete the backing Solr collection.
   */
  public void deleteCollection(String collectionId, boolean deleteFromSolr, boolean purge, boolean deletePipelines, final int version) throws RESTError {
    // Steps run in a fixed order: look up, flush the cluster's cached id, delete the store record
    // at the caller's version, optionally delete from Solr, then recurse into the
    // stored-parameters companion.
    LOG.info("Deleting collection {} with deleteFromSolr? {}, purge? {}, deletePipelines? {}", collectionId, deleteFromSolr, purge, deletePipelines);

    ItemReadStore.ItemAndVersion<Collection> collection = collectionStore.getItem(collectionId);

    // A missing record ends the call with a 404 before any cache, store or Solr change.
    if (!collection.isPresent()) {
      LOG.debug("The Collection with id '{}' does not exist", collectionId);
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "The Collection with id '" + collectionId + "' does not exist");
    }

    // The cache flush happens before the store delete, and the record's own id is used rather than
    // the argument.
    searchClusterComponent.flushCollectionId(collection.get().id);
    // A store failure here stops the call before Solr is touched.
    collectionStore.deleteItem(collection.get().id, version);

    if (deleteFromSolr) {
      try {
        // Solr configs are deleted along with the collection only when the collection did not name
        // a config set.
        final boolean deleteConfigs = collection.get().solrParams.collectionConfigName == null;
        SolrClient solrClient = searchClusterComponent.getSolrClientForSearchCluster(collection.get().searchClusterId);
        // The store record is already gone by this point, so this 400 leaves the Solr collection
        // in place without a record.
        if (!(solrClient instanceof SolrCloudClient))
          throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.UnsupportedOperationInNonCloudMode, "Deleting collections in standalone Solr server is not supported");
        ((SolrCloudClient)solrClient).deleteCollection(collection.get().solrParams.name, deleteConfigs);
      } catch (RESTError e) {
        // RESTError is rethrown as is so the 400 above is not turned into the generic 500 below.
        throw e;
      } catch (Exception e) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.SolrError, "Could not delete collection " + collectionId + " from Solr", e);
      }
    }

    // For "products" the companion id is "products_stored_parameters"; it is deleted with the same
    // flags at its own stored version, and the recursion ends when no further companion exists.
    String storedParametersCollectionId = collectionId + "_stored_parameters";
    ItemReadStore.ItemAndVersion<Collection> spCollection = collectionStore.getItem(storedParametersCollectionId);
    if (spCollection.isPresent())
      deleteCollection(spCollection.get().id, deleteFromSolr, purge, deletePipelines, spCollection.version());

  }

  /**
   * Either imports an existing Solr collection named in solrParams.name or creates one named after
   * the id; creation sets layout defaults and a policy, then patches the schema and reloads if
   * anything was added.
   */
  private void maybeCreateSolrCollection(final Collection collection) throws RESTError {
    boolean needToCreate = false;
    SolrClient solrClient = searchClusterComponent.getSolrClientForSearchCluster(collection.searchClusterId);

    boolean exists;
    if (collection.solrParams.name != null) {
      // Importing an existing Solr collection
      try {
        exists = solrClient.collectionExists(collection.solrParams.name);
      } catch (Exception e) {
        String message = "Could not check if collection " + collection.solrParams.name + " exists in Solr";
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, message, e);
      }
      if (!exists) {
        // Importing a name that Solr does not have is a 400 and nothing is created.
        throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.NotExists, "Import existing Solr collection failed because '" + collection.solrParams.name + "' does not exist!");
      }
    } else {
      // Creating a new Solr collection
      collection.solrParams.name = collection.id;
      try {
        exists = solrClient.collectionExists(collection.solrParams.name);
      } catch (Exception e) {
        String message = "Could not check if collection " + collection.solrParams.name + " exists in Solr";
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, message, e);
      }
    }

    // On the import path exists is already true, so creation can only happen on the new-name path
    // when Solr lacks the collection.
    if (!exists)
      needToCreate = true;

    SearchCluster sc = searchClusterComponent.getSearchCluster(collection);
    if (needToCreate && !sc.isCloud()) {
      // A standalone cluster can only reuse collections that already exist; creating one there is
      // a 400.
      throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.UnsupportedOperationInNonCloudMode, "Creating collections in standalone Solr server is not supported");
    }

    if (needToCreate) {
      final SolrCloudClient solrCloudClient = (SolrCloudClient) solrClient;
      // Fills numShards, replicationFactor and maxShardsPerNode only where they are still unset.
      setDefaultCollectionCreationParams(collection, solrCloudClient);
      // Can add, keep or remove the "policy" entry before it is sent with the create request.
      applyAutoScalingPolicyParam(sc, collection);
      try {
        solrCloudClient.createCollection(collection.solrParams);
      } catch (Exception e) {
        LOG.warn("Could not create collection in Solr", e);
        if ((e instanceof SolrAPIException) && e.getMessage()!=null) {
          // Solr's message decides the type: text containing "already exists: orders" for id
          // "orders" gives CollectionErrors.Exists, anything else Errors.General, and the HTTP
          // status is taken from Solr's error code.
          ErrorType type = e.getMessage().contains("already exists: " + collection.id) ? CollectionErrors.Exists : Errors.General;
          throw new RESTError(Response.Status.fromStatusCode(((SolrAPIException) e).error.code), type, e.getMessage(), e);
        } else {
          throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not create collection in Solr", e);
        }
      }

      try {
        // add any missing required fields and the catch-all copy field, reloading the collection if anything changed
        boolean doReload = false;
        final Set<String> currentFields = solrCloudClient.getSchemaAPI().getFieldsAsMap(collection.solrParams.name).keySet();
        // Checked against the field names read once above, so each field is only added when it is
        // missing.
        if (!currentFields.contains(RAW_CONTENT_FIELD_NAME)) {
          solrCloudClient.getSchemaAPI().addField(collection.solrParams.name, new SolrField(RAW_CONTENT_FIELD_NAME, "binary", false, true, false));
          doReload = true;
        }
        if (!currentFields.contains(CATCH_ALL_FIELD)) {
          solrCloudClient.getSchemaAPI().addField(collection.solrParams.name, new SolrField(CATCH_ALL_FIELD, "text_general", true, false, true));
          doReload = true;
        }

        // Only a copy field whose source is exactly "*" and whose destination is exactly "_text_"
        // counts as present.
        final boolean allContent = solrCloudClient.getSchemaAPI().getCopyFields(collection.solrParams.name).stream()
            .filter(f -> "*".equals(f.source) && CATCH_ALL_FIELD.equals(f.dest)).findFirst().isPresent();
        if (!allContent) {
          solrCloudClient.getSchemaAPI().addCopyField(collection.solrParams.name, new SolrCopyField("*", CATCH_ALL_FIELD));
          doReload = true;
        }

        // add *_tdt and *_t dynamic fields, modelled on *_dt and *_txt, when they are missing
        Map<String, SolrDynamicField> currentDynamicFields = solrCloudClient.getSchemaAPI().getDynamicFieldsAsMap(collection.solrParams.name);
        // The new dynamic field copies type, indexed, stored and multiValued from "*_dt"; with no
        // "*_dt" nothing is added.
        if (!currentDynamicFields.containsKey("*_tdt") && currentDynamicFields.containsKey("*_dt")) {
          SolrDynamicField dtField = currentDynamicFields.get("*_dt");
          solrCloudClient.getSchemaAPI().addDynamicField(collection.solrParams.name, new SolrDynamicField("*_tdt", dtField.type, dtField.indexed, dtField.stored, dtField.multiValued));
          doReload = true;
        }

        if (!currentDynamicFields.containsKey("*_t") && currentDynamicFields.containsKey("*_txt")) {
          SolrDynamicField txtField = currentDynamicFields.get("*_txt");
          solrCloudClient.getSchemaAPI().addDynamicField(collection.solrParams.name, new SolrDynamicField("*_t", txtField.type, txtField.indexed, txtField.stored, txtField.multiValued));
          doReload = true;
        }

        // A single reload covers all the schema additions above and is skipped when nothing
        // changed.
        if (doReload) {
          solrCloudClient.reloadCollection(collection.solrParams.name);
        }

      } catch (Exception e) {
        // By this point the Solr collection already exists, so a schema or reload failure leaves
        // it created but reported as a 500.
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not create collection in Solr", e);
      }
    }
  }

  /**
   * Fills layout defaults from the live node count. When called after configureCollectionLayout,
   * as on the createSystemCollection path, all three values are already set and only
   * maxShardsPerNode can still be checked.
   */
  private void setDefaultCollectionCreationParams(final Collection collection, final SolrCloudClient solrCloudClient) {
    int numNodes = solrCloudClient.getSolrLiveNodesCache().getLiveNodes().size();

    if (collection.solrParams.numShards == null) {

      int defaultNumShards;

      // Zero live nodes are counted as one only for the shard default.
      if (numNodes == 0) numNodes = 1;
      if (numNodes > 1) {
        // More than one live node gives two shards, otherwise one; three nodes give 2.
        defaultNumShards = 2;
      } else {
        defaultNumShards = 1;
      }
      collection.solrParams.numShards = defaultNumShards;
    }

    if (collection.solrParams.replicationFactor == null) {
      int defaultReplicationFactor;
      // The default replication factor does not depend on the node count.
      defaultReplicationFactor = 1;
      collection.solrParams.replicationFactor = defaultReplicationFactor;
    }

    Object maxShardsPerNode = collection.solrParams.getAdditionalProperties().get("maxShardsPerNode");
    if (maxShardsPerNode == null) {
      // With 2 nodes, 4 shards and replicationFactor 2 there are 8 cores, so maxShardsPerNode
      // becomes ceil(8/2) = 4; with 3 nodes, 2 shards and factor 1 the 2 cores fit and nothing is
      // added.
      int numCores = collection.solrParams.numShards * collection.solrParams.replicationFactor;

      if (numCores > numNodes) {
        int defaultMaxShardsPerNode = (int) Math.ceil(((double) numCores) / numNodes);
        collection.solrParams.addAdditionalProperty("maxShardsPerNode", defaultMaxShardsPerNode);
      }

    }
  }

  public void runCallbackForFeature(CallParams callParams, Feature feature) throws RESTError {
    // run the callback w/o auth information
    if (callParams == null) return; // no-op

    // The header and entity are set on the passed object before any copy is made, so the spec's
    // own CallParams is changed too.
    callParams.headers.put("Content-Type", "application/json");
    callParams.entity = feature;
    CallParams callParamsForCallback = null;
    // The placeholder is resolved in a copy, so the spec's URI keeps "{collection}" for later
    // features; "/api/{collection}/x" becomes "/api/orders/x" for collection "orders".
    if (callParams.uri.contains("{collection}")) {
      String resolvedUri = callParams.uri.replace("{collection}", feature.collectionId);
      callParamsForCallback = new CallParams(callParams);
      callParamsForCallback.uri = resolvedUri;
    } else {
      callParamsForCallback = callParams;
    }

    // The caller's authorization context is saved and cleared, so the callback call is built and
    // run with none; the finally block puts it back on every path.
    AuthorizationContext oldAuthorizationContext = AuthorizationContextThreadLocal.get().orElse(null);
    AuthorizationContextThreadLocal.set(null);
    try {
      Map<String, Object> resp = callFactory.buildCall(callParamsForCallback).execute();
      if (resp.containsKey("error")) {
        // An error in the response is thrown here but then caught below, so it also reaches the
        // caller as a 500 "Could not run callback" with that error as cause.
        throw (RESTError)resp.get("error");
      }
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not run callback", e);
    } finally {
      AuthorizationContextThreadLocal.set(oldAuthorizationContext);
    }
  }

  /**
   * Unlike setDefaultCollectionCreationParams, this reads each value from the given configuration
   * layers first and always ends with maxShardsPerNode set unless one was already present.
   */
  public void configureCollectionLayout(
    Collection collection,
    final String clusterName,
    @Nullable Configuration... configs) throws RESTError {

    // The client for the cluster is cast to the cloud client, so the live node count can be read.
    SolrCloudClient solrClient = (SolrCloudClient) searchClusterComponent.getSolrClientForSearchCluster(clusterName);
    int numLiveNodes = solrClient.getSolrLiveNodesCache().getLiveNodes().size();
    // Zero live nodes is a 500 here, before any layout value is set.
    if (numLiveNodes < 1) {
      String error = "There are no live Solr nodes in the " + clusterName + " cluster!" +
                          " At least one Solr node must be live to create the " + collection.id +
                          " collection; please retry again once Solr is online.";
      LOG.error(error);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, error);
    }

    if (collection.solrParams.replicationFactor == null) {
      // Default replication factor is 2 with more than one live node, else 1; a configured value
      // may be an Integer or text and is parsed with toString.
      Object rf = ConfigurationComponent.getPropertyFromConfigurations("replicationFactor", (numLiveNodes > 1) ? 2 : 1, configs);
      collection.solrParams.replicationFactor = (rf instanceof Integer) ? (Integer) rf : new Integer(rf.toString());
    }

    if (collection.solrParams.numShards == null) {
      // Default shard count is 2 regardless of node count.
      Object ns = ConfigurationComponent.getPropertyFromConfigurations("numShards", 2, configs);
      collection.solrParams.numShards = (ns instanceof Integer) ? (Integer) ns : new Integer(ns.toString());
    }

    if (!collection.solrParams.getAdditionalProperties().containsKey("maxShardsPerNode")) {
      double numCores = collection.solrParams.numShards * collection.solrParams.replicationFactor;
      // With 3 live nodes, 2 shards and factor 2 there are 4 cores, so the default is ceil(4/3) =
      // 2 unless a layer sets maxShardsPerNode.
      Integer defaultMaxShardsPerNode = (int) Math.ceil(numCores / numLiveNodes);
      Object ms = ConfigurationComponent.getPropertyFromConfigurations("maxShardsPerNode", defaultMaxShardsPerNode, configs);
      Integer maxShardsPerNode =  (ms instanceof Integer) ? (Integer) ms : new Integer(ms.toString());
      collection.solrParams.addAdditionalProperty("maxShardsPerNode", maxShardsPerNode);
    }
  }

  /**
   * Acquires a lock on the Collection with the provided ID so that no other instances on Fusion can
   * modify it.
   * Make sure to close this ClosableLock (preferably with try-with-resources)
   *
   * @param collectionId The ID of the Collection to lock
   * @return A lock that prevents other instances from modifying the Collection.
   */
  public InterProcessLockFactory.ClosableLock acquireLockOnCollection(String collectionId) throws Exception {
    // The lock is keyed by the collection's store path; the caller must close the returned lock.
    return lockFactory.acquireClosableLock(collectionStore.getPath(collectionId));
  }

  /**
   * Apply the desired auto-scaling policy parameter to the new collection being created.
   */
  private void applyAutoScalingPolicyParam(SearchCluster sc, Collection collection) {
    // Reads Solr's autoscaling config through a short-lived cluster client; keeps a requested
    // policy, or picks one from the collection type, and only sets it when Solr knows that policy.
    AutoScalingConfig asc;
    try {
      // The client is built from the cluster's connect string and closed by try-with-resources
      // once the config is read.
      try (CloudSolrClient csc = new CloudSolrClient.Builder().withZkHost(sc.getConnectString()).build()) {
        asc = csc.getZkStateReader().getAutoScalingConfig();
      }
    } catch (Exception exc) {
      LOG.warn("Failed to load auto-scaling policy information from Solr; collection creation will proceed w/o specifying a policy.", exc);
      // If the config cannot be read, any requested policy is removed so creation goes ahead
      // without one.
      collection.solrParams.getAdditionalProperties().remove("policy");
      return;
    }

    LOG.debug("Loaded auto-scaling policy from Solr: {}", asc);

    // did user specify a policy to apply? if so check if it is loaded into Solr
    String policy = (String) collection.solrParams.getAdditionalProperties().get("policy");
    if (policy != null) {
      // An unknown requested policy is dropped only for the two names createSystemCollection
      // assigns; any other name is kept and passed on to Solr with only a warning.
      if (!asc.getPolicy().getPolicies().containsKey(policy)) {
        if ("system".equals(policy) || "fusion".equals(policy)) {
          collection.solrParams.getAdditionalProperties().remove("policy");
          LOG.debug("Dropping the requested auto-scaling policy param '{}' for collection {} b/c it doesn't exist!", policy, collection.id);
        } else {
          LOG.warn("Requested auto-scaling policy '{}' for creating collection {} doesn't exist!", policy, collection.id);
        }
      }
      // An explicitly requested policy ends the method, so the type-based choice below only runs
      // when none was given.
      return;
    }

    // no policy was specified, need to compute one ... start by seeing if the collection type maps directly to a policy
    Collection.CollectionType ctype = collection.getType();
    // A Solr policy named after the collection type wins over the fixed mapping below.
    if (asc.getPolicy().getPolicies().containsKey(ctype.getName())) {
      policy = collection.getType().getName();
    } else {
      if (ctype == Collection.CollectionType.QUERY_REWRITE) {
        // For id "shop_rules_staging" the policy is "analytics"; for "shop_rules" it is "search".
        policy = collection.id.endsWith("_staging") ? "analytics" : "search";
      } else if (ctype == Collection.CollectionType.SIGNALS || ctype == Collection.CollectionType.JOB_REPORTS
          || ctype == Collection.CollectionType.LOGS) {
        policy = "analytics";
      } else if (ctype == Collection.CollectionType.SIGNALS_AGGREGATION
          || ctype == Collection.CollectionType.DATA || ctype == Collection.CollectionType.RECOMMENDATIONS
          || ctype == Collection.CollectionType.USER_PREFS) {
        policy = "search";
      } else {
        // Other types leave policy null, so no policy is set.
        LOG.debug("Unable to determine an appropriate auto-scaling policy for collection {} of type {}", collection.id, ctype);
      }
    }

    if (policy != null) {
      // The chosen policy is only added when Solr has it; otherwise creation proceeds without one.
      if (asc.getPolicy().getPolicies().containsKey(policy)) {
        collection.solrParams.addAdditionalProperty("policy", policy);
        LOG.info("Applying auto-scaling policy {} for creating collection {}", policy, collection.id);
      } else {
        LOG.warn("Unable to apply desired auto-scaling policy '{}' when creating collection {} because it doesn't exist!", policy, collection.id);
      }
    }
  }


  /**
   * Pre-update step that binds the entity to the id from the URL.
   */
  public static class IdPathCheckUpdateStrategy implements UpdateFunction.PreUpdate<Collection> {

    /**
     * The id taken from the request path, which the entity must match or adopt.
     */
    private final String idFromPath;

    public IdPathCheckUpdateStrategy(String idFromPath) {
      this.idFromPath = idFromPath;
    }

    @Override
    public ItemReadStore.ItemAndVersion<Collection> apply(ItemReadStore.ItemAndVersion<Collection> entityAndVersion) throws ComponentError {
      return entityAndVersion.map((collection, version) -> {
        // A null id or a matching id both end with the result of newId(idFromPath) replacing the
        // entity; any other id is rejected with a 400.
        if (collection.id == null || collection.id.equals(idFromPath))
          collection = collection.newId(idFromPath);
        else {
          throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "ID in entity does not match ID in URL");
        }

        return collection;
      });
    }
  }

  /**
   * A PreUpdate strategy that validates the ID of a Collection.
   * If the ID is not present, one is generated.
   */
  public static class IdValidatingUpdateStrategy implements UpdateFunction.PreUpdate<Collection> {

    /**
     * A missing id becomes a random UUID (36 characters), and any id is then checked against
     * VALID_OBJECT_ID_PATTERN.
     */
    @Override
    public ItemReadStore.ItemAndVersion<Collection> apply(ItemReadStore.ItemAndVersion<Collection> entityAndVersion) throws ComponentError {
      return entityAndVersion.map((collection, version) -> {

        if (collection.id == null) {
          collection = collection.newId(UUID.randomUUID().toString());
        }

        // Both rules apply: a 129-character id is rejected even if it matches the pattern.
        if (!StringPatterns.VALID_OBJECT_ID_PATTERN.matcher(collection.id).matches() || collection.id.length() > 128) {
          throw new RESTError(Response.Status.BAD_REQUEST, Errors.InvalidID
            , "Collection ID " + collection.id + " is not compliant.");
        }
        return collection;
      });
    }
  }

  /**
   * A PostUpdate strategy that, if enabled, creates default query and index pipelines and profiles
   * for the newly created Collection.
   */
  public static class PipelineCreatingUpdateStrategy implements UpdateFunction.PostUpdate<Collection> {

    /**
     * Used only to look up the pipeline, profile and template clients.
     */
    private final ClientComponent clientComponent;
    /**
     * Receives the links of a newly created index profile.
     */
    private final LinkManager linkManager;
    /**
     * When false, apply returns the collection unchanged.
     */
    private final boolean createDefaultPipelines;

    public PipelineCreatingUpdateStrategy(ClientComponent clientComponent, final LinkManager linkManager, boolean createDefaultPipelines) {
      this.clientComponent = clientComponent;
      this.linkManager = linkManager;
      this.createDefaultPipelines = createDefaultPipelines;
    }

    @Override
    public ItemReadStore.ItemAndVersion<Collection> apply(ItemReadStore.ItemAndVersion<Collection> entityAndVersion) throws ComponentError {
      // The query pipeline and profile are created before the index ones, so a failure in the
      // index step leaves the query pipeline and profile in place.
      return entityAndVersion.map((collection, version) -> {
        if (createDefaultPipelines) {
          createDefaultQueryPipelineForCollection(collection.getId());
          createDefaultIndexPipelineForCollection(collection.getId());
        }
        return collection;
      });

    }

    /**
     * Needs all three query clients, otherwise it fails with a 500; a query profile named after
     * the collection counts as existing and skips creation.
     */
    private void createDefaultQueryPipelineForCollection(String collectionId) throws RESTError {
      Optional<QueryPipelineClientResource> maybeQueryPipelineClient = clientComponent.getResourceClient(QueryPipelineClientResource.class);
      Optional<QueryProfileCRUDClientResource> maybeQueryProfileClient = clientComponent.getResourceClient(QueryProfileCRUDClientResource.class);
      Optional<QueryPipelineTemplateClientResource> maybeQueryTemplateClient = clientComponent.getResourceClient(QueryPipelineTemplateClientResource.class);
      if (maybeQueryPipelineClient.isPresent() && maybeQueryProfileClient.isPresent() && maybeQueryTemplateClient.isPresent()) {
        // create default query pipeline and query profile for the new collection
        QueryPipelineClientResource pipelineClient = maybeQueryPipelineClient.get();
        QueryProfileCRUDClientResource profileClient = maybeQueryProfileClient.get();
        QueryPipelineTemplateClientResource templateClient = maybeQueryTemplateClient.get();

        Optional<QueryProfile> maybeQP = Optional.absent();
        try {
          QueryProfile qp = profileClient.getEntity(collectionId);
          maybeQP = Optional.fromNullable(qp);
        } catch (RESTError restError) {
          // Only a 404 means the profile is missing; any other error is rethrown and stops
          // creation.
          if (restError.getHttpStatus() != 404) {
            throw restError;
          }
        }

        if (!maybeQP.isPresent()) {
          // The pipeline comes from the search-defaults template for the collection's default
          // query pipeline name and is written with createOrUpdatePipeline under
          // IfMatchHeader.DEFAULT.
          QueryPipelineDefinition pipeline = templateClient.getSearchDefaultsTemplate(PipelineConstants.getDefaultQueryPipelineForCollection(collectionId));
          PipelineDefinition createdPipeline = pipelineClient.createOrUpdatePipeline(pipeline.getId(), IfMatchHeader.DEFAULT, pipeline);
          LOG.info("Successfully created default query pipeline '{}' for collection {}", createdPipeline.getId(), collectionId);

          // The profile takes the collection id as its own id and points the created pipeline at
          // that collection with "/select".
          QueryProfile qp = new QueryProfile(collectionId, createdPipeline.getId(), collectionId, "/select", Collections.emptyList(), null);
          qp = profileClient.createEntity(qp);
          LOG.info("Successfully created default query profile '{}' for collection {}", qp.getId(), collectionId);

        } else {
          LOG.info("Query profile {} is already exists for collection {}, skipping creation of default pipeline/profile", collectionId, collectionId);
        }
      } else {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.Unknown
            , "Could not create default query pipeline for collection " + collectionId + " because QueryPipelineClientResource is not available");
      }
    }

    /**
     * Mirrors the query variant for index pipelines and profiles, and also records two RelatesTo
     * links from the new index profile.
     */
    private void createDefaultIndexPipelineForCollection(String collectionId) throws RESTError {
      Optional<IndexPipelineClientResource> maybeIndexPipelineClient = clientComponent.getResourceClient(IndexPipelineClientResource.class);
      Optional<IndexProfileCRUDClientResource> maybeIndexProfileClient = clientComponent.getResourceClient(IndexProfileCRUDClientResource.class);
      Optional<IndexPipelineTemplateClientResource> maybeIndexTemplateClient = clientComponent.getResourceClient(IndexPipelineTemplateClientResource.class);

      if (maybeIndexPipelineClient.isPresent() && maybeIndexProfileClient.isPresent() && maybeIndexTemplateClient.isPresent() && maybeIndexProfileClient.isPresent()) {
        // create default index pipeline and index profile for the new collection
        IndexPipelineClientResource pipelineClient = maybeIndexPipelineClient.get();
        IndexPipelineTemplateClientResource templateClient = maybeIndexTemplateClient.get();
        IndexProfileCRUDClientResource profileClient = maybeIndexProfileClient.get();

        Optional<IndexProfile> maybeIP = Optional.absent();

        try {
          IndexProfile qp = profileClient.getEntity(collectionId);
          maybeIP = Optional.fromNullable(qp);
        } catch (RESTError restError) {
          // Only a 404 means the index profile is missing; any other error is rethrown.
          if (restError.getHttpStatus() != 404) {
            throw restError;
          }
        }

        if (!maybeIP.isPresent()) {
          // The pipeline comes from the default index template for the collection's default index
          // pipeline name.
          IndexPipelineDefinition pipeline = templateClient.getDefaultTemplate(PipelineConstants.getDefaultIndexPipelineForCollection(collectionId));
          PipelineDefinition createdPipeline = pipelineClient.createOrUpdatePipeline(pipeline.getId(), IfMatchHeader.DEFAULT, pipeline);
          LOG.info("Successfully created default index pipeline '{}' for collection {}", createdPipeline.getId(), collectionId);

          // The index profile also takes the collection id as its own id.
          IndexProfile ip = profileClient.createEntity(new IndexProfile(collectionId, createdPipeline.getId(), collectionId, null, Collections.emptyList()));

          FusionResource collectionResource = FusionResource.collection(collectionId);
          FusionResource indexProfileResource = FusionResource.indexProfile(collectionId);
          List<Link> links = new ArrayList<>();
          // One link ties the index profile to its collection and the next ties it to the created
          // pipeline; both go to replaceLinks for the profile resource.
          links.add(Link.create(indexProfileResource, collectionResource, LinkType.RelatesTo));

          FusionResource indexPipelineResource = FusionResource.indexPipeline(createdPipeline.getId());
          links.add(Link.create(indexProfileResource, indexPipelineResource, LinkType.RelatesTo));

          linkManager.replaceLinks(indexProfileResource, links);
          LOG.info("Successfully created default index profile '{}' for collection {}", ip.getId(), collectionId);

        } else {
          LOG.info("Index profile {} is already exists for collection {}, skipping creation of pipeline/profile", "default", collectionId);
        }
      } else {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.Unknown
            , "Could not create default index pipeline for collection " + collectionId + " because IndexPipelineClientResource is not available");
      }
    }
  }

  /**
   * Added as a binary field to a newly created Solr collection whose schema lacks it.
   */
  public static final String RAW_CONTENT_FIELD_NAME = "_raw_content_";
  /**
   * Added to a newly created Solr collection when missing, and used as the destination of the "*"
   * copy field.
   */
  public static final String CATCH_ALL_FIELD = "_text_";
}
