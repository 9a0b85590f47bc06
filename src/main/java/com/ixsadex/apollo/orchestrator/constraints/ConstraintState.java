package com.ixsadex.apollo.orchestrator.constraints;

/**
 * Where a constraint stands: met, not met yet, impossible to meet, or failed while checking.
 */
public enum ConstraintState {
  SATISFIED, UNSATISFIED, UNSATISFIABLE, ERROR;

  /** True when trying again later may change the state. */
  public boolean isRetryable() {
    return this == UNSATISFIED || this == ERROR;
  }
}
