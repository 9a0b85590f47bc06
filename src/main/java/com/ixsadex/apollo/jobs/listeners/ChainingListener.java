/*
 * Starts jobs when a job they are chained to finishes, and keeps "depends on" links in step with
 * each job's chain triggers. The constructor registers an event-bus listener. For each end-of-job
 * event it scans every enabled stored config for enabled chain triggers that name the finished job
 * and whose type fits the final state, then submits a START request per match to a two-thread
 * pool. The created, updated and deleted callbacks rebuild the job's dependsOn links through the
 * link manager. start and stop do nothing.
 */
package com.ixsadex.apollo.jobs.listeners;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.jobs.JobAction;
import com.ixsadex.apollo.common.models.jobs.JobActionRequest;
import com.ixsadex.apollo.common.models.jobs.config.JobChainTriggerConfig;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.common.models.jobs.config.JobTriggerConfig;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.jobs.JobEvent;
import com.ixsadex.apollo.jobs.JobEventBus;
import com.ixsadex.apollo.jobs.JobEventListener;
import com.ixsadex.apollo.jobs.JobState;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChainingListener implements JobConfigListener, JobConfigListener.LifecycleAware {

    private static final Logger LOG = LoggerFactory.getLogger(ChainingListener.class);
    private final ClientComponent clientComponent;
    private final ItemReadWriteStore<JobConfig> store;
    private final ListeningExecutorService executor;
    private final JobEventListener listener;
    private final LinkManager linkManager;

    public ChainingListener(final ClientComponent clientComponent,
                            final ExecutorComponent executorComponent,
                            final ItemReadWriteStore<JobConfig> store,
                            final LinkManager linkManager) {
        this.store = store;
        this.clientComponent = clientComponent;
        // Two worker threads, so START calls run off the event thread and at most two run at once.
        this.executor = executorComponent.newFixedThreadPool(2, "jobs-chainer");
        this.linkManager = linkManager;
        this.listener = (event) -> {
            LOG.debug("Got event: job {} ended in {} state", event.getResource(), event.getState());
            store.getItems().stream()
                 .filter(JobConfig::isEnabled)
                 .filter(jobConfig -> findMatchingTriggers(jobConfig.getTriggers().stream(), event).anyMatch(config-> true))
                 .forEach(jobConfig -> findMatchingTriggers(jobConfig.getTriggers().stream(), event).forEach(trigger -> {
                     // One START request is sent per matching trigger, so a job with two triggers
                     // matching the same event is asked to start twice.
                     executor.submit(() -> {
                         try {
                             LOG.info("Triggering {} as {} for {}", jobConfig.getJobResource(), trigger.getTriggerType(), event.getResource());
                             clientComponent.getResourceClient(JobClientResource.class).get()
                                            .controlJob(jobConfig.getJobResource().getSimpleName(),
                                                        new JobActionRequest(JobAction.START, "Started by chaining trigger"));
                         } catch (RESTError restError) {
                             LOG.error("Could not run schedule for " + jobConfig.getJobResource(), restError);
                         }
                     });
                 }));
        };
        // Registration happens in the constructor rather than in start(), so events are handled
        // from construction on, independent of start() and stop().
        JobEventBus.register(listener);
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    /**
     * Keeps enabled chain triggers whose otherJob equals the finished job's simple name and whose
     * type fits the state: ON_SUCCESS needs SUCCESS, ON_FAILURE needs FAILED, and
     * ON_SUCCESS_OR_FAILURE accepts whatever state the event carries. Example: job B with
     * ON_FAILURE on "A" fires when A ends FAILED, not when it ends SUCCESS.
     */
    private Stream<JobChainTriggerConfig> findMatchingTriggers(final Stream<JobTriggerConfig> in,
                                                               final JobEvent event) {
        JobState state = event.getState();
        return in.filter(JobTriggerConfig::isEnabled)
                 .filter(trigger -> trigger instanceof JobChainTriggerConfig)
                 .map(trigger -> (JobChainTriggerConfig) trigger)
                 .filter(((Predicate<JobChainTriggerConfig>)
                         trigger -> JobChainTriggerConfig.TriggerType.ON_SUCCESS == trigger.getTriggerType() && state == JobState.SUCCESS)
                                 .or(trigger -> JobChainTriggerConfig.TriggerType.ON_FAILURE == trigger.getTriggerType() && state == JobState.FAILED)
                                 .or(trigger -> JobChainTriggerConfig.TriggerType.ON_SUCCESS_OR_FAILURE == trigger.getTriggerType()))
                 .filter(trigger -> event.getResource().getSimpleName().equals(trigger.getOtherJob()));
    }

    @Override
    public void created(JobConfig config) {
        // Removing first means the job's old dependsOn links do not linger next to those built
        // from the new trigger list.
        removeJobLinks(config.getJobResource());
        createJobLinks(config.getJobResource(), config.getTriggers());
    }

    @Override
    public void updated(JobConfig config) {
        removeJobLinks(config.getJobResource());
        createJobLinks(config.getJobResource(), config.getTriggers());
    }

    @Override
    public void deleted(String jobResource) {
        removeJobLinks(FusionResource.fromString(jobResource));
    }

    private void removeJobLinks(FusionResource job) {
        // Only links whose subject is this job are removed; links in which other jobs depend on it
        // stay.
        linkManager.getLinksInvolving(job)
                   .filter(link -> link.getSubject().equals(job))
                   .filter(link -> link.getLinkType().equals(LinkType.DependsOn))
                   .forEach(linkManager::deleteLink);
        LOG.debug("Removed all links of 'dependsOn' type for job resource {}", job);
    }

    private void createJobLinks(FusionResource job, List<JobTriggerConfig> triggers) {
        for (JobTriggerConfig jobTriggerConfig : triggers) {
            if (jobTriggerConfig instanceof JobChainTriggerConfig) {
                FusionResource otherJob = FusionResource.fromString(((JobChainTriggerConfig) jobTriggerConfig).getOtherJob());
                // A chain trigger naming the job itself creates no link.
                if (!job.equals(otherJob)) {
                    Link link = Link.create(job, otherJob, LinkType.DependsOn);
                    linkManager.addLink(link);
                    LOG.debug("Created job link {}", link);
                }
            }
        }
    }
}
