/*
 * Stores query profiles through the inherited create, update and upsert paths, adding an access
 * check before each write and a link refresh after each write that returns an item. Each override
 * first calls checkAuthorizedToUseConfiguredQueryPipeline, which throws FORBIDDEN before the store
 * is touched. It then delegates to the superclass and, only when the returned item is present,
 * calls updateLinks. updateLinks hands LinkManager two RelatesTo links for the profile, one to its
 * collection and one to its query pipeline, using the same LinkManager that the superclass
 * receives.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryProfileCRUDClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.QueryProfile;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * CRUD resource for query profiles.
 */
@ServiceName("query-profiles-crud")
@Path("/query-profiles")
public class QueryProfileCRUDResource extends DefaultCrudResource<QueryProfile> implements QueryProfileCRUDClientResource {

  /**
   * Held here as well as in the superclass so that updateLinks can reach it; the constructor
   * passes the same instance to both.
   */
  private final LinkManager linkManager;

  /**
   * Injected by JAX-RS from the request context; it carries the caller's permissions that the
   * pipeline check asks about.
   */
  @Context
  private AuthorizationContext authzContext;

  @Inject
  public QueryProfileCRUDResource(ItemReadWriteStore<QueryProfile> itemStoreProvider,
                                  ServiceInstanceFactory serviceFactory,
                                  LinkManager linkManager)
  {
    super(QueryProfile.class, itemStoreProvider, serviceFactory, linkManager);
    this.linkManager = linkManager;
  }

  @Override
  protected ItemReadStore.ItemAndVersion<QueryProfile> doCreateEntity(QueryProfile entity) throws RESTError {
    // The check runs before the superclass write, so a caller who is refused leaves the store
    // unchanged.
    checkAuthorizedToUseConfiguredQueryPipeline(entity);
    ItemReadStore.ItemAndVersion<QueryProfile> created = super.doCreateEntity(entity);
    // Links are rebuilt only when the store returned an item; when the result is absent, the links
    // are not touched.
    if (created.isPresent())
      updateLinks(created.get());
    return created;
  }

  @Override
  protected ItemReadStore.ItemAndVersion<QueryProfile> doUpdateEntity(String idFromUrl, QueryProfile entity, int version) throws RESTError {
    checkAuthorizedToUseConfiguredQueryPipeline(entity);
    ItemReadStore.ItemAndVersion<QueryProfile> updated = super.doUpdateEntity(idFromUrl, entity, version);
    if (updated.isPresent())
      updateLinks(updated.get());
    return updated;
  }

  @Override
  protected ItemReadStore.ItemAndVersion<QueryProfile> doCreateOrUpdateEntity(QueryProfile entity) throws RESTError {
    checkAuthorizedToUseConfiguredQueryPipeline(entity);
    ItemReadStore.ItemAndVersion<QueryProfile> upserted = super.doCreateOrUpdateEntity(entity);
    if (upserted.isPresent())
      updateLinks(upserted.get());
    return upserted;
  }

  /**
   * Builds the full list for replaceLinks, keyed on the profile resource, so every write sends
   * both the collection link and the pipeline link, not only the one whose id changed.
   */
  protected void updateLinks(QueryProfile queryProfile) {
    FusionResource collectionResource = FusionResource.collection(queryProfile.getCollectionId());
    FusionResource queryProfileResource = FusionResource.queryProfile(queryProfile.getId());

    List<Link> links = new ArrayList<>();
    links.add(Link.create(queryProfileResource, collectionResource, LinkType.RelatesTo));

    FusionResource queryPipelineResource = FusionResource.queryPipeline(queryProfile.getPipelineId());
    links.add(Link.create(queryProfileResource, queryPipelineResource, LinkType.RelatesTo));

    linkManager.replaceLinks(queryProfileResource, links);
  }

  /**
   * Verifies the logged in user is able to use the supplied query pipeline.
   *
   * @throws RESTError if this user does not have access.
   */
  protected final void checkAuthorizedToUseConfiguredQueryPipeline(QueryProfile entity) throws RESTError {
    // Asks whether the caller may invoke "query" on the query pipeline resource with pipeline id,
    // collection id and handler, the same three values that a query through this profile would
    // use.
    if (!authzContext.isAuthorized(QueryPipelineClientResource.class, "query",
        new Object[]{entity.getPipelineId(), entity.getCollectionId(), entity.getHandler()}))
    {
      throw new RESTError(Response.Status.FORBIDDEN, Errors.General, "Read access to Query Pipeline '"+
          entity.getPipelineId()+"' and/or Collection '"+entity.getCollectionId()+"' is not authorized!");
    }
  }
}
