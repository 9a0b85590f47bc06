package com.ixsadex.apollo.orchestrator.listeners;

import com.ixsadex.apollo.orchestrator.CrudEvent;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintRegistry;

/**
 * Turns CRUD events on resources into the constraints they imply (e.g. a new app needs its
 * collections), registered with the given registry.
 */
public interface ConstraintRegisteringEventListener {
  void handleEvent(CrudEvent crudEvent, ConstraintRegistry constraintRegistry);
}
