/*
 * Handles a JSON POST notification that a feature flag changed for a collection, and turns that
 * collection's Solr schema API on or off to match. It first looks the collection up in the
 * collection component. It then asks the search cluster component for the collection's Solr
 * client, and only SolrCloud clients are accepted. The toggle goes through the client's config API
 * using the collection's Solr-side name. A failure to read the collection or to apply the change
 * becomes a 500, a non-cloud client becomes a 400, and an unknown collection is logged and
 * otherwise ignored.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.ManagedSchemaClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/dynamicSchema")
@ServiceName("dynamicSchema")
public class ManagedSchemaResource extends AbstractResource implements ManagedSchemaClientResource {

  private static final Logger LOG = LoggerFactory.getLogger(ManagedSchemaResource.class);

  private final SearchClusterComponent searchClusterComponent;
  /**
   * Queried by collection id to decide whether the changed feature still applies to a known
   * collection.
   */
  private final CollectionComponent     cache;

  @Inject
  public ManagedSchemaResource(CollectionComponent cache, SearchClusterComponent searchClusterComponent, ServiceInstanceFactory serviceInstanceFactory) throws Exception {
    super(serviceInstanceFactory);
    this.searchClusterComponent = searchClusterComponent;
    this.cache                  = cache;
  }

  /**
   * Returns void, so success yields an empty response; every failure path throws RESTError, which
   * carries the HTTP status back to the caller.
   */
  @POST
  @Path("_changed")
  @Consumes(MediaType.APPLICATION_JSON)
  @Timed
  public void changeCallback(Feature feature) throws RESTError {

    LOG.info("DynamicSchemaApi feature was changed: " + feature.enabled);

    // check if collection still exists
    Optional<Collection> collection;
    try {
      // Any exception from the lookup is wrapped as a 500, which keeps a read failure distinct
      // from an absent collection; an absent collection is not treated as an error.
      collection = cache.getCollection(feature.collectionId);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Unable to read collection " + feature.collectionId, e);
    }

    // When the collection is absent, the callback completes normally without contacting Solr.
    if (collection.isPresent()) {
      // determine if collection is SolrCloud, reject the request otherwise
      SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(feature.collectionId);

      // This check runs before any change is attempted, so a non-cloud collection is rejected with
      // 400 and left untouched; a null client also fails instanceof and takes this path.
      if (!(solrClient instanceof SolrCloudClient)) {
        String error = "This feature is not supported with collections deployed in non SolrCloud clustering mode";
        throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.UnsupportedOperationInNonCloudMode, error);
      }

      SolrCloudClient solrCloudClient = (SolrCloudClient)solrClient;
      // now either enable or disable feature
      try {
        if (feature.enabled) {
          // The Solr name from solrParams is passed here, not the feature.collectionId that was
          // used for the lookup.
          solrCloudClient.getSolrConfigAPI().enableSchemaApi(collection.get().solrParams.name);
        } else {
          solrCloudClient.getSolrConfigAPI().disableSchemaApi(collection.get().solrParams.name);
        }
      } catch (Exception e) {
        // For example, with feature.enabled false the message reads "Unable to disable dynamic
        // schema API feature"; the same text is logged and carried in the 500.
        String error = "Unable to "+(feature.enabled ? "enable" : "disable")+" dynamic schema API feature";
        LOG.error(error, e);
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, error, e);
      }

    } else {
      // collection is unknown
      LOG.warn("We don't know about collection {}, nothing to do", feature.collectionId);
    }
  }

}
