/*
 * Stand-in for spark-jobserver's JobServer (a host program that runs Spark contexts and jobs for
 * remote clients), which no registry serves and which is not rebuilt here. Its main reads the
 * configuration file JobServerComponent writes and says that no job server is hosted.
 */
package spark.jobserver

import java.io.File

import com.typesafe.config.ConfigFactory
import org.slf4j.LoggerFactory

object JobServer {
  def main(args: Array[String]): Unit = {
    val config = ConfigFactory.parseFile(new File(args(0)))
    LoggerFactory.getLogger(getClass).warn(s"No Spark job server is hosted here; its configuration ${args(0)} names ${config.entrySet().size()} entries")
  }
}
