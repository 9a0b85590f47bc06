/*
 * Runs enabled jobs on their time-based triggers by registering them with a Quartz-backed
 * scheduler whose runnable sends a START request. start() builds the scheduler and registers each
 * enabled stored config that has time triggers, and stop() closes it. created and updated
 * re-register or unregister a job from its current config, and deleted unregisters it. The config
 * callbacks reject a null scheduler, so they need a successful start() first.
 */
package com.ixsadex.apollo.jobs.listeners;

import com.google.common.base.Preconditions;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.jobs.JobAction;
import com.ixsadex.apollo.common.models.jobs.JobActionRequest;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.common.models.jobs.config.JobTriggerConfig;
import com.ixsadex.apollo.common.models.jobs.config.TimeBasedTrigger;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.JobsConfiguration;
import com.ixsadex.apollo.scheduler.TriggerFactory;
import com.ixsadex.apollo.scheduler.api.Scheduler;
import com.ixsadex.apollo.scheduler.api.Trigger;
import com.ixsadex.apollo.scheduler.quartz.QuartzScheduler;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulingListener implements JobConfigListener, JobConfigListener.LifecycleAware {

    private static final Logger LOG = LoggerFactory.getLogger(SchedulingListener.class);
    private final ClientComponent clientComponent;
    private final TriggerFactory triggerFactory;
    private final ItemReadWriteStore<JobConfig> store;
    private final JobsConfiguration jobConfig;
    /**
     * Null before start() and after a failed start(); stop() closes it but does not clear it.
     */
    private Scheduler scheduler;

    public SchedulingListener(final ClientComponent clientComponent,
                              final ItemReadWriteStore<JobConfig> store,
                              final JobsConfiguration jobsConfiguration) {
        this.clientComponent = clientComponent;
        this.store = store;
        this.jobConfig = jobsConfiguration;
        // Converts TimeBasedTrigger configs into scheduler triggers.
        this.triggerFactory = new TriggerFactory.Default();
    }

    @Override
    public void start() {
        try {
            this.scheduler = new QuartzScheduler(jobConfig);

            // Only configs that reschedule would register get through, so startup never calls
            // unregister.
            store.getItems().stream()
                 .filter(JobConfig::isEnabled)
                 .filter(config -> !getTriggers(config).isEmpty())
                 .forEach(this::reschedule);
        } catch (Scheduler.SchedulerException e) {
            LOG.error("Could not init quartz scheduler", e);
            this.scheduler = null;
        }
    }

    @Override
    public void stop() {
        try {
            // Nothing to close when start() could not build a scheduler.
            if (scheduler != null) {
                scheduler.close();
            }
        } catch (IOException e) {
            LOG.error("Could not shutdown quartz scheduler", e);
        }
    }

    @Override
    public void created(JobConfig config) {
        Preconditions.checkNotNull(scheduler);
        reschedule(config);
    }

    @Override
    public void updated(JobConfig config) {
        Preconditions.checkNotNull(scheduler);
        reschedule(config);
    }

    @Override
    public void deleted(String jobResource) {
        Preconditions.checkNotNull(scheduler);
        try {
            LOG.info("Removing active quartz schedules for {}", jobResource);
            scheduler.unregister(jobResource);
        } catch (Scheduler.SchedulerException e) {
            LOG.error("Could not delete quartz schedules for " + jobResource, e);
        }
    }

    private void reschedule(JobConfig config) {
        // The simple name serves both as the scheduler id and as the job name in the START
        // request.
        String id = config.getJobResource().getSimpleName();
        List<Trigger> triggers = getTriggers(config);
        // A disabled config, or one with no enabled time triggers, is unregistered. So disabling a
        // job or removing its last time trigger stops its schedule.
        if (config.isEnabled() && !triggers.isEmpty()) {
            try {
                LOG.info("Scheduling {} with {}", id, triggers);
                scheduler.register(id, getRunnable(id), triggers);
            } catch (Scheduler.SchedulerException e) {
                LOG.error("Could not schedule job for " + id, e);
            }
        } else {
            try {
                LOG.info("Removing active schedules for {}", id);
                scheduler.unregister(id);
            } catch (Scheduler.SchedulerException e) {
                LOG.error("Could not delete schedules for " + id, e);
            }
        }
    }

    /**
     * Only enabled TimeBasedTrigger entries count; chain triggers are skipped here and are acted
     * on by ChainingListener.
     */
    private List<Trigger> getTriggers(JobConfig jobConfig) {
        return jobConfig.getTriggers()
                        .stream()
                        .filter(config -> config instanceof TimeBasedTrigger)
                        .filter(JobTriggerConfig::isEnabled)
                        .map(config -> (TimeBasedTrigger) config)
                        .map(triggerFactory::trigger)
                        .collect(Collectors.toList());
    }

    /**
     * REST errors are logged, and that firing is not retried here.
     */
    private Runnable getRunnable(String jobResource) {
        return () -> {
            try {
                clientComponent.getResourceClient(JobClientResource.class).get()
                               .controlJob(jobResource,
                                           new JobActionRequest(JobAction.START, "Started by scheduler"));
            } catch (RESTError restError) {
                LOG.error("Could not run schedule for " + jobResource, restError);
            }
        };
    }

    /**
     * Returns null before start() or after a failed start().
     */
    public Scheduler getScheduler() {
        return scheduler;
    }
}
