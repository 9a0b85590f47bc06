/*
 * Post-update step that adds an InContextOf link from the written entity to each resource named by
 * a "context" query parameter, creating a link only when one does not already exist. The query
 * parameters are read from the UriInfo supplier when the step runs, not when it is built.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.ws.rs.core.UriInfo;

/**
 * Links the written entity into each context named by a "context" query parameter (e.g.
 * "app:shop"), so it shows up in that app.
 */
public class ContextLinkUpdateStrategy<E extends Entity> implements UpdateFunction.PostUpdate<E> {
  public static final String CONTEXT_PARAM = "context";

  private final Supplier<UriInfo> uriInfoSupplier;
  private final LinkManager linkManager;

  public ContextLinkUpdateStrategy(Supplier<UriInfo> uriInfoSupplier, LinkManager linkManager) {
    this.uriInfoSupplier = uriInfoSupplier;
    this.linkManager = linkManager;
  }

  @Override
  public ItemReadStore.ItemAndVersion<E> apply(ItemReadStore.ItemAndVersion<E> entityAndVersion) {
    // An absent result has no entity to link, so it is passed on untouched.
    if (!entityAndVersion.isPresent()) {
      return entityAndVersion;
    }
    UriInfo uriInfo = uriInfoSupplier.get();
    // With no UriInfo or no context parameter the list is empty and no link is added; a repeated
    // parameter such as context=app:a&context=app:b gives two links.
    List<String> contexts = uriInfo == null ? Collections.emptyList()
        : uriInfo.getQueryParameters().getOrDefault(CONTEXT_PARAM, Collections.emptyList());
    FusionResource entity = FusionResource.of(entityAndVersion.get());
    for (String context : contexts) {
      linkManager.addLinkIfNotExists(entity, FusionResource.fromString(context), LinkType.InContextOf);
    }
    // The item and version it received are returned unchanged, so later steps see the written
    // entity as it was.
    return entityAndVersion;
  }
}
