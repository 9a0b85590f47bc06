/*
 * Exposes CRUD over stored index profiles on top of DefaultCrudResource and adds two steps to
 * every create, update and upsert. Before the store is touched, the caller must be authorized to
 * run "index" on the profile's pipeline and collection, or the request fails with 403. After a
 * write that yields a stored profile, the link graph is rewritten so the profile relates to
 * exactly its current collection and index pipeline. The parent class does the actual persistence
 * and versioning.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexProfileCRUDClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.IndexProfile;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource for managing persistent IndexProfiles through CRUD operations
 */
@ServiceName("index-profiles-crud")
@Path("/index-profiles")
public class IndexProfileCRUDResource extends DefaultCrudResource<IndexProfile> implements IndexProfileCRUDClientResource {
  final private static Logger log = LoggerFactory.getLogger(IndexProfileCRUDResource.class);

  /**
   * Same LinkManager that is handed to the parent constructor, kept here so updateLinks can
   * replace this profile's links.
   */
  final private LinkManager linkManager;

  /**
   * Injected per request by JAX-RS and read by the authorization check before any write.
   */
  @Context
  private AuthorizationContext authzContext;

  @Inject
  public IndexProfileCRUDResource(final ItemReadWriteStore<IndexProfile> itemStoreProvider,
      final ServiceInstanceFactory serviceFactory, LinkManager linkManager) {
    super(IndexProfile.class, itemStoreProvider, serviceFactory, linkManager);
    this.linkManager = linkManager;
  }

  /**
   * Authorization runs first so a forbidden profile is never stored; links are written only when
   * the parent returns a stored item.
   */
  @Override
  protected ItemReadStore.ItemAndVersion<IndexProfile> doCreateEntity(final IndexProfile entity) throws RESTError {
    checkAuthorizedToUseConfiguredIndexPipeline(entity);
    final ItemReadStore.ItemAndVersion<IndexProfile> created = super.doCreateEntity(entity);

    if (created.isPresent()) {
      updateLinks(created.get());
    }

    return created;
  }

  /**
   * Same order as create: check the incoming entity's pipeline and collection, delegate the
   * versioned update, then refresh links from the stored result.
   */
  @Override
  protected ItemReadStore.ItemAndVersion<IndexProfile> doUpdateEntity(final String idFromUrl, final IndexProfile entity, final int version)
      throws RESTError {
    checkAuthorizedToUseConfiguredIndexPipeline(entity);
    final ItemReadStore.ItemAndVersion<IndexProfile> updated = super.doUpdateEntity(idFromUrl, entity, version);

    if (updated.isPresent()) {
      updateLinks(updated.get());
    }

    return updated;
  }

  /**
   * Upsert path with the same check-then-write-then-link sequence, so all three write routes keep
   * links in step with the store.
   */
  @Override
  protected ItemReadStore.ItemAndVersion<IndexProfile> doCreateOrUpdateEntity(IndexProfile entity) throws RESTError {
    checkAuthorizedToUseConfiguredIndexPipeline(entity);
    final ItemReadStore.ItemAndVersion<IndexProfile> upserted = super.doCreateOrUpdateEntity(entity);

    if (upserted.isPresent()) {
      updateLinks(upserted.get());
    }

    return upserted;
  }

  /**
   * Builds two RelatesTo links from the profile to its collection and to its pipeline, and
   * replaces whatever links the profile had, so a changed pipeline or collection drops the old
   * link rather than adding a third.
   */
  protected void updateLinks(final IndexProfile indexProfile) {
    final FusionResource indexProfileResource = FusionResource.indexProfile(indexProfile.getId());
    final List<Link> links = new ArrayList<>();
    links.add(Link.create(indexProfileResource, FusionResource.collection(indexProfile.getCollectionId()), LinkType.RelatesTo));
    links.add(Link.create(indexProfileResource, FusionResource.indexPipeline(indexProfile.getPipelineId()), LinkType.RelatesTo));
    linkManager.replaceLinks(indexProfileResource, links);
  }

  /**
   * Asks the authorization context whether "index" on IndexPipelineClientResource is allowed with
   * the arguments pipeline id then collection id; a false answer becomes a FORBIDDEN RESTError
   * naming both ids.
   */
  protected final void checkAuthorizedToUseConfiguredIndexPipeline(final IndexProfile indexProfile) throws RESTError {
    if (!authzContext.isAuthorized(IndexPipelineClientResource.class, "index",
        new Object[] { indexProfile.getPipelineId(), indexProfile.getCollectionId() })) {
      throw new RESTError(Response.Status.FORBIDDEN, Errors.General,
          "Access to Index Pipeline '" + indexProfile.getPipelineId() + "' and/or Collection '" + indexProfile.getCollectionId() + "' is not authorized!");
    }
  }
}
