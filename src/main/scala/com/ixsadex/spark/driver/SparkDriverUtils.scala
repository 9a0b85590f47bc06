/*
 * Runs inside a Spark driver JVM that has joined an Ignite cluster. It announces the driver to the
 * API nodes, decodes job byte wrappers and runs them through the SparkClient, and shuts the
 * process down when the API nodes vanish or the driver sits idle. Constructing the
 * SparkDriverUtils class starts the API-node liveness check, stores the instance and client in the
 * companion object through initialize, and then sends the ready message. After that, submit blocks
 * while it polls the client's response every 10 seconds, pushing states to a callback and
 * recording the response in runningJobs so that cancel can find it. Background checks share one
 * scheduler thread and end the process through OrderlyShutdown.
 */
package com.ixsadex.spark.driver

import java.io.{ByteArrayInputStream, ObjectInputStream, ObjectOutputStream}
import java.util.concurrent._
import java.util.UUID

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.Input
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.common.base.Throwables
import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.ixsadex.apollo.common.error.RESTError
import com.ixsadex.apollo.common.models.jobs.JobExecutionError
import com.ixsadex.apollo.names.FusionResource
import com.ixsadex.apollo.service.spark.SparkErrors
import com.ixsadex.apollo.spark.{SparkJobConfig, SparkJobResult, SparkJobStatus}
import com.ixsadex.spark.SparkUtil
import com.ixsadex.spark.client.{IdleTracking, SparkClient}
import com.ixsadex.spark.conf.SparkDriverConfiguration
import com.ixsadex.spark.client.SparkClient.SparkResponse
import com.ixsadex.spark.job.SparkJob
import org.apache.commons.io.output.NullOutputStream
import org.apache.ignite.cluster.{ClusterGroup, ClusterGroupEmptyException, ClusterNode}
import org.apache.ignite.configuration.IgniteConfiguration
import org.apache.ignite.events.EventAdapter
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi
import org.apache.ignite.Ignite
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
 * Static holder for Ignite and this object. Makes these things singletons in a given JVM. There should only ever be
 * one instance of this at a time, but making it globl so that we guarantee that we only create one per driver.
 */
object SparkDriverUtils {
  /**
   * Event type codes carried by DriverReadyEvent and DriverExitEvent; the class constructor
   * enables both for local recording.
   */
  val DRIVER_READY_EVENT = 1010
  val DRIVER_EXIT_EVENT = 1011

  val log = LoggerFactory.getLogger(classOf[SparkDriverUtils])

  /**
   * These stay null until initialize runs from the SparkDriverUtils constructor. submit, cancel,
   * the one-argument deserializeSparkJob and OrderlyShutdown all dereference them, so they depend
   * on that constructor having run.
   */
  private[driver] var ignite: Ignite = _
  private[driver] var instance: SparkDriverUtils = _
  private[driver] var driverId: String = _
  private[driver] var hostname: String = _
  // Global holder for the SparkClient
  private[driver] var sparkClient: SparkClient = _
  /**
   * Keyed by job run id. submit adds an entry once the client accepts the job and removes it in
   * its finally block, so cancel can only reach jobs whose submit call is still in progress.
   */
  private[driver] val runningJobs: mutable.Map[String, SparkResponse] = mutable.Map[String, SparkResponse]()

  // Queue and cache names
  val QUEUE_NAME = "spark.job.queue"
  val RESULT_CACHE_NAME = "spark.job.results"

  val ZK_REGISTRATION_PATH = "/spark-drivers"
  val ZK_SCRIPTED_REGISTRATION_PATH = "/spark-drivers-scripted"

  /**
   * Reads id and myHostname from the instance, so the caller must have assigned id first; the
   * class constructor does this before calling here.
   */
  private[driver] def initialize(ignite: Ignite, instance: SparkDriverUtils, sparkClient: SparkClient) = {
    this.ignite = ignite
    this.instance = instance
    this.sparkClient = sparkClient
    this.driverId = instance.id
    this.hostname = instance.myHostname
  }

