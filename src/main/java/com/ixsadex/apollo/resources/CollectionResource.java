/*
 * Serves collection records as JSON under /collections. It lists, creates, overwrites, reads and
 * deletes collections, reads and changes each collection's features, and reports index statistics
 * and cluster status. The collection CRUD calls take a builder from CollectionManager, let the
 * request-scoped CrudHelper add its default strategies, build a function, apply it, and turn any
 * ComponentError into a RESTError. Feature reads merge the FeatureStore default spec with whatever
 * the stored collection holds, while feature writes go straight to CollectionStore with the
 * If-Match version. Statistics walk every partition named by the collection's document assignment
 * strategy, summing document counts, core index sizes and the newest modification time.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.CollectionMetrics;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.FeatureSpec;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.CollectionMetricHelper;
import com.ixsadex.apollo.component.CollectionStore;
import com.ixsadex.apollo.component.FeatureStore;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.crud.CrudHelper;
import com.ixsadex.apollo.component.crud.DeleteFunction;
import com.ixsadex.apollo.component.crud.ListFunction;
import com.ixsadex.apollo.component.crud.ReadBuilder;
import com.ixsadex.apollo.component.crud.ReadFunction;
import com.ixsadex.apollo.component.crud.UpdateBuilder;
import com.ixsadex.apollo.component.crud.UpdateFunction;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.partitioning.DocumentAssignmentStrategy;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.CoreAdminAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.StandaloneSolrClient;
import com.ixsadex.apollo.solr.client.ZookeeperAPI.CollectionInfo;
import com.ixsadex.apollo.solr.client.ZookeeperAPI.ReplicaInfo;
import com.ixsadex.apollo.solr.client.ZookeeperAPI.ShardInfo;
import com.ixsadex.apollo.store.ItemReadStore.ItemAndVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ixsadex.apollo.names.FusionResource.collection;

@ServiceName("collections")
@Path("/collections")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class CollectionResource extends AbstractResource implements CollectionClientResource {
  private final static Logger LOG = LoggerFactory.getLogger(CollectionResource.class);

  /**
   * Resources
   */
  private final CollectionManager collectionManager;
  private final CollectionStore collectionStore;
  private final FeatureStore featureStore;
  private final SearchClusterComponent searchClusterComponent;
  /**
   * Supplies the aggregated search request counts and per-partition document counts used only by
   * the stats endpoint.
   */
  private final CollectionMetricHelper collectionMetrics;
  private final ClientComponent clientComponent;

  /**
   * CRUD Builders
   */
  @Context
  private CrudHelper crudHelper;

  /**
   * Responses
   */
  @Context
  private HttpServletResponse response;

  /**
   * Params
   */
  @Context
  private RequestParams requestParams;

  /**
   * The base class gets the service factory first, then the components used by the handlers are
   * kept in final fields.
   */
  @Inject
  public CollectionResource(
      ServiceInstanceFactory serviceFactory,
      CollectionManager collectionManager,
      CollectionStore collectionStore,
      FeatureStore featureStore,
      SearchClusterComponent searchClusterComponent,
      ClientComponent clientComponent,
      CollectionMetricHelper collectionMetrics,
      ObjectMapper objectMapper,
      LinkManager linkManager
  ) throws Exception {
    super(serviceFactory);
    this.collectionMetrics = collectionMetrics;

    LOG.debug("Initializing {}", CollectionResource.class);

    this.featureStore = featureStore;
    this.collectionManager = collectionManager;
    this.collectionStore = collectionStore;
    this.searchClusterComponent = searchClusterComponent;
    this.clientComponent = clientComponent;

    LOG.debug("Successfully initialized {}", CollectionResource.class);
  }

  /**
   * Returns the collections that the default list strategies let through. When request parameters
   * are available, it then narrows them to those with the requested feature enabled.
   */
  @GET
  @Timed
  public List<Collection> getCollections(@Context AuthorizationContext context) throws RESTError {
    List<Collection> authorizedCollections;

    ListFunction<Collection> listFunction = crudHelper.addDefaultListStrategies(collectionManager.getListBuilder()).build();
    try {
      authorizedCollections = listFunction.apply().collect(Collectors.toList());
    } catch (ComponentError componentError) {
      throw componentError.toRESTError();
    }

    // requestParams is injected per request and can be null. With no 'feature' parameter, getFirst
    // yields the null default and filterByFeature hands the list back untouched.
    if (requestParams != null) {
      String feature = requestParams.getFirst("feature", null);
      authorizedCollections = filterByFeature(authorizedCollections, feature);
    }

    return authorizedCollections;
  }

  /**
   * A null feature returns the same list instance. Otherwise it builds a new list in the original
   * order, holding only collections whose named feature exists and is enabled. For example, with
   * feature "signals", A (enabled), B (disabled) and C (absent) give [A].
   */
  private List<Collection> filterByFeature(List<Collection> authorizedCollections, String feature) {
    if (feature != null) {
      List<Collection> matching = new ArrayList(authorizedCollections.size());
      for(Collection authorizedCollection : authorizedCollections) {
        Optional<Feature> signalsFeature = authorizedCollection.getFeature(feature);
        if (signalsFeature.isPresent() && signalsFeature.get().enabled) {
          matching.add(authorizedCollection);
        }
      }

      return matching;
    }

    return authorizedCollections;
  }

  @POST
  @Timed
  public Collection createCollection(
      Collection collection,
      @Deprecated @QueryParam(value = "pipelines") @DefaultValue("true") final Boolean createPipelines
  ) throws RESTError {
    UpdateBuilder<Collection> builder = collectionManager.getCreateBuilder();

    builder = crudHelper.addDefaultCreateStrategies(builder);
    UpdateFunction<Collection> creator = builder.build();

    try {
      // The create function gets the item with version -1. If it yields no item, orThrow raises a
      // 500 instead of returning null.
      ItemAndVersion<Collection> createdCollection = creator.apply(ItemAndVersion.of(collection, -1));
      return createdCollection.orThrow(new RESTError(
          Response.Status.INTERNAL_SERVER_ERROR,
          CollectionErrors.Unknown,
          "Error while creating Collection"));
    } catch (ComponentError componentError) {
      throw componentError.toRESTError();
    }
  }

  @PUT
  @Path("{collection}")
  @Timed
  public Collection overwriteCollection(
      @PathParam("collection") final String collectionId,
      @HeaderParam("If-Match") @DefaultValue("\"-1\"") final IfMatchHeader ifMatch,
      Collection collection
  ) throws RESTError {
    ItemAndVersion<Collection> existingCollection = collectionManager.getCollection(collectionId);
    // Features sent in the body are always thrown away. For an existing collection the stored
    // features are copied back, so this PUT cannot change features; only the feature endpoints
    // can. For a new id the features start empty.
    collection.features.clear();
    if (existingCollection.isPresent()) {
      collection.features.putAll(existingCollection.get().features);
      // The defaultFeatures parameter is put on the CrudHelper before the update strategies are
      // added and the builder is built.
      crudHelper.addParameter("defaultFeatures", "false");
    }

    UpdateBuilder<Collection> builder = collectionManager.getUpdateBuilder(collectionId, crudHelper.getUriInfo());
    builder = crudHelper.addDefaultUpdateStrategies(builder, collectionId, false);

    UpdateFunction<Collection> updater = builder.build();

    try {
      // A missing If-Match header falls back to the quoted "-1", so the update gets version -1.
      ItemAndVersion<Collection> updatedCollection = updater.apply(ItemAndVersion.of(collection, ifMatch.toInt()));
      return updatedCollection.orThrow(new RESTError(
          Response.Status.NOT_FOUND,
          CollectionErrors.NotExists,
          "The Collection with id '" + collectionId + "' does not exist"));
    } catch (ComponentError componentError) {
      throw componentError.toRESTError();
    }
  }

  @GET
  @Path("{collection}")
  @Timed
  public Collection getCollection(@PathParam("collection") String collectionId) throws RESTError {
    ReadBuilder<Collection> builder = collectionManager.getReadBuilder();

    builder = crudHelper.addDefaultReadStrategies(builder);
    ReadFunction<Collection> reader = builder.build();

    try {
      // collection() turns the id into the resource name that the read function expects. An empty
      // result becomes a 404.
      ItemAndVersion<Collection> readCollection = reader.apply(collection(collectionId));
      return readCollection.orThrow(new RESTError(
          Response.Status.NOT_FOUND,
          CollectionErrors.NotExists,
          "The Collection with id '" + collectionId + "' does not exist"));
    } catch (ComponentError componentError) {
      throw componentError.toRESTError();
    }
  }

  /**
   * addHeader can throw IllegalStateException. Logging it instead of rethrowing means the feature
   * body is still returned without an ETag.
   */
  private void setEtagHeader(EntityTag t) {
    try {
      response.addHeader("ETag", t.toString());
    } catch (IllegalStateException e) {
      LOG.warn("Tried to write ETag, but HttpServletResponse was not ready", e);
    }

  }

  /**
   * The solr, purge and pipelines flags all default to false and go unchanged to the delete
   * builder. The If-Match version goes to the delete function.
   */
  @DELETE
  @Path("{collection}")
  @Timed
  public void deleteCollection(
      @PathParam("collection") final String collectionId,
      @QueryParam("solr") @DefaultValue("false") final Boolean deleteFromSolr,
      @QueryParam("purge") @DefaultValue("false") final Boolean purge,
      @QueryParam("pipelines") @DefaultValue("false") final Boolean deletePipelines,
      @HeaderParam("If-Match") @DefaultValue("\"-1\"") final IfMatchHeader ifMatch
  ) throws RESTError {
    DeleteFunction deleter = crudHelper.addDefaultDeleteStrategies(
        collectionManager.getDeleteBuilder(deleteFromSolr, purge, deletePipelines)).build();

    try {
      deleter.apply(collection(collectionId), ifMatch.toInt());
    } catch (ComponentError componentError) {
      throw componentError.toRESTError();
    }
  }

  /**
   * Starts from a fresh feature built by the spec, then lays the stored params over it and takes
   * the stored enabled flag. Stored keys win and default-only keys stay. For example, defaults
   * {a:1,b:2} with stored {b:5}, enabled true, give {a:1,b:5}, enabled true. With no stored
   * feature the spec defaults come back as they are.
   */
  private Feature resolveFeature(String collectionId, Optional<Feature> feature, FeatureSpec spec) {
    Feature defaultFeature = spec.newFeature(collectionId);
    if (feature.isPresent()) {
      defaultFeature.params.putAll(feature.get().params);
      defaultFeature.enabled = feature.get().enabled;
    }

    return defaultFeature;
  }

  @GET
  @Path("{collection}/features")
  @Timed
  public List<Feature> listFeatures(
      @PathParam("collection") String collectionId
  ) throws RESTError {
    ItemAndVersion<Collection> collection = collectionManager.getCollection(collectionId);
    if (collection.isPresent()) {
      List<Feature> features = new ArrayList<>();
      // The result has one entry per default spec, in FeatureStore order. A feature stored on the
      // collection without a matching spec is not listed.
      for (FeatureSpec spec : featureStore.listDefaultFeatures()) {
        Feature feature = resolveFeature(collectionId, collection.get().getFeature(spec.name), spec);
        features.add(feature);
      }

      return features;
    }

    throw new RESTError(Response.Status.NOT_FOUND,
        CollectionErrors.NotExists,
        "The Collection with id '" + collectionId + "' does not exist");
  }

  @GET
  @Path("{collection}/features/{feature}")
  @Timed
  public Feature getFeature(@PathParam("collection") String collectionId,
                            @PathParam("feature") String featureId) throws RESTError {
    ItemAndVersion<Collection> collection = collectionManager.getCollection(collectionId);
    if (collection.isPresent()) {
      Feature feature = getFeatureInternal(collection.get(), featureId);
      // The weak ETag carries the collection version, not a feature version, so changing any
      // feature of that collection changes it. For example, version 3 gives W/"3".
      EntityTag t = new EntityTag(Integer.toString(collection.version()), true);
      setEtagHeader(t);
      return feature;
    }

    throw new RESTError(Response.Status.NOT_FOUND,
        CollectionErrors.NotExists,
        "The Collection with id '" + collectionId + "' does not exist");
  }

  /**
   * The spec is found by featureId, and the stored feature is then looked up by the spec's own
   * name.
   */
  public Feature getFeatureInternal(Collection collection, String featureId) throws RESTError {
    FeatureSpec spec = featureStore.getDefaultFeature(featureId);
    Feature feature = resolveFeature(collection.id, collection.getFeature(spec.name), spec);

    return feature;
  }

  @PUT
  @Path("{collection}/features/{feature}")
  @Timed
  public void overwriteFeature(
      @PathParam("collection") String collectionId,
      @PathParam("feature") String featureId,
      @QueryParam("callback") @DefaultValue("true") Boolean doCallback,
      @HeaderParam("If-Match") @DefaultValue("\"-1\"") final IfMatchHeader ifMatch,
      Map<String, Object> params
  ) throws RESTError {
    LOG.info("Updating feature " + featureId + " on collection " + collectionId + " with params: " + params + ", ifMatch: " + ifMatch);

    ItemAndVersion<Collection> collection = collectionManager.getCollection(collectionId);
    if (collection.isPresent()) {
      FeatureSpec spec = featureStore.getDefaultFeature(featureId);
      Feature feature = spec.newFeature(collectionId);
      // Removing "enabled" keeps it out of the stored params. When it is absent it becomes false,
      // so a PUT without it disables the feature.
      Boolean enabled = (Boolean) params.remove("enabled");
      if (enabled == null) {
        enabled = false;
      }

      Map<String, Object> embeddedParams = null;
      // A "params" entry holding a map replaces the whole body as the param source, and other
      // top-level keys are ignored. Otherwise every remaining body key becomes a param. For
      // example, {"enabled":true,"params":{"x":1},"y":2} gives params {x:1}, while
      // {"enabled":true,"y":2} gives {y:2}.
      if (params.containsKey("params")) {
        Object paramsVal = params.get("params");
        if (paramsVal != null && paramsVal instanceof Map) {
          embeddedParams = (Map<String, Object>) paramsVal;
        }
      }

      // The feature is built from spec defaults plus the request params only. Params stored
      // earlier for this feature are not merged in, so the PUT fully replaces them.
      feature.params.putAll((embeddedParams != null ? embeddedParams : params));
      feature.enabled = enabled;

      collection.get().setFeature(featureId, feature);
      // The collection is stored with the If-Match version before the callback runs. A failing
      // callback therefore leaves the new feature saved.
      collectionStore.putItem(collectionId, collection.get(), ifMatch.toInt());

      // The callback runs only when the query allows it and the spec defines one. A RESTError
      // passes through unchanged, and any other exception becomes a 500.
      if (doCallback && spec.callback != null) {
        try {
          collectionManager.runCallbackForFeature(spec.callback, feature);
        } catch (RESTError e) {
          throw e;
        } catch (Exception e) {
          throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not run feature callback", e);
        }
      }
    } else {
      throw new RESTError(Response.Status.NOT_FOUND,
          CollectionErrors.NotExists,
          "The Collection with id '" + collectionId + "' does not exist");
    }
  }

  @DELETE
  @Path("{collection}/features/{feature}")
  @Timed
  public void resetFeature(
      @PathParam("collection") String collectionId,
      @PathParam("feature") String featureId,
      @QueryParam("callback") @DefaultValue("true") Boolean doCallback,
      @HeaderParam("If-Match") @DefaultValue("\"-1\"") final IfMatchHeader ifMatch
  ) throws RESTError {
    // Removing the stored entry makes later reads fall back to the spec defaults through
    // resolveFeature. This reads and writes CollectionStore directly rather than going through
    // CollectionManager.
    ItemAndVersion<Collection> collection = collectionStore.getItem(collectionId);
    if (collection.isPresent()) {
      collection.get().features.remove(featureId);
      collectionStore.putItem(collectionId, collection.get(), ifMatch.toInt());
    } else {
      throw new RESTError(Response.Status.NOT_FOUND,
          CollectionErrors.NotExists,
          "The Collection with id '" + collectionId + "' does not exist");
    }
  }

  @GET
  @Path("{collection}/stats")
  public CollectionMetrics getCollectionMetrics(
      @PathParam("collection") String collectionId
  ) throws RESTError {
    try {
      ItemAndVersion<Collection> collection = collectionStore.getItem(collectionId);
      if (!collection.isPresent()) {
        throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists,
            "The Collection with id '" + collectionId + "' does not exist");
      }

      SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionId);
      CollectionMetricHelper.RequestsAndTime rt =
          collectionMetrics.getAggregatedSearchStats(collection.get());

      // The average is the total time divided by the request count, rounded, or -1 when there were
      // no requests. For example, 250 ms over 10 requests gives 25.
      long avgTimePerRequestMs;
      if (rt.requests > 0) {
        avgTimePerRequestMs = Math.round(rt.totalTime / rt.requests);
      } else {
        avgTimePerRequestMs = -1;
      }
      DocumentAssignmentStrategy das = searchClusterComponent.getDocumentAssignmentStrategy(collectionId);

      List<String> partitions = das.getPartitions(true);
      long count = 0;
      long size = 0;
      long lastModifiedDate = 0;

      for (String solrCollectionName : partitions) {
        try {
          // If counting fails, the partition is counted again only when Solr reports that it
          // exists. Otherwise it adds nothing. A second failure escapes to the outer handlers as a
          // 500.
          count += collectionMetrics.getNumberOfDocuments(solrClient, solrCollectionName);
        } catch (SolrAPIException solrApiExc) {
          // it is possible the solrCollectionName doesn't exist yet, so avoid barfing on that and move on
          if (solrClient.collectionExists(solrCollectionName))
            count += collectionMetrics.getNumberOfDocuments(solrClient, solrCollectionName);
        }

        List<CoreApiEndpointAndCoreName> instances = new ArrayList<>();

        // Under SolrCloud, each active replica gets its own CoreAdminAPI at that replica's base
        // URL. Any other client is cast to the standalone client and asked for the core that bears
        // the partition's name.
        if (solrClient instanceof SolrCloudClient) {
          CollectionInfo collectionInfo = ((SolrCloudClient) solrClient).getCollectionInfo(solrCollectionName);
          // this can happen if the collection does not exist
          if (collectionInfo.shards != null) {
            for (ShardInfo shardInfo : collectionInfo.shards.values()) {
              if (shardInfo.replicas != null) {
                for (ReplicaInfo replicaInfo : shardInfo.replicas.values()) {
                  if ("active".equals(replicaInfo.state)) {
                    CoreAdminAPI api = new CoreAdminAPI(solrClient.getJerseyClient(), clientComponent.getMetricRegistry(), replicaInfo.baseUrl);
                    instances.add(new CoreApiEndpointAndCoreName(api, replicaInfo.core));
                  }
                }
              }
            }
          }
        } else {
          CoreAdminAPI api = ((StandaloneSolrClient)solrClient).getCoreAdminAPI();
          instances.add(new CoreApiEndpointAndCoreName(api, solrCollectionName));
        }

        // One failing core is only logged, so the stats come back partial instead of failing.
        // Sizes are summed over every active replica, so two replicas of a 1 GB index add 2 GB.
        for (CoreApiEndpointAndCoreName instance : instances) {
          try {
            CoreAdminAPI.SolrCoreStatus status = instance.endpoint.getCoreStatus(instance.core);
            if (status != null && status.index != null) {
              size += status.index.sizeInBytes;
              if (status.index.lastModified != null) {
                // The newest index modification time wins across all cores. Zero means none was
                // found and becomes a null date in the result.
                lastModifiedDate = Math.max(lastModifiedDate, status.index.lastModified.getTime());
              }
            }
          } catch (Exception e) {
            LOG.warn("Could not get " + instance.core + " SolrCore status", e);
          }
        }
      }

      return new CollectionMetrics(
          collectionId,
          count,
          rt.requests,
          avgTimePerRequestMs,
          size,
          (lastModifiedDate != 0 ? new Date(lastModifiedDate) : null)
      );
    } catch (SolrAPIException e) {
      LOG.error("Error communicating with Solr: ", e);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Error communicating with Solr", e);
    } catch (IOException e) {
      LOG.error("Error while looking up collection information for collection " + collectionId + ": ", e);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Error looking up collection information", e);
    } catch (Exception e) {
      LOG.error("Error while looking up collection information for collection " + collectionId + ": ", e);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Error looking up collection information", e);
    }
  }

  /**
   * Pairs a core admin endpoint with the core name to query there, so cloud replicas and
   * standalone cores go through one loop.
   */
  private static class CoreApiEndpointAndCoreName
  {
    public final CoreAdminAPI endpoint;
    public final String core;

    public CoreApiEndpointAndCoreName(CoreAdminAPI endpoint, String core) {
      this.endpoint = endpoint;
      this.core = core;
    }
  }

  @Produces(MediaType.APPLICATION_JSON)
  @GET
  @Path("{collection}/status")
  public CollectionInfo getCollectionStatus(@PathParam("collection") String collectionId) throws RESTError, Exception {
    ItemAndVersion<Collection> collection = collectionStore.getItem(collectionId);

    if (!collection.isPresent()) {
      throw new RESTError(
          Response.Status.NOT_FOUND,
          CollectionErrors.NotExists,
          "The Collection with id '" + collectionId + "' does not exist");
    }

    // The Solr name comes from the stored collection's solrParams, not from the partition list.
    String solrCollectionName = collection.get().solrParams.name;
    SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionId);
    // Status exists only for SolrCloud clients. Any other client gets a 406.
    if (solrClient instanceof SolrCloudClient) {
      CollectionInfo collectionInfo = ((SolrCloudClient) solrClient).getCollectionInfo(solrCollectionName);
      return collectionInfo;
    } else {
      throw new RESTError(Response.Status.NOT_ACCEPTABLE, Errors.General, "Collection status not available for collection " + collectionId + ".");
    }
  }
}
