/*
 * Ignite compute task that routes one Spark job to a Spark driver node and decides how the job's
 * outcome is handled. The constructor snapshots MDC logging values from the creating thread so
 * that map can restore them. map sends the single wrapped job to a driver node and starts a driver
 * if none exists. Ignite then calls result for each outcome, which picks failover, reduce or
 * failure, and reduce returns the first successful payload. A job-status attribute in the task
 * session, written on completion and read by notStarted, links these steps.
 */
package com.ixsadex.spark.client;

import com.google.common.base.Throwables;
import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.apollo.spark.SparkJobStatus;
import com.ixsadex.spark.SparkUtil;
import com.ixsadex.spark.driver.SparkComputeJobWrapper;
import com.ixsadex.spark.driver.SparkDriverUtils;
import com.ixsadex.spark.driver.SparkJobWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteException;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.cluster.ClusterTopologyException;
import org.apache.ignite.compute.ComputeExecutionRejectedException;
import org.apache.ignite.compute.ComputeJob;
import org.apache.ignite.compute.ComputeJobFailoverException;
import org.apache.ignite.compute.ComputeJobResult;
import org.apache.ignite.compute.ComputeJobResultPolicy;
import org.apache.ignite.compute.ComputeTaskAdapter;
import org.apache.ignite.compute.ComputeTaskSession;
import org.apache.ignite.compute.ComputeTaskSessionFullSupport;
import org.apache.ignite.resources.IgniteInstanceResource;
import org.apache.ignite.resources.TaskSessionResource;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Full session support is what lets result and notStarted read and write the job-status attribute
 * on the task session.
 */
@ComputeTaskSessionFullSupport
public class SparkJobTask extends ComputeTaskAdapter<SparkJobWrapper, SparkJobResult> {
    private static final transient Logger log = LoggerFactory.getLogger(SparkJobTask.class);
    @TaskSessionResource
    private ComputeTaskSession session = null;

    @IgniteInstanceResource
    private Ignite ignite;

    /**
     * Holds the MDC values present when the task was constructed; map re-applies them together
     * with the job id.
     */
    private final Map<String, String> mdc = new HashMap<>();

    public SparkJobTask() {
        SparkUtil.SPARK_MDC_KEYS.forEach(this::copyIfSet);
    }

    private void copyIfSet(String k) {
        String v = MDC.get(k);
        if (v != null)
            mdc.put(k, v);
    }

    @Override
    public Map<? extends ComputeJob, ClusterNode> map(List<ClusterNode> subgrid, SparkJobWrapper sparkJobWrapper) throws IgniteException {

        SparkUtil.fillMDCProperties(mdc, sparkJobWrapper.id(), SparkUtil.DEFAULT_API_SERVICE_MDC_VALUE);
        try {
            // The subgrid is only logged; the target node always comes from the driver cluster
            // group, not from this list.
            log.debug("Current drivers in the cluster: " + subgrid);

            SparkComputeJobWrapper computeJob = new SparkComputeJobWrapper(sparkJobWrapper);
            Map<SparkComputeJobWrapper, ClusterNode> map = new HashMap<>();
            // if there is no driver, getOrStartDriver will start one
            ClusterNode driverNode = getOrStartDriver();

            log.debug("Assigning job "+computeJob.jobRunId()+" to node "+driverNode.consistentId().toString());
            map.put(computeJob, driverNode);

            return map;
        } finally {
            SparkUtil.removeMDCProperties();
        }
    }

    @Nullable
    @Override
    public SparkJobResult reduce(List<ComputeJobResult> results) throws IgniteException {
        // The first result without an exception is returned, ignoring any later ones; if every
        // result failed, the task fails with all results in the message.
        for (ComputeJobResult r : results) {
            if (r.getException() == null) {
                return r.getData();
            }
        }
        throw new IgniteException("Failed to find successful job result: "+results);
    }

    public ComputeJobResultPolicy result(ComputeJobResult res, List<ComputeJobResult> rcvd) throws IgniteException {
        IgniteException e = res.getException();
        SparkComputeJobWrapper wrapper = res.getJob();

        SparkUtil.fillMDCProperties(wrapper.jobRunId(), SparkUtil.DEFAULT_API_SERVICE_MDC_VALUE);
        try {
            if (e != null) {
                Throwable rootCause = Throwables.getRootCause(e);
                log.debug("Job " + wrapper + " completed with an error: " + rootCause.toString() + ". Full stack: ", e);
                // Rejection, topology loss and explicit failover requests are treated as
                // driver-side problems: a driver is ensured first, then Ignite is told to retry
                // the job elsewhere.
                if (e instanceof ComputeExecutionRejectedException || e instanceof ClusterTopologyException || e.hasCause(ComputeJobFailoverException.class)) {
                    log.warn("Job " + wrapper + " failed because of " + e.toString() +
                            " (root cause: " + rootCause.toString() + ") -- failing over");
                    //Failover so a new driver can restart the job
                    getOrStartDriver();
                    return ComputeJobResultPolicy.FAILOVER;
                } else if (notStarted(wrapper)) {
                    log.warn("Job " + wrapper + " failed because of " + e.toString() +
                            " (root cause: " + rootCause.toString() + ") but we're failing it over because it had not yet started");
                    // if it didn't start, then let's give it another shot ...
                    return ComputeJobResultPolicy.FAILOVER;
                } else {
                    log.error("Job " + wrapper + " completed with an error: " + rootCause.toString());
                    // The error status is written to the session before the exception is thrown,
                    // so anything reading the session sees the failure state.
                    session.setAttribute(SparkComputeJobWrapper.STATUS(), SparkJobStatus.State.error);
                    throw new IgniteException("Remote job threw user exception: ", e);
                }
            } else {
                log.info("Job " + wrapper.jobRunId() + " completed successfully");
                // Setting the finished status before returning REDUCE lets session observers see
                // completion before reduce runs.
                session.setAttribute(SparkComputeJobWrapper.STATUS(), SparkJobStatus.State.finished);
                return ComputeJobResultPolicy.REDUCE;
            }
        } finally {
            SparkUtil.removeMDCProperties();
        }
    }

    private boolean notStarted(SparkComputeJobWrapper wrapper) {
        SparkJobStatus.State state = session.getAttribute(SparkComputeJobWrapper.STATUS());
        // A missing status counts as not started, as well as an explicit idle state.
        return state == null || state.equals(SparkJobStatus.State.idle);
    }

    @NotNull
    private ClusterNode getOrStartDriver() {
        ClusterGroup clusterGroup = SparkDriverUtils.driverCluster(ignite);

        ClusterNode driverNode = clusterGroup.node();
        // The loop repeats until the driver group has a node, so if ensureDriverRunning returns
        // without a node appearing, the loop calls it again. Only an exception from it ends the
        // loop early.
        while (driverNode == null) {
            try {
                log.info("Attempting to look up or start a Spark driver");
                SparkClientProxy.getInstance().ensureDriverRunning(clusterGroup);
                log.info("After ensureDriverRunning, drivers in the cluster: " + clusterGroup.nodes());
                driverNode = clusterGroup.node();

            } catch (Exception e) {
                throw new IgniteException("Error while starting or locating driver", e);
            }
        }
        return driverNode;
    }
}
