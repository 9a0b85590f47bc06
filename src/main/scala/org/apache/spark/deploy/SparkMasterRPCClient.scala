/*
 * Keeps one client-mode Spark RPC environment and a reference to the standalone master's endpoint,
 * and uses them to ask the master for its state. Both are created lazily and reused across calls.
 * getMasterState makes sure they exist, then sends RequestMasterState synchronously. On any
 * failure it tears both down through stop and retries recursively. stop clears both fields, so the
 * next start builds a fresh environment.
 */
package org.apache.spark.deploy

import java.io.Closeable

import com.google.inject.Singleton
import com.ixsadex.apollo.component.ConfigurationComponent
import org.apache.spark.{SparkConf, SecurityManager}
import org.apache.spark.deploy.DeployMessages.{RequestMasterState, MasterStateResponse}
import org.apache.spark.deploy.master.Master
import org.apache.spark.rpc.{RpcAddress, RpcEndpointRef, RpcEnv}
import org.slf4j.LoggerFactory

@Singleton
class SparkMasterRPCClient() extends Closeable {

  import SparkMasterRPCClient._

  val logger = LoggerFactory.getLogger(classOf[SparkMasterRPCClient])
  var rpcEnv: Option[RpcEnv] = None
  var masterRpcEndpointRef: Option[RpcEndpointRef] = None

  /**
   * Creates the environment only when none is held. Each RPC setting is read from config, with
   * string defaults of "120" for the timeouts and "3" for retries and retry wait.
   */
  def startRpcEnvIfNotRunning(masterUrl: String, config: ConfigurationComponent): Unit = {
    if (rpcEnv.isEmpty) {
      val sparkConf = new SparkConf(true)
      sparkConf.set("spark.rpc.askTimeout", config.getString("spark.rpc.askTimeout", "120"))
      sparkConf.set("spark.network.timeout", config.getString("spark.network.timeout", "120"))
      sparkConf.set("spark.rpc.numRetries", config.getString("spark.rpc.numRetries", "3"))
      sparkConf.set("spark.rpc.retry.wait", config.getString("spark.rpc.retry.wait", "3"))
      sparkConf.set("spark.rpc.askTimeout", config.getString("spark.rpc.askTimeout", "120"))

      // The environment binds the app hostname and the fixed port from the companion object, and
      // uses ENDPOINT_NAME as its name.
      rpcEnv = Some(RpcEnv.create(ENDPOINT_NAME, config.getAppHostname, port, sparkConf,
        new SecurityManager(sparkConf), clientMode = true))
      masterRpcEndpointRef = Some(rpcEnv.get.setupEndpointRef(RpcAddress.fromSparkURL(masterUrl), Master.ENDPOINT_NAME))
    }

    // Covers an environment that is still held while its endpoint reference has been cleared.
    if (masterRpcEndpointRef.isEmpty) {
      masterRpcEndpointRef = Some(rpcEnv.get.setupEndpointRef(RpcAddress.fromSparkURL(masterUrl), Master.ENDPOINT_NAME))
    }
  }

  /**
   * Each failure stops and restarts the environment, then recurses with retries - 1, so retries =
   * 3 allows up to four asks (3, 2, 1, 0). At 0 the error is wrapped and thrown. That throw
   * surfaces in the caller as "Exception starting RPC environment", because the nested call sits
   * inside the inner try.
   */
  def getMasterState(masterUrl: String, config: ConfigurationComponent, retries: Int = 3): MasterStateResponse = {
    try {
      startRpcEnvIfNotRunning(masterUrl, config)
      val stateResponse = masterRpcEndpointRef.get.askSync[MasterStateResponse](RequestMasterState)
      stateResponse
    } catch {
      case e: Throwable =>
        logger.error(s"Error getting response from Master RPC. Exception: ${e}")
        if (retries > 0) {
          try {
            stop()
            startRpcEnvIfNotRunning(masterUrl, config)
            return getMasterState(masterUrl, config, retries - 1)
          } catch {
            case e: Throwable => throw new Exception("Exception starting RPC environment", e)
          }
        }
        throw new Exception(s"Exception getting response from Spark master", e)
    }
  }

  /**
   * Failures are only logged as warnings, so close never throws. If a shutdown throws, the fields
   * keep their old values.
   */
  def stop(): Unit =
    try {
      // Stop RPC environment
      logger.info("Stopping RPC endpoint and shutting down RPC client")
      if (masterRpcEndpointRef.isDefined && rpcEnv.isDefined) {
        rpcEnv.get.stop(masterRpcEndpointRef.get)
        rpcEnv.get.shutdown()
      }
      if (rpcEnv.isDefined)
        rpcEnv.get.shutdown()
      // Forget the stopped environment so the next start creates a fresh one
      masterRpcEndpointRef = None
      rpcEnv = None
    } catch {
      case e: Throwable => logger.warn(s"Error stopping RPC: $rpcEnv. Exception: $e")
    }

  override def close(): Unit = stop()
}

object SparkMasterRPCClient {

  /**
   * Port used by every RpcEnv this client creates.
   */
  val port: Int = 8603
  val ENDPOINT_NAME = "fusion-api"
}
