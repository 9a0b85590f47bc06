package com.ixsadex.spark.driver

import com.ixsadex.apollo.spark.{SparkJobResult, SparkJobStatus}
import com.ixsadex.apollo.spark.SparkJobStatus.State
import com.ixsadex.spark.SparkUtil
import org.apache.ignite.IgniteException
import org.apache.ignite.compute.{ComputeJob, ComputeJobMasterLeaveAware, ComputeTaskSession, ComputeTaskSessionFullSupport}
import org.apache.ignite.resources.TaskSessionResource
import org.slf4j.LoggerFactory

object SparkComputeJobWrapper extends Serializable {
  // Task session attribute keys
  val STATUS = "status"
  val DRIVER_ID = "driverId"
  val HOSTNAME = "hostname"
}

/**
  * Ignite job wrapper which handles the actual job execution on an Ignite node. It also sets status information in the task
  * session so that it can be queried.
  */
@ComputeTaskSessionFullSupport
class SparkComputeJobWrapper (sparkJobWrapper: SparkJobWrapper) extends ComputeJob with ComputeJobMasterLeaveAware {

  private val log = LoggerFactory.getLogger(classOf[SparkComputeJobWrapper])

  /**
   * Ignite injects the task session after construction; it stays null until then, so every session
   * call relies on that injection.
   */
  @TaskSessionResource
  private val session: ComputeTaskSession = null

  /* Called by Ignite when cancelling a task */
  override def cancel(): Unit = {
    log.info(s"Cancelling job ${sparkJobWrapper.id}")
    val job = SparkDriverUtils.deserializeSparkJob(sparkJobWrapper)

    try {
      SparkUtil.fillMDCProperties(job, SparkUtil.DEFAULT_DRIVER_SERVICE_MDC_VALUE, SparkDriverUtils.hostname)
      // Failing to record status must not stop the cancellation itself, so IgniteException is
      // logged and swallowed here.
      try {
        // Cancelling is recorded before the driver cancel call, so observers see it while the
        // cancellation runs.
        session.setAttribute(SparkComputeJobWrapper.STATUS, SparkJobStatus.State.cancelling)
        session.setAttribute(SparkComputeJobWrapper.DRIVER_ID, SparkDriverUtils.driverId)
        session.setAttribute(SparkComputeJobWrapper.HOSTNAME, SparkDriverUtils.hostname)
      } catch {
        case e: IgniteException => log.debug("Could not update session attributes. Continuing with job cancellation: ", e)
      }

      SparkDriverUtils.cancel(sparkJobWrapper.id)
    } finally {
      SparkUtil.removeMDCProperties()
    }
  }

  @throws[IgniteException]
  override def execute(): SparkJobResult = {
    // This method is called when a new job is submitted to this Ignite cluster node and begins execution
    val job = SparkDriverUtils.deserializeSparkJob(sparkJobWrapper)
    SparkUtil.fillMDCProperties(job, SparkUtil.DEFAULT_DRIVER_SERVICE_MDC_VALUE, SparkDriverUtils.hostname)
    try {
      // Status starts as idle; the callback below overwrites it with each state
      // SparkDriverUtils.submit reports, so session readers can follow the job.
      session.setAttribute(SparkComputeJobWrapper.STATUS, SparkJobStatus.State.idle)
      session.setAttribute(SparkComputeJobWrapper.DRIVER_ID, SparkDriverUtils.driverId)
      session.setAttribute(SparkComputeJobWrapper.HOSTNAME, SparkDriverUtils.hostname)
      SparkDriverUtils.submit(job, (state: State) => session.setAttribute(SparkComputeJobWrapper.STATUS, state))
    } finally {
      SparkUtil.removeMDCProperties()
    }
  }

  @throws[IgniteException]
  override def onMasterNodeLeft(ses: ComputeTaskSession): Unit = {
    // Cancel this task if the master node left.
    SparkUtil.fillMDCProperties(sparkJobWrapper.id, SparkUtil.DEFAULT_DRIVER_SERVICE_MDC_VALUE)
    try {
      log.error("Master node exited. Cancelling this task.")
      // cancel() fills and removes its own MDC properties from the deserialized job, replacing
      // those set just above.
      cancel()
    } finally {
      SparkUtil.removeMDCProperties()
    }
  }

  def jobRunId(): String = sparkJobWrapper.id

  override def toString(): String = "SparkComputeJobWrapper{jobRunId=" + sparkJobWrapper.id + "}"

}
