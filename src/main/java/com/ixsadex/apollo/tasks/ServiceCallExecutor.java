/*
 * Runs and authorizes a task that makes a single service call. Each task-typed method converts the
 * task's call parameters and delegates to the CallParams overload, which SystemLogsCleanupExecutor
 * also uses directly. Authorization and execution each build their own Call from the same
 * parameters.
 */
package com.ixsadex.apollo.tasks;

import com.ixsadex.apollo.call.Call;
import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.Task;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceCallExecutor implements TaskExecutor<Task.ServiceCallTask>
{
  private static final Logger LOG = LoggerFactory.getLogger(ServiceCallExecutor.class);
  private final CallFactory callFactory;

  @Inject
  public ServiceCallExecutor(CallFactory callFactory)
  {
    this.callFactory = callFactory;
  }

  @Override
  public Runnable getRunnable(Task.ServiceCallTask task)
  {
    CallParams callParams = task.getCallParams().toCallParams();
    return getRunnable(callParams);
  }

  @Override
  public boolean isAuthorized(Task.ServiceCallTask task)
  {
    CallParams callParams = task.getCallParams().toCallParams();
    return isAuthorized(callParams);
  }

  /**
   * A build failure is logged and reported as not authorized instead of propagating.
   */
  public boolean isAuthorized(CallParams callParams)
  {
    try
    {
      Call call = callFactory.buildCall(callParams);
      return call.isAuthorized();
    }
    catch (Exception e)
    {
      LOG.error("Exception while building call for " + callParams, e);
      return false;
    }
  }

  public Runnable getRunnable(CallParams callParams)
  {
    // The Call is built again when the job runs, not reused from the authorization check.
    return () -> {
      Map<String, Object> res;
      try
      {
        Call call = callFactory.buildCall(callParams);
        res = call.execute();
        if (res == null)
        {
          // A null result becomes an empty map so the error check below needs no null test.
          res = Collections.emptyMap();
        }
      }
      catch (Exception e)
      {
        LOG.error("Exception while calling " + callParams, e);
        // Failures are wrapped and rethrown so the job's runner sees the run as failed.
        throw new RuntimeException("Exception while calling " + callParams, e);
      }
      // A non-null "error" entry is cast to RESTError and rethrown as a failure, even though the
      // call itself returned normally.
      if (res.get("error") != null)
      {
        RESTError error = (RESTError) res.get("error");
        LOG.error("Exception while calling " + callParams, error);
        throw new RuntimeException("Exception while calling " + callParams, error);
      }
      LOG.debug("Successfully called callParams={} with result={}", callParams, res);
    };
  }
}
