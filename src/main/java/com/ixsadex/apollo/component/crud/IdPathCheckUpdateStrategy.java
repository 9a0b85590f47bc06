/*
 * Pre-update guard that compares the id carried by the payload with the id taken from the request
 * path, and fails the update with a 400 error when they differ.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.store.ItemReadStore;

import javax.ws.rs.core.Response;

/**
 * Pre-update step that rejects a payload whose id differs from the id in the request path.
 */
public class IdPathCheckUpdateStrategy<E extends Entity> implements UpdateFunction.PreUpdate<E> {
  private final String idFromPath;

  public IdPathCheckUpdateStrategy(String idFromPath) {
    this.idFromPath = idFromPath;
  }

  @Override
  public ItemReadStore.ItemAndVersion<E> apply(ItemReadStore.ItemAndVersion<E> entityAndVersion) throws ComponentError {
    // An absent item or a payload without an id passes: with path id "a", payload id "b" throws,
    // payload id "a" passes, and payload id null passes too.
    if (entityAndVersion.isPresent() && entityAndVersion.get().getId() != null
        && !entityAndVersion.get().getId().equals(idFromPath)) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.WebApplication, "Cannot change the ID of an entity");
    }
    return entityAndVersion;
  }
}
