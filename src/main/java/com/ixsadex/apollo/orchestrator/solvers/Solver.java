package com.ixsadex.apollo.orchestrator.solvers;

import com.ixsadex.apollo.orchestrator.constraints.Constraint;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;

/**
 * Checks and establishes one kind of constraint.
 */
public interface Solver<T extends Constraint> {

  /** The constraint class this solver handles. */
  Class<T> getConstraintType();

  /** The current state, without changing anything. */
  ConstraintState getState(T constraint);

  /** Makes the constraint hold when it does not yet, and returns the resulting state. */
  ConstraintState trySolve(T constraint);
}
