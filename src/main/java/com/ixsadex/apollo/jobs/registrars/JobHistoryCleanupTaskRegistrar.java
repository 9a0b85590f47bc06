/*
 * Schedules a recurring system task that deletes old job-history documents from the
 * system_jobs_history Solr collection. getConf builds the task and its cron trigger as one
 * TaskAndTrigger. init runs once the application reports it is ready and passes the injected
 * components to the inherited register method.
 */
package com.ixsadex.apollo.jobs.registrars;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.ConfigCallParams;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.jobs.config.CronTrigger;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.jobs.AbstractTaskJobRegistrar;
import com.ixsadex.apollo.jobs.JobsHistoryCollectionRegistrar;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;

import javax.inject.Inject;

@AutoBindSingleton
public class JobHistoryCleanupTaskRegistrar extends AbstractTaskJobRegistrar {
  @Inject
  public JobHistoryCleanupTaskRegistrar(FusionClient fusionClient) {
    super(fusionClient);
  }

  /**
   * Runs after startup readiness rather than at construction, so the curator, task, job and link
   * components are available when register is called.
   */
  @WhenReady
  public void init(JobsHistoryCollectionRegistrar collectionRegistrar,
                   CuratorComponent curatorComponent,
                   TaskClientResource taskClientResource,
                   JobClientResource jobClientResource,
                   LinkManager linkManager) throws Exception {
    register(curatorComponent, taskClientResource, jobClientResource, linkManager);
  }

  protected TaskAndTrigger getConf() {
    // Sends an XML delete-by-query followed by a commit to the collection's update handler, with
    // wt=json so the reply comes back as JSON. The query matches documents whose type_s is history
    // and whose timestamp_dt is at least thirty days before the time of the run.
    ConfigCallParams solrDeleteCall = new ConfigCallParams(
      "solr://system_jobs_history/update",
      CallMethod.POST,
      Collections.singletonMap("wt", "json"),
      Collections.emptyMap(),
      "<root><delete><query>timestamp_dt:[* TO NOW-30DAYS] AND type_s:history</query></delete><commit /></root>"
    );

    // Sundays at 4:25 AM
    return new TaskAndTrigger(
      new Task.ServiceCallTask("delete-old-job-history", solrDeleteCall),
      new CronTrigger(true, "0 25 4 ? * SUN"),
      () -> true
    );
  }
}
