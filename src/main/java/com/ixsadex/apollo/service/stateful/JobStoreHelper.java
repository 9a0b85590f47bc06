package com.ixsadex.apollo.service.stateful;

import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStore;
import com.ixsadex.apollo.store.ItemStoreException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the jobs a resource runs on this node, so calls about a job can be routed to the node
 * that runs it.
 */
public class JobStoreHelper {
  private static final Logger LOG = LoggerFactory.getLogger(JobStoreHelper.class);

  private final ItemStore<String> jobStore;
  private final String instanceUri;

  public JobStoreHelper(String jobType, Class<?> resourceClass, ServiceInstanceFactory serviceFactory,
                        StatefulJobStoreFactory jobStoreFactory) {
    this.jobStore = jobStoreFactory.createJobStore(jobType);
    this.instanceUri = serviceFactory.getUri(resourceClass);
  }

  /**
   * Marks the job as running on this node.
   */
  public void addJob(String jobId) {
    jobStore.putItem(jobId, instanceUri);
  }

  /**
   * Forgets all jobs recorded for this node; those of other nodes stay.
   */
  public void deleteAllJobs() {
    for (String jobId : jobStore.listItems()) {
      try {
        ItemReadStore.ItemAndVersion<String> owner = jobStore.getItem(jobId);
        if (owner.isPresent() && instanceUri.equals(owner.get())) {
          jobStore.deleteItem(jobId, owner.version());
        }
      } catch (ItemStoreException e) {
        LOG.warn("Could not remove job {} from the job store: {}", jobId, e.getMessage());
      }
    }
  }
}