  /**
   * Get a ClusterGroup for this driver
   * @param ignite the Ignite instance for this driver
   * @return the cluster group for this driver
   */
  def driverCluster(ignite: Ignite): ClusterGroup = {
    // Selects nodes by the same serviceName attribute value that isDriver tests.
    ignite.cluster().forAttribute("serviceName", "spark-driver")
  }

  /**
   * True if the given cluster node is a Spark Driver, false otherwise
   */
  def isDriver(clusterNode: ClusterNode): Boolean = {
    // A node without a serviceName attribute gets a placeholder that never equals "spark-driver",
    // so it counts as not a driver.
    clusterNode.attributes().getOrDefault("serviceName", "something else").equals("spark-driver")
  }

  /**
   * Get a ClusterGroup of the API nodes
   * @param ignite the Ignite instance for this driver
   */
  def apiNodeCluster(ignite: Ignite): ClusterGroup = {
    ignite.cluster().forAttribute("serviceName", "api")
  }

  /**
   * Generates a list of ports Ignite is configured to use for communication and discovery
   * @param igniteConfiguration the Ignite configuration
   * @return a list of ports (and port ranges) used by Ignite
   */
  def ignitePorts(igniteConfiguration: IgniteConfiguration): Seq[String] = {
    // Each entry is "start-end", where end is the local port plus the port range; port 47100 with
    // range 100 gives "47100-47200". The communication range comes first, then discovery. An SPI
    // of any other type adds nothing, so the result holds zero, one or two entries.
    val ports = new ArrayBuffer[String]()
    igniteConfiguration.getCommunicationSpi match {
      case spi: TcpCommunicationSpi =>
        ports += (s"${spi.getLocalPort}-${spi.getLocalPort + spi.getLocalPortRange}")
      case _ =>
        log.warn("Unable to determine the ports used for Ignite communication; Communication SPI is not a TcpCommunicationSpi")
    }
    igniteConfiguration.getDiscoverySpi match {
      case spi: TcpDiscoverySpi =>
        ports += (s"${spi.getLocalPort}-${spi.getLocalPort + spi.getLocalPortRange}")
      case _ =>
        log.warn("Unable to determine the ports used for Ignite discovery; Discovery SPI is not a TcpDiscoverySpi")
    }
    ports
  }

  /**
   * Convenience method for converting a SparkJobWrapper into a SparkJob instance.
   */
  private[driver] def deserializeSparkJob(item: SparkJobWrapper): SparkJob[_ <: SparkJobConfig] = {
    // Uses the Ignite instance stored by initialize, so it only works after the driver class has
    // been constructed.
    deserializeSparkJob(item, ignite)
  }

  /**
   * Convenience method for converting a SparkJobWrapper into a SparkJob instance, using the specified Ignite instance
   * to perform the unmarshalling.
   */
  def deserializeSparkJob(item: SparkJobWrapper, ignite: Ignite): SparkJob[_ <: SparkJobConfig] = {
    // The match covers every case object of the sealed SerializationMethod. The Kryo path builds a
    // fresh Kryo on each call. The Ignite path unmarshals with the cluster's configured marshaller
    // and the calling thread's context class loader.
    val method = item.serializationMethod
    val sparkJob = method match {
      case KryoMethod =>
        new Kryo().readObject(new Input(new ByteArrayInputStream(item.bytes)), classOf[SparkJob[_ <: SparkJobConfig]])
      case JavaMethod =>
        new ObjectInputStream(new ByteArrayInputStream(item.bytes)).readObject().asInstanceOf[SparkJob[_ <: SparkJobConfig]]
      case IgniteMethod =>
        ignite.configuration().getMarshaller.unmarshal[SparkJob[_ <: SparkJobConfig]](item.bytes, Thread.currentThread().getContextClassLoader())
    }
    sparkJob
  }

