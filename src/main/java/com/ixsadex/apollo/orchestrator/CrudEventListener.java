package com.ixsadex.apollo.orchestrator;

/**
 * Receives CRUD events for processing.
 */
public interface CrudEventListener {

    /**
     * @param crudEvent The event that will be processed
     */
    void handleEvent(CrudEvent crudEvent);
}
