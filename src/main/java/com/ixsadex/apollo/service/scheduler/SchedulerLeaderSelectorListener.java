package com.ixsadex.apollo.service.scheduler;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.resources.SchedulerResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.stateful.StatefulJobStoreFactory;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.leader.LeaderSelector;
import org.apache.curator.framework.recipes.leader.LeaderSelectorListener;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins a Curator leader election. Only the elected instance runs the scheduler and publishes
 * itself as the redirect target.
 */
@AutoBindSingleton
@Singleton
public class SchedulerLeaderSelectorListener implements LeaderSelectorListener {

  private static final Logger LOG = LoggerFactory.getLogger(SchedulerLeaderSelectorListener.class);

  /**
   * Written from stateChanged and takeLeadership. Going false is what ends the leadership loop.
   */
  private volatile boolean isLeader;

  private final SchedulerComponent scheduler;
  private final ServiceInstanceFactory serviceInstanceFactory;

  private LeaderSelector selector;

  private String jobStorePayload;

  private ItemStore<String> jobStore;

  @Inject
  public SchedulerLeaderSelectorListener(SchedulerComponent scheduler, ServiceInstanceFactory serviceInstanceFactory, StatefulJobStoreFactory jobStoreFactory) {
    isLeader = false;

    this.scheduler = scheduler;
    this.serviceInstanceFactory = serviceInstanceFactory;
  }

  // the Solr client is not used here; it is a parameter only so this runs once it is available
  @WhenReady
  public void init(CuratorComponent curator, SearchClusterComponent.DefaultSolrClient solrClient, StatefulJobStoreFactory jobStoreFactory) {
    try {
      ServiceInstance<ResourceDescriptor> instance = serviceInstanceFactory.create(SchedulerResource.class);
      // This URI is used both as the selector id and as the "_redirect" value written by the
      // leader.
      jobStorePayload = instance.buildUriSpec();
    } catch (Exception e) {
      throw new RuntimeException("Could not determine this Scheduler's URI", e);
    }

    jobStore = jobStoreFactory.createJobStore("scheduler", false);

    selector = new LeaderSelector(curator.get(), "/leaders/scheduler", this);
    // After leadership is released or fails to start, this instance re-enters the election.
    selector.autoRequeue();
    selector.setId(jobStorePayload);

    selector.start();
  }

  @PreDestroy
  public void close() {
    try {
      selector.close();
    } catch (IllegalStateException e) {
      LOG.debug("Could not close leader selector; already closed");
    }
  }

  public boolean isLeader() {
    return isLeader;
  }

  @Override
  public void stateChanged(CuratorFramework client, ConnectionState newState) {
    LOG.info("## newState: " + newState);
    try {
      switch (newState) {
        case LOST:
          isLeader = false;
          // Clearing isLeader also ends the takeLeadership loop, which then calls stop a second
          // time.
          scheduler.stop("ZK connection lost");
          break;
        case RECONNECTED:
          if (scheduler.isSuspended())
            scheduler.resume();
          break;
        case SUSPENDED:
          // we may have already been deposed, that's ok
          scheduler.suspend();
          break;
        case CONNECTED:
        case READ_ONLY:
        default:
          break;
      }
    } catch (RESTError restErr) {
      LOG.warn("Caught exception on stateChanged("+newState+")", restErr);
    }
  }

  @Override
  public void takeLeadership(CuratorFramework client) throws Exception {
    // we need to block in this method until we are ready to stop being the leader
    // once we relinquish leadership elsewhere instances get elected
    LOG.info("## takeLeadership!");

    // we may not be able to start as leader
    try {
      scheduler.start();

      // the leader publishes its own URI so the job store can redirect to it
      jobStore.putItem("_redirect", jobStorePayload);

      isLeader = true;
    } catch (RESTError restErr) {
      isLeader = false;
      LOG.warn("Could not start scheduler. Relinquish leadership...", restErr);
      // Returning here gives up leadership at once. Because of autoRequeue, this instance queues
      // again.
      return;
    }

    // The loop ends when isLeader turns false, which happens on LOST or when this thread is
    // interrupted.
    while (isLeader) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        // interrupted (e.g. the selector is closing): give up leadership
        isLeader = false;
      }
    }

    LOG.info("Relinquish leadership...");
    try {
      // A failed stop is only logged. The method still returns, so leadership is always released.
      scheduler.stop("Not a leader anymore.");
    } catch (RESTError restErr) {
      LOG.warn("Could not stop scheduler! Relinquish leadership anyway.", restErr);
    }
  }
}
