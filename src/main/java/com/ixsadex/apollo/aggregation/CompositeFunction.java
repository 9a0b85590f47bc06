/*
 * Chains a list of aggregation functions into one, passing the running value through them in list
 * order. map applies only the mapper members; merge, combine and finishCombine apply only the
 * others. An empty list, or one of mappers only, counts as a mapper and as associative.
 */
package com.ixsadex.apollo.aggregation;

import java.util.ArrayList;
import java.util.List;

/**
 * All functions of an aggregation type, applied in their order. Mapper functions run in map and
 * are skipped in the other phases.
 */
public class CompositeFunction extends AggregationFunction {
  private static final long serialVersionUID = 1L;

  private final List<AggregationFunction> functions;
  private final AggregationType aggregationType;

  public CompositeFunction(List<AggregationFunction> functions, AggregationType aggregationType) {
    // Copied, so changing the caller's list afterwards does not change the chain.
    this.functions = new ArrayList<>(functions);
    this.aggregationType = aggregationType;
  }

  public List<AggregationFunction> getFunctions() {
    return functions;
  }

  public AggregationType getAggregationType() {
    return aggregationType;
  }

  @Override
  public Aggregatable map(Aggregatable event) {
    for (AggregationFunction f : functions) {
      // Checked before each function: once a mapper returns null the event is dropped and the
      // remaining mappers are not called.
      if (event == null) {
        return null;
      }
      if (f.isMapper()) {
        event = f.map(event);
      }
    }
    return event;
  }

  @Override
  public Aggregatable merge(Aggregatable accumulator, Aggregatable event) {
    for (AggregationFunction f : functions) {
      if (!f.isMapper()) {
        // Each non-mapper gets the accumulator returned by the previous one but always the same
        // original event.
        accumulator = f.merge(accumulator, event);
      }
    }
    return accumulator;
  }

  @Override
  public Aggregatable combine(Aggregatable accumulator1, Aggregatable accumulator2) {
    for (AggregationFunction f : functions) {
      if (!f.isMapper()) {
        // The second accumulator is passed unchanged to every member; only the first is threaded
        // through.
        accumulator1 = f.combine(accumulator1, accumulator2);
      }
    }
    return accumulator1;
  }

  @Override
  public Aggregatable finishCombine(Aggregatable result) {
    for (AggregationFunction f : functions) {
      if (result == null) {
        return null;
      }
      if (!f.isMapper()) {
        result = f.finishCombine(result);
      }
    }
    return result;
  }

  @Override
  public boolean isMapper() {
    for (AggregationFunction f : functions) {
      if (!f.isMapper()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isAssociative() {
    for (AggregationFunction f : functions) {
      // Mappers are ignored because they never take part in merge or combine.
      if (!f.isMapper() && !f.isAssociative()) {
        return false;
      }
    }
    return true;
  }
}