  /**
   * Blocks the calling thread until the job ends. Each loop pass waits up to 10 seconds for the
   * result. On a timeout it reports the response's current state to update and loops again; on a
   * result it reports finishing and returns. If the response turns done between passes, the loop
   * ends and the final get returns at once.
   */
  private[driver] def submit(job: SparkJob[_ <: SparkJobConfig], update: (SparkJobStatus.State) => Unit): SparkJobResult = {
    try {
      log.info(s"Submitting job ${job.getName} ${job.getJobRunId}")
      val response = sparkClient.submitJob(job)
      runningJobs.put(job.getJobRunId, response)
      log.info(s"Waiting for response from ${job.getName} ${job.getJobRunId}")
      while (!response.isDone) {
        try {
          val v = response.get(10, TimeUnit.SECONDS).asInstanceOf[SparkJobResult]
          update(SparkJobStatus.State.finishing)
          log.info(s"Job ${job.getName} ${job.getJobRunId} finished, returning")
          return v
        }
        catch {
          case e: TimeoutException => {
            update(response.getStatus.getState)
            if (log.isDebugEnabled) {
              log.debug(s"Still waiting for ${job.getName} ${job.getJobRunId} to finish")
            }
          }
        }
      }
      update(SparkJobStatus.State.finishing)
      response.get().asInstanceOf[SparkJobResult]
    } catch {
      // An interrupt does not propagate. The job is marked cancelling, cancellation is tried on a
      // best-effort basis, and a result with null data and a "Job cancelled" JobExecutionError is
      // returned instead.
      case e: InterruptedException => {
        log.warn(s"Job ${job.getJobRunId} interrupted while executing: ${e.getMessage}", e)
        update(SparkJobStatus.State.cancelling)
        try {
          cancel(job.getJobRunId)
        } catch {
          case e: Throwable => log.info(s"Error while attempting to abort job ${job.getJobRunId} because of an error: ${e.toString}")
        }
        new SparkJobResult(job.getJobConfig.getId, job.getJobRunId, null, new JobExecutionError(FusionResource.spark(job.getJobConfig.getId), job.getJobRunId, SparkErrors.JobExecutionError, "Job cancelled"))
      }
      // Any other failure marks the job as error and tries to cancel it. The exception thrown
      // afterwards is chosen from the root cause, not from e itself.
      case e: Exception => {
        log.error(s"Error while executing ${job.getJobRunId} (${job.getName}): ", e)
        update(SparkJobStatus.State.error)
        try {
          cancel(job.getJobRunId)
        } catch {
          case e: Throwable => log.info(s"Error while attempting to abort job ${job.getJobRunId} because of an error: ${e.toString}")
        }
        Throwables.getRootCause(e) match {
          // A RESTError root cause is flattened into a SparkJobException that keeps its HTTP
          // status, error code and message as text.
          case rootE@(_: RESTError) =>
            throw new SparkJobException(s"RESTError(status=${rootE.asInstanceOf[RESTError].httpStatus}, code=${rootE.asInstanceOf[RESTError].getError}, message=${rootE.getMessage})")
          // A root cause that passes isSerializable is rethrown unchanged; any other is replaced
          // by a SparkJobException that names its original class.
          case e: Throwable if isSerializable(e) =>
            throw e
          case e: Throwable =>
            throw new SparkJobException(s"${e.getMessage} (originally a ${e.getClass.getName}")
        }
      }
    } finally {
      // Runs on every exit path, including the interrupted return and the rethrows, so finished
      // jobs never stay in the map.
      log.info(s"Removing ${job.getJobRunId} from running job map")
      runningJobs.remove(job.getJobRunId)
    }
  }

