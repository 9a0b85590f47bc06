package com.ixsadex.apollo.aggregation;

import java.io.Serializable;

/**
 * One aggregate function, run in the phases of an aggregation job: map (each event, for mapper
 * functions), merge (an event into a group's accumulator), combine (two accumulators of a group)
 * and finishCombine (turn an accumulator into its output fields).
 */
public abstract class AggregationFunction implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Transforms one event; a null result drops the event. */
  public abstract Aggregatable map(Aggregatable event);

  /** Merges an event into an accumulator; returns the accumulator (or the event for mappers). */
  public abstract Aggregatable merge(Aggregatable accumulator, Aggregatable event);

  /** Merges the second accumulator into the first and returns it. */
  public abstract Aggregatable combine(Aggregatable accumulator1, Aggregatable accumulator2);

  /** Computes the final values of an accumulator. */
  public abstract Aggregatable finishCombine(Aggregatable result);

  /** True when the function works on single events in the map phase. */
  public abstract boolean isMapper();

  /** True when accumulators can be combined in any order, so partial aggregation is allowed. */
  public abstract boolean isAssociative();
}
