/*
 * Composes a listing with per-entity tests and whole-list filters into one ListFunction. The build
 * step copies both lists, so later additions to the builder do not change functions already built.
 */
package com.ixsadex.apollo.component.crud;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Assembles a {@link ListFunction}: the listing, each entity tested by the per-entity steps in
 * order, then the list passed through the list filters in order.
 */
public class ListBuilder<E> {

  private final ListFunction<E> function;
  /**
   * Tests accept any supertype of E, so one test, such as an authorization check, can serve many
   * entity types.
   */
  private final List<ListFunction.PostList<? super E>> tests = new ArrayList<>();
  private final List<ListFunction.ListFilter<E>> filters = new ArrayList<>();

  private ListBuilder(ListFunction<E> function) {
    this.function = function;
  }

  public static <E> ListBuilder<E> newBuilder(ListFunction<E> function) {
    return new ListBuilder<>(function);
  }

  public ListBuilder<E> addLast(ListFunction.PostList<? super E> test) {
    tests.add(test);
    return this;
  }

  @SuppressWarnings("unchecked")
  public ListBuilder<E> addListFilter(ListFunction.ListFilter<? super E> filter) {
    // The unchecked cast stores a filter written for a supertype as a filter of E; it is then
    // called with List<E>.
    filters.add((ListFunction.ListFilter<E>) filter);
    return this;
  }

  public ListFunction<E> build() {
    final List<ListFunction.PostList<? super E>> postList = new ArrayList<>(tests);
    final List<ListFunction.ListFilter<E>> listFilters = new ArrayList<>(filters);
    return () -> {
      // An entity is kept only when every test passes; allMatch stops at the first failure and
      // keeps every entity when there are no tests. The result is collected into a list because
      // the filters work on whole lists.
      List<E> list = function.apply()
          .filter(e -> postList.stream().allMatch(test -> test.test(e)))
          .collect(Collectors.toList());
      // Each filter gets the output of the previous one, so filters run in the order addListFilter
      // was called.
      for (ListFunction.ListFilter<E> filter : listFilters) {
        list = filter.filterList(list);
      }
      return list.stream();
    };
  }
}