  /**
   * Unknown ids and jobs that are already done are left alone. Otherwise the response is cancelled
   * with interruption allowed. Whether cancellation succeeded is computed but discarded, because
   * the method returns Unit.
   */
  private[driver] def cancel(jobId: String): Unit = {
    runningJobs.get(jobId).flatMap({ r =>
      if (r.isDone) {
        log.info(s"Job ${r.getId} already done, cannot cancel")
        Option.apply(false)
      } else {
        log.info(s"Cancelling job ${r.getId}")
        Option.apply(r.cancel(true))
      }
    })
  }

  /**
   * Throwables whose causal chain holds a class from a package starting with "shaded" fail at
   * once. The rest are tested by really writing them with Java serialization into a stream that
   * discards the bytes, and any exception during that write means false.
   */
  private def isSerializable(throwable: Throwable): Boolean = {
    // Exceptions involving shaded classes are treated as not serializable
    if (Throwables.getCausalChain(throwable).exists(p => p.getClass.getPackage.getName.startsWith("shaded"))) {
      return false;
    }
    try {
      new ObjectOutputStream(new NullOutputStream()).writeObject(throwable);
      return true;
    } catch {
      case e: Exception => {
        log.debug(s"Could not serialize exception ${e.getMessage} of type ${e.getClass}: ${e.toString}");
        return false;
      }
    }
  }

  def initialized(): Boolean = {
    // Becomes true once a SparkDriverUtils constructor has reached its initialize call.
    instance != null
  }
}

object OrderlyShutdown {
  /**
   * Sends a DriverExitMessage with this node's consistent id on the "fusion-spark-driver" topic,
   * then closes Ignite. Errors there are only logged, so the process always goes on to exit.
   * Causes built with halt set skip shutdown hooks through Runtime.halt, and the rest go through
   * System.exit, which runs them.
   */
  def shutdown(cause: ShutdownCause): Unit = {
    SparkDriverUtils.log.info(s"Shutting down! Cause: ${cause.message} (code: ${cause.exitCode})")
    // Tell the API servers that we're going down
    try {
      SparkDriverUtils.ignite.message(SparkDriverUtils.apiNodeCluster(SparkDriverUtils.ignite)).send("fusion-spark-driver", DriverExitMessage(SparkDriverUtils.ignite.cluster().localNode().consistentId().toString, cause))
      SparkDriverUtils.ignite.close()
    } catch {
      case e: Throwable => SparkDriverUtils.log.error(s"Could not notify servers about our departure: ${e.toString}")
    }
    if (cause.callShutdownHooks()) {
      System.exit(cause.exitCode)
    } else {
      Runtime.getRuntime.halt(cause.exitCode)
    }
  }
}

object ExecutorHolder {
  /**
   * Daemon threads, so neither executor keeps the JVM alive. Both periodic checks run on the one
   * scheduled thread, so a slow run of one check delays the other.
   */
  private[driver] val listenerExecutor: ExecutorService = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true).build())
  private[driver] val scheduledExecutor = Executors.newSingleThreadScheduledExecutor((new ThreadFactoryBuilder().setDaemon(true).build()))
}

object APINodeLivenessChecker {
  def launch(ignite: Ignite): Unit = {
    // Only the scheduler thread reads or writes this captured counter. An empty API group or a
    // thrown error adds one, and a non-empty group resets it to zero. With a 5 second start and
    // delay, empty polls at roughly 5, 10 and 15 seconds give counts 1, 2 and 3, and the third
    // poll shuts down with SERVER_EXITED.
    var failures = 0
    ExecutorHolder.scheduledExecutor.scheduleWithFixedDelay(new Runnable {
      override def run(): Unit = {
        try {
          if (SparkDriverUtils.apiNodeCluster(ignite).nodes().isEmpty) {
            failures = failures + 1
            SparkDriverUtils.log.info("No API servers found. Consecutive failures: " + failures)
          } else {
            failures = 0
          }
          if (failures >= 3) {
            SparkDriverUtils.log.warn("No API servers found for " + failures + " consecutive attempts. Shutting down driver")
            OrderlyShutdown.shutdown(SERVER_EXITED)
          }
        } catch {
          case e: Throwable => {
            SparkDriverUtils.log.error("Error while checking for a living API server: ", e)
            failures = failures + 1
          }
            if (failures >= 3) {
              SparkDriverUtils.log.warn("No API servers found for " + failures + " consecutive attempts. Shutting down driver")
              OrderlyShutdown.shutdown(SERVER_EXITED)
            }
        }
      }
    }, 5, 5, TimeUnit.SECONDS)
  }
}

