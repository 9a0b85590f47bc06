/*
 * Read step that turns an entity outside the requested contexts into an absent result, delegating
 * the context check to an InContextListStrategy built from the query parameters and the link
 * manager.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.function.Supplier;

import javax.ws.rs.core.MultivaluedMap;

/**
 * With "context" query parameters, an entity outside those contexts reads as absent.
 */
public class InContextReadStrategy<E extends Entity> implements UpdateFunction.PostUpdate<E> {
  private final InContextListStrategy<E> inContext;

  public InContextReadStrategy(Supplier<MultivaluedMap<String, String>> queryParamSupplier, LinkManager linkManager) {
    this.inContext = new InContextListStrategy<>(queryParamSupplier, linkManager);
  }

  @Override
  public ItemReadStore.ItemAndVersion<E> apply(ItemReadStore.ItemAndVersion<E> entityAndVersion) {
    // Only a present entity is checked; an absent result is returned as it is, so an
    // out-of-context entity and a missing one look the same to the caller.
    if (entityAndVersion.isPresent() && !inContext.test(entityAndVersion.get())) {
      return ItemReadStore.ItemAndVersion.absent();
    }
    return entityAndVersion;
  }
}
