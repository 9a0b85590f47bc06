package com.ixsadex.spark

import java.util.concurrent.ConcurrentHashMap

import com.ixsadex.apollo.client.ClientResourceFactory
import com.ixsadex.apollo.component.CuratorComponent
import com.ixsadex.apollo.config.CuratorConfiguration

import scala.collection.JavaConversions
import scala.collection.concurrent.Map

/**
  * Zookeeper connection string and namespace of a Fusion cluster.
  */
case class ZKConnection(zkConnect: String, zkNamespace: String)

/**
  * Returns clients used to communicate with Fusion's API.
  *
  * This object maintains a client factory instance for every Fusion ZK connection,
  * i.e. this allows talking to multiple Fusion clusters.
  *
  * @see com.ixsadex.apollo.client.ClientResourceFactory
  */
object FusionClient {

  // Cache the ClientResourceFactory instances, one per ZK connection.
  val cache: Map[ZKConnection, ClientResourceFactory] = JavaConversions.mapAsScalaConcurrentMap(new ConcurrentHashMap[ZKConnection, ClientResourceFactory](1))

  /**
    * Returns a client that is an implementation of the specified {@code resourceInterface}.
    *
    * @param resourceInterface The interface of the client to obtain.
    * @return a client.
    */
  def clientFor[T](zkConnection: ZKConnection, resourceInterface: Class[T]): T = {
    // Misses are handled under a lock, so concurrent misses for the same connection build only
    // one factory and the cache holds at most one factory per ZKConnection.
    val factory = cache.get(zkConnection) match {
      case Some(c) =>
        c
      case None    =>
        this.synchronized {
          cache.getOrElse(zkConnection, {
            val f = ClientResourceFactory.newRoundRobinClientFactory(zkConnection.zkConnect, zkConnection.zkNamespace)
            cache.putIfAbsent(zkConnection, f)
            f
          })
        }
    }
    factory.newResource(resourceInterface).asInstanceOf[T]
  }

  def getZKConnection(curatorConfiguration: CuratorConfiguration): ZKConnection = {
    // ZKConnection is a case class, so connections built from equal strings share one cached
    // factory.
    new ZKConnection(curatorConfiguration.zkConnect.get(), curatorConfiguration.namespace.get())
  }

  def getZKConnection(curatorComponent: CuratorComponent): ZKConnection = {
    new ZKConnection(curatorComponent.getZkConnect(), curatorComponent.get().getNamespace())
  }
}
