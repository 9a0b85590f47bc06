package com.ixsadex.apollo.component.crud;

import java.util.ArrayList;
import java.util.List;

/**
 * Assembles a {@link DeleteFunction}: the pre-delete steps, the deletion, then the post-delete steps
 * in order. A pre-delete step that reports false stops the deletion; the post-delete steps run only
 * when the deletion succeeded; the result is false if any step reports false.
 */
public class DeleteBuilder {

  private final DeleteFunction function;
  private final List<DeleteFunction.PreDelete> preSteps = new ArrayList<>();
  private final List<DeleteFunction.PostDelete> steps = new ArrayList<>();

  private DeleteBuilder(DeleteFunction function) {
    this.function = function;
  }

  public static DeleteBuilder newBuilder(DeleteFunction function) {
    return new DeleteBuilder(function);
  }

  public DeleteBuilder addLast(DeleteFunction.PreDelete step) {
    preSteps.add(step);
    return this;
  }

  public DeleteBuilder addLast(DeleteFunction.PostDelete step) {
    steps.add(step);
    return this;
  }

  public DeleteFunction build() {
    final List<DeleteFunction.PreDelete> pre = new ArrayList<>(preSteps);
    final List<DeleteFunction.PostDelete> post = new ArrayList<>(steps);
    return (resource, version) -> {
      for (DeleteFunction.PreDelete step : pre) {
        if (!step.apply(resource, version)) {
          return false;
        }
      }
      if (!function.apply(resource, version)) {
        return false;
      }
      boolean result = true;
      for (DeleteFunction.PostDelete step : post) {
        result &= step.apply(resource, version);
      }
      return result;
    };
  }
}
