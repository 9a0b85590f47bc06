/*
 * Checks a link constraint through the link manager and adds the link when the check finds it
 * missing; trySolve always checks first, so a present link or a failed check is returned
 * unchanged.
 */
package com.ixsadex.apollo.orchestrator.solvers;

import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;
import com.ixsadex.apollo.orchestrator.constraints.EnsureLinkConstraint;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the required link when it is missing.
 */
public class EnsureLinkConstraintSolver implements Solver<EnsureLinkConstraint> {
  private static final Logger LOG = LoggerFactory.getLogger(EnsureLinkConstraintSolver.class);

  private final LinkManager linkManager;

  @Inject
  public EnsureLinkConstraintSolver(LinkManager linkManager) {
    this.linkManager = linkManager;
  }

  @Override
  public Class<EnsureLinkConstraint> getConstraintType() {
    return EnsureLinkConstraint.class;
  }

  @Override
  public ConstraintState getState(EnsureLinkConstraint constraint) {
    // Any exception from the check becomes ERROR, which isRetryable treats as worth retrying,
    // rather than propagating.
    try {
      return linkManager.hasLink(constraint.getLink()) ? ConstraintState.SATISFIED : ConstraintState.UNSATISFIED;
    } catch (Exception e) {
      LOG.warn("Could not check link of constraint " + constraint, e);
      return ConstraintState.ERROR;
    }
  }

  @Override
  public ConstraintState trySolve(EnsureLinkConstraint constraint) {
    ConstraintState state = getState(constraint);
    // Only UNSATISFIED goes on: SATISFIED means nothing to do, and ERROR means the check itself
    // failed.
    if (state != ConstraintState.UNSATISFIED) {
      return state;
    }
    try {
      linkManager.addLinkIfNotExists(constraint.getLink());
      // Success is reported without checking the link again.
      return ConstraintState.SATISFIED;
    } catch (Exception e) {
      LOG.warn("Could not create link of constraint " + constraint, e);
      return ConstraintState.ERROR;
    }
  }
}
