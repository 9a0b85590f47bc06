/*
 * Schedules a weekly cleanup task named "delete-old-system-logs" over "system_logs" once the
 * application is ready. It does this by supplying a fixed configuration to the locked,
 * create-if-missing registration of its base class.
 */
package com.ixsadex.apollo.jobs;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.jobs.config.CronTrigger;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.SystemLogCollectionRegistrar;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Inject;

/**
 * register a weekly task to delete old system logs
 */
@AutoBindSingleton
public class SystemLogCleanupTaskRegistrar extends AbstractTaskJobRegistrar {

  private final ConfigurationComponent config;

  @Inject
  public SystemLogCleanupTaskRegistrar(FusionClient fusionClient, ConfigurationComponent config) {
    super(fusionClient);
    this.config = config;
  }

  /**
   * Called at readiness with injected collaborators and hands them to register, which takes the
   * cluster lock and creates the task only when it is missing.
   */
  @WhenReady
  public void init(SystemLogCollectionRegistrar collectionRegistrar, /* Not used but ensures that the task is created after the dependency */
                   CuratorComponent curatorComponent,
                   TaskClientResource taskClientResource,
                   JobClientResource jobClientResource,
                   LinkManager linkManager) throws Exception {
    register(curatorComponent, taskClientResource, jobClientResource, linkManager);
  }

  @Override
  protected TaskAndTrigger getConf() {
    // The cron string includes a seconds field: second 0, minute 20, hour 4, any day of month,
    // every month, on Sundays, so the task runs at 04:20:00 each Sunday. The condition always
    // returns true, so the task is created whenever it is absent.
    return new TaskAndTrigger(
        new Task.SystemLogsCleanupTask("delete-old-system-logs", "system_logs", 30),
        new CronTrigger(true, "0 20 4 ? * SUN"),
        () -> true
    );
  }
}
