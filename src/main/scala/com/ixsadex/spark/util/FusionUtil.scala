/*
 * Finds a collection through a client built from a ZooKeeper connection, by its id or by its Solr
 * name, and attaches its features before returning it. getZkHost then maps that collection to the
 * connect string of its search cluster, which it takes from an injected store. When no connection
 * is passed, one is built from the curator.zk.connect and curator.namespace system properties.
 */
package com.ixsadex.spark.util

import com.ixsadex.apollo.client.resources.CollectionClientResource
import com.ixsadex.apollo.common.models.{Collection, Feature}
import com.ixsadex.apollo.component.SearchClusterStore
import com.ixsadex.apollo.security.AuthorizationContext
import com.ixsadex.spark.job.SparkJobInjector
import com.ixsadex.spark.{FusionClient, ZKConnection}

import scala.collection.JavaConverters._

object FusionUtil {
  /**
   * Collections are checked in listing order, id before Solr name for each one, so the first
   * collection that matches either way wins.
   */
  def getCollection(collectionId: String, zkConnection: ZKConnection): Collection = {
    val collectionClientResource = FusionClient.clientFor(zkConnection, classOf[CollectionClientResource])
    val collections = collectionClientResource.getCollections(AuthorizationContext.DEFAULT).asScala
    for (coll <- collections) {
      if (coll.id == collectionId) {
        return FusionUtil.updateCollectionWithFeatures(coll, zkConnection, collectionClientResource)
      }
      val solrParams = coll.solrParams
      if (solrParams != null) {
        val name: String = solrParams.name
        if (name != null && name == collectionId) {
          return FusionUtil.updateCollectionWithFeatures(coll, zkConnection, collectionClientResource)
        }
      }
    }
    // Reached when nothing matched, including an empty listing; the message includes the whole
    // listing.
    throw new Exception(s"Collection $collectionId not found among $collections")
  }

  /**
   * Mutates and returns the same instance, storing each feature under its name, so a later feature
   * with a repeated name overwrites an earlier one.
   */
  def updateCollectionWithFeatures(collection : Collection, zkConnection: ZKConnection, collectionClientResource: CollectionClientResource ): Collection = {
    val features: List[Feature] = listFeatures(collection.id, zkConnection, collectionClientResource).asScala.toList
    for (f <- features) {
      collection.setFeature(f.name, f)
    }
    collection
  }

  def listFeatures(collection: String, zKConnection: ZKConnection, collectionClientResource: CollectionClientResource ): java.util.List[Feature] = {
    collectionClientResource.listFeatures(collection)
  }

  def getZkHost(collectionId: String): String = {
    getZkHost(collectionId, getApiZKConnection)
  }

  def getZkHost(collectionId: String, zkConnection: ZKConnection): String = {
    val collection = FusionUtil.getCollection(collectionId, zkConnection)
    // The store comes from the job injector, not from the zkConnection argument.
    val searchClusterStore: SearchClusterStore = SparkJobInjector.get.getInstance(classOf[SearchClusterStore])
    val searchCluster = searchClusterStore.getItem(collection.searchClusterId)
    // An empty Optional means the collection's searchClusterId has no stored cluster.
    if (searchCluster.isPresent) {
      searchCluster.get().getConnectString
    } else {
      throw new Exception("Search cluster not found for collection " + collectionId)
    }
  }

  def getApiZKConnection: ZKConnection = {
    val curatorZKConnect = System.getProperty("curator.zk.connect")
    // The namespace falls back to "core", but the connect string has no default and must be set.
    val curatorNamespace = System.getProperty("curator.namespace", "core")
    if (curatorZKConnect == null) {
      throw new Exception("System property curator.zk.connect not defined");
    }
    new ZKConnection(curatorZKConnect, curatorNamespace)
  }
}