object IdleChecker {
  def launch(sparkClient: SparkClient, sparkDriverConfiguration: SparkDriverConfiguration): Unit = {
    if (sparkClient.isInstanceOf[IdleTracking]) {
      ExecutorHolder.scheduledExecutor.scheduleWithFixedDelay(new Runnable {
        override def run(): Unit = {
          // Recomputed on every run. The configured idle time is in seconds, so 600 becomes 600000
          // ms, and a client idle for 600001 ms triggers an IDLE shutdown with exit code 1.
          val maxIdleMillis = sparkDriverConfiguration.idleTime.get * 1000
          val ourIdleMillis = sparkClient.asInstanceOf[IdleTracking].idleTime()
          if (ourIdleMillis > maxIdleMillis) {
            SparkDriverUtils.log.info(s"We've been idle for $ourIdleMillis milliseconds which is more than the max idle time of $maxIdleMillis milliseconds")
            OrderlyShutdown.shutdown(IDLE)
          }
        }
      }, 5, 5, TimeUnit.SECONDS)
    } else {
      // No check is scheduled in this case, so this driver is never shut down for being idle.
      SparkDriverUtils.log.error(s"SparkClient of type ${sparkClient.getClass.getName} does not implement IdleTracking, so we cannot shut down the driver based on idle times")
    }
  }
}

/**
 * Utility class that runs on the driver node to facilitate node discovery and job submission by the api service.
 *
 */
class SparkDriverUtils(configuration: SparkDriverConfiguration, ignite: Ignite, objectMapper: ObjectMapper, sparkClient: SparkClient) {

  private val log = LoggerFactory.getLogger(classOf[SparkDriverUtils])

  /**
   * Must be assigned before the initialize call below, which copies it into the companion object.
   */
  val id = configuration.driverId.get
  private val scripted: Boolean = configuration.getBoolean("fusion.spark.client.scripted", false)
  log.info(s"SparkJobQueueListener with driver id $id initializing on: ${configuration.getAppHostname()}, scripted? $scripted")

  // The liveness check starts before the ready message, so the driver shuts itself down about 15
  // seconds after construction if no API node appears.
  APINodeLivenessChecker.launch(ignite)

  val hadoopHome = SparkUtil.getHadoopHome(configuration)
  if (hadoopHome != null)
    System.setProperty("hadoop.home.dir", hadoopHome)

  SparkDriverUtils.initialize(ignite, this, sparkClient)

  ignite.events().enableLocal(SparkDriverUtils.DRIVER_EXIT_EVENT, SparkDriverUtils.DRIVER_READY_EVENT)

  // Let the API nodes know this driver is ready to receive jobs
  try {
    // The message carries the driver id, this node's Ignite id, the hostname and the scripted
    // flag. With no API node in the group, send throws ClusterGroupEmptyException. The handler
    // logs the port ranges that ignitePorts expects to be open and then shuts down with
    // SERVER_EXITED.
    ignite.message(SparkDriverUtils.apiNodeCluster(ignite)).send("fusion-spark-driver", DriverReadyMessage(id, ignite.cluster().localNode().id(), myHostname, scripted));
  } catch {
    case e: ClusterGroupEmptyException => {
      log.error(s"No live API servers found! Shutting down. If there are API nodes running, ensure that all necessary ports are open between this node and all API nodes. We are currently expecting the following port ranges to be open: ${SparkDriverUtils.ignitePorts(ignite.configuration()).mkString(", ")}")
      OrderlyShutdown.shutdown(SERVER_EXITED)
    }
  }

