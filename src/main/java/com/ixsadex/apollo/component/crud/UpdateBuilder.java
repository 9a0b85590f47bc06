/*
 * Composes a write with the steps before and after it into one UpdateFunction. addFirst and
 * addLast decide the order within each phase, and the build step copies both lists so later calls
 * to the builder leave already built functions unchanged.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.store.ItemReadStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Assembles an {@link UpdateFunction}: the pre-update steps in order, the write, then the
 * post-update steps in order. Each step gets the result of the previous one.
 */
public class UpdateBuilder<E> {

  private final UpdateFunction<E> function;
  private final List<UpdateFunction.PreUpdate<? super E>> preUpdates = new ArrayList<>();
  private final List<UpdateFunction.PostUpdate<? super E>> postUpdates = new ArrayList<>();

  private UpdateBuilder(UpdateFunction<E> function) {
    this.function = function;
  }

  public static <E> UpdateBuilder<E> newBuilder(UpdateFunction<E> function) {
    return new UpdateBuilder<>(function);
  }

  /** Runs the step before all pre-update steps added so far. */
  public UpdateBuilder<E> addFirst(UpdateFunction.PreUpdate<? super E> preUpdate) {
    preUpdates.add(0, preUpdate);
    return this;
  }

  public UpdateBuilder<E> addLast(UpdateFunction.PreUpdate<? super E> preUpdate) {
    preUpdates.add(preUpdate);
    return this;
  }

  /**
   * Puts the post-update step ahead of those already added; for example addLast(A), addLast(B),
   * addFirst(C) runs C, A, B.
   */
  public UpdateBuilder<E> addFirst(UpdateFunction.PostUpdate<? super E> postUpdate) {
    postUpdates.add(0, postUpdate);
    return this;
  }

  public UpdateBuilder<E> addLast(UpdateFunction.PostUpdate<? super E> postUpdate) {
    postUpdates.add(postUpdate);
    return this;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public UpdateFunction<E> build() {
    final List<UpdateFunction.PreUpdate<? super E>> pre = new ArrayList<>(preUpdates);
    final List<UpdateFunction.PostUpdate<? super E>> post = new ArrayList<>(postUpdates);
    return entityAndVersion -> {
      ItemReadStore.ItemAndVersion<E> current = entityAndVersion;
      // Raw types let steps declared for a supertype of E be applied to ItemAndVersion<E>.
      for (UpdateFunction.PreUpdate step : pre) {
        current = step.apply(current);
      }
      // The write receives the last pre-update step's result, not the original argument, so a
      // pre-step may replace the entity. An exception from any step propagates and skips
      // everything after it, including the write.
      current = function.apply(current);
      // Post-update steps see the written item and its new version as returned by the write.
      for (UpdateFunction.PostUpdate step : post) {
        current = step.apply(current);
      }
      return current;
    };
  }
}
