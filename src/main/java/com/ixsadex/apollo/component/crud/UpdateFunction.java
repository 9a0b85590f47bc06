package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.store.ItemReadStore;

/**
 * Writes an entity (create or update) and returns it with its new version. Built by
 * {@link UpdateBuilder} from the write itself and the steps around it.
 */
@FunctionalInterface
public interface UpdateFunction<E> {

  ItemReadStore.ItemAndVersion<E> apply(ItemReadStore.ItemAndVersion<E> entityAndVersion) throws ComponentError;

  /**
   * A step before the write: checks or changes the entity; throwing stops the update.
   */
  @FunctionalInterface
  interface PreUpdate<E> {
    ItemReadStore.ItemAndVersion<E> apply(ItemReadStore.ItemAndVersion<E> entityAndVersion) throws ComponentError;
  }

  /**
   * A step after the write (links, headers, events); it gets the written entity and version.
   */
  @FunctionalInterface
  interface PostUpdate<E> {
    ItemReadStore.ItemAndVersion<E> apply(ItemReadStore.ItemAndVersion<E> entityAndVersion) throws ComponentError;
  }
}
