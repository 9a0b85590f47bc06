package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.names.FusionResource;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Lists entities. Built by {@link ListBuilder} from the listing itself, per-entity tests and
 * whole-list filters.
 */
@FunctionalInterface
public interface ListFunction<E> {

  Stream<E> apply() throws ComponentError;

  /**
   * Keeps an entity when the test passes.
   */
  @FunctionalInterface
  interface PostList<E> {
    boolean test(E entity);
  }

  /**
   * Filters a whole list at once (e.g. against a link graph).
   */
  interface ListFilter<E> {
    List<E> filterList(List<E> list);

    /**
     * The ids of the resources that pass the filter.
     */
    Set<String> filterList(Set<FusionResource> resources);
  }
}
