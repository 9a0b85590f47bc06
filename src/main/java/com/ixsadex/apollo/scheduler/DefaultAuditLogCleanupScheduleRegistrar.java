/*
 * Supplies one default schedule that deletes audit log entries older than thirty days from the
 * audit_logs Solr collection. At startup the @WhenReady hook calls the inherited init with the
 * scheduler client. getSchedulesToRegister then provides the single schedule for the base
 * registrar.
 */
package com.ixsadex.apollo.scheduler;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.SchedulerClientResource;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.AuditComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ScheduledRunnableComponent;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AutoBindSingleton
public class DefaultAuditLogCleanupScheduleRegistrar extends AbstractDefaultScheduleRegistrar {

  @Inject
  public DefaultAuditLogCleanupScheduleRegistrar(SchedulerStore schedulerStore,
                                                 CuratorComponent curatorComponent,
                                                 ScheduledRunnableComponent scheduledRunnableComponent) {
    super(schedulerStore, curatorComponent, scheduledRunnableComponent);
  }

  @WhenReady
  public void init(SchedulerClientResource schedulerClientResource, AuditComponent auditComponent) {
    // Only the scheduler client is passed on to the inherited init.
    init(schedulerClientResource);
  }

  @Override
  protected List<Schedule> getSchedulesToRegister() {
    return Collections.singletonList(getAuditLogCleanupSchedule());
  }

  private Schedule getAuditLogCleanupSchedule() {
    String monthly = "30DAYS";
    Map<String, String> queryParams = new HashMap<>();
    // Solr's stream.body carries an XML delete-by-query. With monthly set to 30DAYS, it matches
    // documents whose timestamp_tdt or timestamp_dt lies at or before NOW-30DAYS, which is Solr
    // date math for thirty days before the time Solr handles the request. Listing both fields
    // removes entries indexed under either one.
    queryParams.put("stream.body", "<delete><query>timestamp_tdt:[* TO NOW-" + monthly + "]" +
        " OR timestamp_dt:[* TO NOW-" + monthly + "]</query></delete>");
    // wt=json asks Solr to answer in JSON.
    queryParams.put("wt", "json");
    // The target names the update handler of the audit_logs collection, and the delete travels as
    // GET query parameters.
    CallParams callParams = new CallParams("solr://" + getLogsCollectionName() + "/update",
        CallMethod.GET, queryParams, null, null);
    // The cutoff lives in the query as NOW-30DAYS, so each run removes entries relative to its own
    // time rather than to the moment this schedule is built.
    return new Schedule("delete-old-audit-logs", "system", this.getClass().getSimpleName(), new Date(),
        new Date(), null, "MONTH", 1, true, callParams);
  }

  private String getLogsCollectionName() {
    return "audit_logs";
  }
}
