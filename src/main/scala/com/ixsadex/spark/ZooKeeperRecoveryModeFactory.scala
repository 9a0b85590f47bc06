package com.ixsadex.spark

import java.nio.ByteBuffer

import scala.collection.JavaConverters._
import scala.reflect.ClassTag
import scala.util.control.NonFatal

import org.apache.curator.framework.{CuratorFramework, CuratorFrameworkFactory}
import org.apache.curator.framework.recipes.leader.{LeaderLatch, LeaderLatchListener}
import org.apache.curator.retry.ExponentialBackoffRetry
import org.apache.spark.SparkConf
import org.apache.spark.deploy.master.{LeaderElectable, LeaderElectionAgent, PersistenceEngine, StandaloneRecoveryModeFactory}
import org.apache.spark.serializer.Serializer

/**
 * Standalone master recovery through ZooKeeper with the Curator on the class path. Spark 2.4's own
 * ZOOKEEPER mode calls the Curator 2 API, which the Curator 5 here lacks; this factory keeps the same
 * layout and settings: spark.deploy.zookeeper.url, the state under
 * spark.deploy.zookeeper.dir/master_status and the leader latch under .../leader_election.
 * Selected with spark.deploy.recoveryMode=CUSTOM and
 * spark.deploy.recoveryMode.factory=com.ixsadex.spark.ZooKeeperRecoveryModeFactory.
 */
class ZooKeeperRecoveryModeFactory(conf: SparkConf, serializer: Serializer)
  extends StandaloneRecoveryModeFactory(conf, serializer) {

  override def createPersistenceEngine(): PersistenceEngine =
    new ZooKeeperRecoveryModeFactory.ZooKeeperStateStore(conf, serializer)

  override def createLeaderElectionAgent(master: LeaderElectable): LeaderElectionAgent =
    new ZooKeeperRecoveryModeFactory.ZooKeeperLeaderLatch(conf, master)
}

object ZooKeeperRecoveryModeFactory {

  private def dir(conf: SparkConf): String = conf.get("spark.deploy.zookeeper.dir", "/spark")

  private def connect(conf: SparkConf): CuratorFramework = {
    val client = CuratorFrameworkFactory.newClient(conf.get("spark.deploy.zookeeper.url"),
      conf.getInt("spark.deploy.zookeeper.sessionTimeout", 60000), 15000, new ExponentialBackoffRetry(1000, 3))
    client.start()
    client
  }

  /** Masters' state (applications, drivers, workers), one znode per entry. */
  class ZooKeeperStateStore(conf: SparkConf, serializer: Serializer) extends PersistenceEngine with LazyLogging {
    private val zk = connect(conf)
    private val path = dir(conf) + "/master_status"
    if (zk.checkExists().forPath(path) == null) {
      zk.create().creatingParentsIfNeeded().forPath(path)
    }

    override def persist(name: String, obj: Object): Unit = {
      val bytes = serializer.newInstance().serialize(obj)
      val data = new Array[Byte](bytes.remaining())
      bytes.get(data)
      zk.create().orSetData().forPath(path + "/" + name, data)
    }

    override def unpersist(name: String): Unit = zk.delete().quietly().forPath(path + "/" + name)

    override def read[T: ClassTag](prefix: String): Seq[T] = {
      zk.getChildren.forPath(path).asScala.filter(_.startsWith(prefix)).sorted.flatMap { name =>
        val node = path + "/" + name
        try {
          Some(serializer.newInstance().deserialize[T](ByteBuffer.wrap(zk.getData.forPath(node))))
        } catch {
          case NonFatal(e) =>
            // an entry another Spark version wrote can't be read back; it is dropped like Spark does
            logger.warn(s"Dropping unreadable master state $node: $e")
            zk.delete().quietly().forPath(node)
            None
        }
      }
    }

    override def close(): Unit = zk.close()
  }

  /** Elects one master among those sharing the directory; the others stand by. */
  class ZooKeeperLeaderLatch(conf: SparkConf, val masterInstance: LeaderElectable)
    extends LeaderElectionAgent with LeaderLatchListener {
    private val zk = connect(conf)
    private val latch = new LeaderLatch(zk, dir(conf) + "/leader_election")
    latch.addListener(this)
    latch.start()

    override def isLeader(): Unit = synchronized {
      if (latch.hasLeadership) masterInstance.electedLeader()
    }

    override def notLeader(): Unit = synchronized {
      if (!latch.hasLeadership) masterInstance.revokedLeadership()
    }

    override def stop(): Unit = {
      latch.close()
      zk.close()
    }
  }
}
