/*
 * Deletes old log documents from a Solr collection by turning the task into a Solr update call.
 * The call is built with a delete query on document age, then authorized and run through a
 * privately built ServiceCallExecutor.
 */
package com.ixsadex.apollo.tasks;

import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.Task;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemLogsCleanupExecutor implements TaskExecutor<Task.SystemLogsCleanupTask>
{
  private static final Logger LOG = LoggerFactory.getLogger(SystemLogsCleanupExecutor.class);

  private final ServiceCallExecutor serviceCallExecutor;

  @Inject
  public SystemLogsCleanupExecutor(CallFactory callFactory)
  {
    this.serviceCallExecutor = new ServiceCallExecutor(callFactory);
  }

  @Override
  public Runnable getRunnable(Task.SystemLogsCleanupTask task)
  {
    return serviceCallExecutor.getRunnable(buildSolrCall(task));
  }

  @Override
  public boolean isAuthorized(Task.SystemLogsCleanupTask task)
  {
    return serviceCallExecutor.isAuthorized(buildSolrCall(task));
  }

  private CallParams buildSolrCall(Task.SystemLogsCleanupTask task)
  {
    // For days = 30 this gives "30DAYS", so each range runs up to NOW-30DAYS in Solr date math.
    String numDays = task.getDays() + "DAYS";
    Map<String, String> queryParams = new HashMap<>();
    queryParams.put("wt", "json");
    // Matches either timestamp field; the trailing commit element is sent in the same request as
    // the delete.
    String entity = "<root><delete><query>timestamp_tdt:[* TO NOW-" + numDays + "] OR timestamp_dt:[* TO NOW-" + numDays
                    + "]</query></delete><commit /></root>";
    return new CallParams("solr://" + task.getCollection() + "/update", CallMethod.POST, queryParams, null, entity);
  }
}