  def cancelJob(jobid: String) = {
    log.info(s"Cancelling $jobid")
  }

  /**
   * Returns true if the Ignite cluster has any nodes
   */
  def isStarted(): Boolean = {
    // Every node in the cluster counts, including this driver's own node.
    !ignite.cluster().nodes().isEmpty
  }

  def close() = {
    // Intentionally empty
  }

  private def myHostname: String = {
    return configuration.getAppHostname
  }
}

sealed trait SerializationMethod {
  /**
   * Returns the case object itself.
   */
  def instance = this
}
case object KryoMethod extends SerializationMethod
case object JavaMethod extends SerializationMethod
case object IgniteMethod extends SerializationMethod
/**
 * deserializeSparkJob decodes bytes according to serializationMethod. As a case class holding an
 * Array, two wrappers are equal only if they share the same array object.
 */
case class SparkJobWrapper(id: String, bytes: Array[Byte], serializationMethod: SerializationMethod)

/**
 * Sent to the API nodes on the "fusion-spark-driver" topic by OrderlyShutdown; DriverReadyMessage
 * goes on the same topic from the driver constructor.
 */
case class DriverExitMessage(id: String, cause: ShutdownCause)
case class DriverReadyMessage(id: String, igniteUUID: UUID, host: String, scripted: Boolean)

/**
 * A local Ignite event of type DRIVER_READY_EVENT that exposes the ready details through
 * Java-style getters.
 */
class DriverReadyEvent(driverId: String, scripted: Boolean, hostname: String, node: ClusterNode) extends EventAdapter(node, "Driver ready", SparkDriverUtils.DRIVER_READY_EVENT) {
  def getDriverId(): String = driverId
  def isScripted(): Boolean = scripted
  def getHostname(): String = hostname
}

/**
 * A local Ignite event of type DRIVER_EXIT_EVENT that exposes the driver id and its shutdown
 * cause.
 */
class DriverExitEvent(driverId: String, cause: ShutdownCause, node: ClusterNode) extends EventAdapter(node, "Driver exiting", SparkDriverUtils.DRIVER_EXIT_EVENT) {
  def getDriverId() : String = driverId
  def getCause() : ShutdownCause = cause
}

/**
 * callShutdownHooks is the inverse of halt, which defaults to false. OrderlyShutdown uses it to
 * pick between System.exit and Runtime.halt with exitCode.
 */
sealed abstract class ShutdownCause(msg: String, code: Integer, halt: Boolean = false) {
  def instance = this
  def message(): String = msg
  def exitCode(): Integer = code
  def callShutdownHooks() = !halt
}
/**
 * Exit codes run from 1 to 6. OUT_OF_MEMORY is the only cause that sets halt, so it is the only
 * one that skips shutdown hooks.
 */
case object IDLE extends ShutdownCause("Idle shutdown", 1)
case object ERROR extends ShutdownCause("Error", 2)
case object SERVER_EXITED extends ShutdownCause("API server shut down", 3)
case object UNKNOWN extends ShutdownCause("Shut down for unknown reasons", 4)
case object ZK_DISCONNECT extends ShutdownCause("Zookeeper connection lost", 5)
case object OUT_OF_MEMORY extends ShutdownCause("Driver process ran out of memory", 6, true)

/**
 * Represents an error while attempting to run a job
 */
class SparkJobException(message: String) extends Exception(message) with Serializable

/**
 * Has the same shape as the companion's submit and cancel, except that submit accepts any SparkJob
 * and returns Any.
 */
trait SparkClientWrapper {
  def submit(job: SparkJob[_], update: (SparkJobStatus.State) => Unit): Any
  def cancel(jobId: String)
}
