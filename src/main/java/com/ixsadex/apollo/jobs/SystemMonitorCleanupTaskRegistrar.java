package com.ixsadex.apollo.jobs;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.jobs.config.CronTrigger;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.SystemMonitorCollectionRegistrar;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Inject;

/**
 * register a weekly task to delete old system monitoring documents
 */
@AutoBindSingleton
public class SystemMonitorCleanupTaskRegistrar extends AbstractTaskJobRegistrar {

  @Inject
  public SystemMonitorCleanupTaskRegistrar(FusionClient fusionClient) {
    super(fusionClient);
  }

  @WhenReady
  public void init(SystemMonitorCollectionRegistrar collectionRegistrar, /* Not used but ensures that the task is created after the dependency */
                   CuratorComponent curatorComponent,
                   TaskClientResource taskClientResource,
                   JobClientResource jobClientResource,
                   LinkManager linkManager) throws Exception {
    register(curatorComponent, taskClientResource, jobClientResource, linkManager);
  }

  @Override
  protected TaskAndTrigger getConf() {
    // Weekly on Sunday at 04:40, after the system logs cleanup, deleting documents older than
    // 30 days.
    return new TaskAndTrigger(
        new Task.SystemLogsCleanupTask("delete-old-system-monitor", "system_monitor", 30),
        new CronTrigger(true, "0 40 4 ? * SUN"),
        () -> true
    );
  }
}
