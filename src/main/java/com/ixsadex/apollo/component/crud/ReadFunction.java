package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.store.ItemReadStore;

/**
 * Reads one entity; absent when it does not exist.
 */
@FunctionalInterface
public interface ReadFunction<E> {

  ItemReadStore.ItemAndVersion<E> apply(FusionResource resourceToRead) throws ComponentError;
}
