/*
 * Callback contract for job config changes: created and updated receive the full config, while
 * deleted gets only the job resource string. The nested interfaces mark listeners that have a
 * start/stop lifecycle and composites that expose their inner listeners.
 */
package com.ixsadex.apollo.jobs.listeners;

import com.ixsadex.apollo.common.models.jobs.config.JobConfig;

import java.util.List;

public interface JobConfigListener {

    void created(JobConfig config);

    void updated(JobConfig config);

    void deleted(String jobResource);

    /**
     * A component that needs to be started and stopped
     */
    interface LifecycleAware {
        void start();

        void stop();
    }

    interface CompositeListener {

        List<JobConfigListener> getEmbeddedListeners();

    }
}
