/*
 * Declares the orchestrator contract: it receives CRUD events, takes constraint registrations, and
 * can solve a single constraint on demand.
 */
package com.ixsadex.apollo.orchestrator;

import com.ixsadex.apollo.orchestrator.constraints.Constraint;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintRegistry;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;

/**
 * An orchestrator:
 * 1. Is an event listener for CRUD events
 * 2. Registers constraints for objects.
 */
public interface Orchestrator extends ConstraintRegistry, CrudEventListener {

    ConstraintState solveOnce(Constraint constraint);

    /**
     * Immutable pairing of a constraint with the state reached for it, used as the element type of
     * the list that completes a CrudEvent's future.
     */
    class ConstraintAndState {
        private final Constraint constraint;
        private final ConstraintState constraintState;

        public ConstraintAndState(Constraint constraint, ConstraintState constraintState) {
            this.constraint = constraint;
            this.constraintState = constraintState;
        }

        public Constraint getConstraint() {
            return constraint;
        }

        public ConstraintState getConstraintState() {
            return constraintState;
        }
    }

}
