package com.ixsadex.apollo.orchestrator.constraints;

/**
 * Where event listeners put the constraints that an event calls for.
 */
public interface ConstraintRegistry {

  /** Adds a constraint to the main group, solved in order on the calling thread. */
  void register(Constraint constraint);

  /** Adds a constraint to a named group; groups are solved in parallel after the main group. */
  void register(Constraint constraint, String asynchGroup);

  /** Drops a constraint by id. */
  void unregister(String constraintId);
}
