/*
 * Registers a weekly system task that deletes old audit logs, through the shared task-and-job
 * registrar base class. At readiness, init passes the Curator, task-client, job-client and
 * link-manager components to register. getConf supplies the task, its cron trigger and an enabled
 * check that the base class reads.
 */
package com.ixsadex.apollo.jobs;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.jobs.config.CronTrigger;
import com.ixsadex.apollo.component.AuditComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

@AutoBindSingleton
public class AuditLogCleanupTaskRegistrar extends AbstractTaskJobRegistrar {

    private final ConfigurationComponent config;

    @Inject
    public AuditLogCleanupTaskRegistrar(FusionClient fusionClient, ConfigurationComponent config) {
        super(fusionClient);
        this.config = config;
    }

    /**
     * The base class's register method does the work, using the configuration returned by getConf.
     */
    @WhenReady
    public void init(AuditComponent auditComponent,
                     CuratorComponent curatorComponent,
                     TaskClientResource taskClientResource,
                     JobClientResource jobClientResource,
                     LinkManager linkManager) throws Exception {
        register(curatorComponent, taskClientResource, jobClientResource, linkManager);
    }

    @Override
    protected AbstractTaskJobRegistrar.TaskAndTrigger getConf() {
        // The enabled check is passed as a method reference, so auditLogEnabled is read each time
        // the base class calls it, not once at construction.
        return new AbstractTaskJobRegistrar.TaskAndTrigger(
            new Task.SystemLogsCleanupTask("delete-old-audit-logs", "audit_logs", 30),
            new CronTrigger(true, "0 15 4 ? * SUN"), // run Sundays at 4:15am
            config::auditLogEnabled);
    }
}
