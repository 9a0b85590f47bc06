/*
 * Base fetcher lifecycle: init stores the job, start and stop set the running flag that isRunning
 * reports, and abort just calls stop. The checkpoint passed to start is not used here.
 */
package com.ixsadex.connectors.fetcher;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.job.ConnectorJob;

public class Fetcher {
    // field name for fetching time
    public static final String DOCUMENT_FETCHING_TIME = "_lw_document_fetching_time_l";

    protected ConnectorJob job;
    /**
     * Volatile, so a thread polling isRunning sees a stop made from another thread.
     */
    protected volatile boolean running = false;

    public Fetcher() {
    }

    public void init(ConnectorJob job) throws ConnectorException {
        this.job = job;
    }

    public void start(Checkpoint lastCheckpoint) throws ConnectorException {
        this.running = true;
    }

    public void stop() throws ConnectorException {
        this.running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void abort() throws ConnectorException {
        stop();
    }

    /**
     * Stores the time unchanged under the fetching-time field name, so the caller chooses its
     * units.
     */
    public static void addFetchTimeField(PipelineDocument doc, long time) {
        doc.addField(DOCUMENT_FETCHING_TIME, time);
    }
}
