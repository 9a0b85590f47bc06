/*
 * Supports custom script jobs in a Spark shell. It reads setup properties once from a file named
 * by a system property and looks them up trimmed, with defaults. It also points log4j at a
 * scripted-job XML under FUSION_HOME, sets per-run MDC values and ends the JVM on success.
 */
package com.ixsadex.spark.util

import java.util.Properties
import java.io._

import com.ixsadex.spark.SparkUtil
import org.apache.log4j.LogManager

object SparkShellSupport {

  val RUNNING_MARKER = ">>> RUNNING CUSTOM SCRIPT JOB <<<"

  val jobSetupPropsArgKey = "fusion.job.setup.props"

  /**
   * Lazy, so the file is read on the first prop call; the system property must be set before then,
   * and later changes are ignored.
   */
  lazy val props = loadProps()

  /**
   * Exits with status 0, so nothing after this call runs.
   */
  def onJobSuccess(): Unit = {
    LogManager.getRootLogger.info("Custom script job '"+System.getProperty("fusion.job.id")+"' completed.")
    println("\nSUCCESS")
    System.exit(0)
  }

  def initLog4jForScript(jobId: String, jobRunId: String) = {

    val fusionHome = System.getenv("FUSION_HOME")
    if (fusionHome != null && !fusionHome.isEmpty) {

      val log4jXmlFilePath = SparkUtil.pathToConfigFile(fusionHome, "spark-driver-scripted-log4j.xml", "var", "spark-worker").toString
      try {
        val log4jXmlFile = new File(log4jXmlFilePath)
        if (log4jXmlFile.isFile) {
          // The environment value is copied into the system property only when it is unset.
          if (System.getProperty("FUSION_HOME") == null)
            System.setProperty("FUSION_HOME", fusionHome)

          org.apache.log4j.xml.DOMConfigurator.configure(log4jXmlFile.getAbsolutePath)
        } else {
          LogManager.getRootLogger.warn(s"Fusion log4j properties file '$log4jXmlFilePath' for scripted jobs not found!")
        }

        // set the MDC log vars for this job run
        SparkUtil.fillMDCProperties(jobRunId, jobId, null, SparkUtil.DEFAULT_SCRIPTED_SERVICE_MDC_VALUE, null)
      } catch {
        // Errors propagate, while any other failure is only logged and leaves the current log4j
        // setup in place.
        case le: Error => throw le
        case e: Throwable => LogManager.getRootLogger.warn(s"Failed to re-configure log4j using $log4jXmlFilePath due to: $e")
      }
    } else {
      LogManager.getRootLogger.warn(s"FUSION_HOME env var not set! Cannot configure spark-driver-scripted-log4j.xml log settings")
    }
  }

  def loadProps(): Properties = {
    val props = new Properties()
    val arg = System.getProperty(jobSetupPropsArgKey)
    // An unset or empty property yields empty Properties, so every lookup returns None.
    if (arg != null && !arg.isEmpty) {
      val propsFile = new File(arg)
      if (propsFile.isFile) {
        val reader = new FileReader(propsFile)
        try {
          props.load(reader)
        } catch {
          // Read failures are reported on stderr only, which can leave props partly loaded; the
          // reader is still closed.
          case e: IOException => {
            scala.Console.err.println(s"ERROR: Failed to read properties from $arg due to: $e")
          }
        } finally {
          reader.close()
        }
      } else {
        scala.Console.err.println(s"$arg not found! Job setup properties support not available! Check the value of your `--setup-props` option.")
      }
    }
    props
  }

  def prop(propName: String, defaultValue: String): String = {
    val maybe = prop(propName)
    // The default also applies when the value is blank.
    if (maybe.isDefined) maybe.get else defaultValue
  }

  def prop(propName: String): Option[String] = {
    val propVal = props.getProperty(propName)
    // Values are trimmed, so "  x " gives Some("x") and "   " gives None.
    if (propVal != null && !propVal.trim.isEmpty)
      Some(propVal.trim)
    else
      None
  }
}
