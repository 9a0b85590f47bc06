/*
 * Pre-update guard that fails the update with a NotFound ComponentError when the entity lies
 * outside the contexts named by the request's query parameters, reusing InContextListStrategy for
 * the check.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.function.Supplier;

import javax.ws.rs.core.MultivaluedMap;

/**
 * With "context" query parameters, only entities within those contexts may be updated.
 */
public class InContextUpdateStrategy<E extends Entity> implements UpdateFunction.PreUpdate<E> {
  private final InContextListStrategy<E> inContext;

  public InContextUpdateStrategy(Supplier<MultivaluedMap<String, String>> queryParamSupplier, LinkManager linkManager) {
    this.inContext = new InContextListStrategy<>(queryParamSupplier, linkManager);
  }

  @Override
  public ItemReadStore.ItemAndVersion<E> apply(ItemReadStore.ItemAndVersion<E> entityAndVersion) throws ComponentError {
    // The check runs before the write, so when it fails the write is never called. An absent item
    // is not checked, and the message quotes the entity's id, e.g. 'x' is not in the requested
    // context.
    if (entityAndVersion.isPresent() && !inContext.test(entityAndVersion.get())) {
      throw new ComponentError(Errors.NotFound, "'" + entityAndVersion.get().getId() + "' is not in the requested context");
    }
    return entityAndVersion;
  }
}
