package com.ixsadex.spark.util

import java.net.{ConnectException, SocketException}
import java.util.Optional
import java.util.concurrent.{ConcurrentHashMap, TimeUnit}

import com.ixsadex.spark.SparkSolrAccumulator
import org.apache.http.NoHttpResponseException
import org.apache.solr.client.solrj.SolrServerException
import org.apache.solr.client.solrj.impl.{CloudSolrClient, HttpSolrClient}
import org.apache.solr.client.solrj.request.UpdateRequest
import org.apache.solr.common.SolrInputDocument
import org.apache.spark.rdd.RDD
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

/**
 * Shared Solr clients (one CloudSolrClient per ZooKeeper connect string and JVM) and the
 * indexing of documents from Spark.
 */
object SolrSupport {

  private val log = LoggerFactory.getLogger("com.ixsadex.spark.util.SolrSupport")

  /** System property naming the FusionAuthHttpClient subclass used to build authenticated clients. */
  val AUTH_CONFIGURER_CLASS: String = "solr.httpclient.configurer"

  private val cachedClients = new ConcurrentHashMap[String, CloudSolrClient]()

  def getCachedCloudClient(zkHost: String): CloudSolrClient =
    cachedClients.computeIfAbsent(zkHost, (zk: String) => getNewCloudClient(zk))

  def getNewCloudClient(zkHost: String): CloudSolrClient = {
    val (hosts, chroot) = parseZkHost(zkHost)
    val builder = new CloudSolrClient.Builder(hosts.asJava, Optional.ofNullable(chroot.orNull))
    authHttpClientBuilder(zkHost).foreach(b => builder.withHttpClient(b.build().getHttpClient))
    val client = builder.build()
    client.connect()
    log.info(s"Created a new CloudSolrClient for $zkHost")
    client
  }

  /** The builder of the configured FusionAuthHttpClient, if the system property names one. */
  private def authHttpClientBuilder(zkHost: String): Option[HttpSolrClient.Builder] = {
    val configurer = System.getProperty(AUTH_CONFIGURER_CLASS)
    if (configurer == null || configurer.isEmpty) return None
    val impl = Class.forName(configurer).getConstructor(classOf[String]).newInstance(zkHost).asInstanceOf[FusionAuthHttpClient]
    Option(impl.getHttpClientBuilder)
  }

  /** Splits "h1:2181,h2:2181/chroot" into its hosts and chroot. */
  def parseZkHost(zkHost: String): (List[String], Option[String]) = {
    val at = zkHost.indexOf('/')
    val (hosts, chroot) = if (at >= 0) (zkHost.substring(0, at), Some(zkHost.substring(at))) else (zkHost, None)
    (hosts.split(",").map(_.trim).filter(_.nonEmpty).toList, chroot.filter(_ != "/"))
  }

  /** Base URL of one live Solr node, ending with "/", e.g. "http://host:8983/solr/". */
  def getSolrBaseUrl(zkHost: String): String = {
    val client = getCachedCloudClient(zkHost)
    val liveNodes = client.getZkStateReader.getClusterState.getLiveNodes
    if (liveNodes.isEmpty) throw new IllegalStateException(s"No live Solr nodes found for $zkHost")
    val baseUrl = client.getZkStateReader.getBaseUrlForNodeName(liveNodes.iterator().next())
    if (baseUrl.endsWith("/")) baseUrl else baseUrl + "/"
  }

  /** The Solr version reported by the system info handler of a live node, e.g. "8.11.2". */
  def getSolrVersion(zkHost: String): String = {
    val baseUrl = getSolrBaseUrl(zkHost)
    val client = new HttpSolrClient.Builder(baseUrl.stripSuffix("/")).build()
    try {
      val req = new org.apache.solr.client.solrj.request.GenericSolrRequest(
        org.apache.solr.client.solrj.SolrRequest.METHOD.GET, "/admin/info/system", new org.apache.solr.common.params.ModifiableSolrParams())
      val rsp = client.request(req)
      val lucene = rsp.get("lucene").asInstanceOf[org.apache.solr.common.util.NamedList[AnyRef]]
      String.valueOf(lucene.get("solr-spec-version"))
    } finally {
      client.close()
    }
  }

  /** True when version (e.g. "7.6.0" or "8.11.2-SNAPSHOT") is at least major.minor.trivial. */
  def isSolrVersionAtleast(version: String, major: Int, minor: Int, trivial: Int): Boolean = {
    if (version == null) return false
    val parts = version.split("[.-]").take(3).map(p => scala.util.Try(p.takeWhile(_.isDigit).toInt).getOrElse(0)).padTo(3, 0)
    val actual = (parts(0), parts(1), parts(2))
    import scala.math.Ordering.Implicits._
    actual >= ((major, minor, trivial))
  }

  /**
   * Sends the documents of each partition to the collection in batches of batchSize. The count of
   * docs sent is added to the accumulator, if one is given.
   */
  def indexDocs(
      zkHost: String,
      collection: String,
      batchSize: Int,
      rdd: RDD[SolrInputDocument],
      commitWithin: Option[Int] = None,
      accumulator: Option[SparkSolrAccumulator] = None): Unit = {
    rdd.foreachPartition(docs => {
      val solrClient = getCachedCloudClient(zkHost)
      val batch = new java.util.ArrayList[SolrInputDocument]()
      var numDocs: Long = 0
      docs.foreach(doc => {
        batch.add(doc)
        if (batch.size() >= batchSize) {
          numDocs += batch.size()
          sendBatchToSolrWithRetry(zkHost, solrClient, collection, batch.asScala, commitWithin)
          accumulator.foreach(_.add(batch.size().toLong))
          batch.clear()
        }
      })
      if (!batch.isEmpty) {
        numDocs += batch.size()
        sendBatchToSolrWithRetry(zkHost, solrClient, collection, batch.asScala, commitWithin)
        accumulator.foreach(_.add(batch.size().toLong))
        batch.clear()
      }
      log.debug(s"Sent $numDocs docs to $collection")
    })
  }

  /** Sends one batch; on a communication error it waits and tries once more. */
  def sendBatchToSolrWithRetry(
      zkHost: String,
      solrClient: CloudSolrClient,
      collection: String,
      batch: Iterable[SolrInputDocument],
      commitWithin: Option[Int]): Unit = {
    try {
      sendBatchToSolr(solrClient, collection, batch, commitWithin)
    } catch {
      case e: Exception if shouldRetry(e) =>
        log.error(s"Send batch of ${batch.size} docs to $collection failed due to: $e; retrying in 2 seconds")
        TimeUnit.SECONDS.sleep(2)
        sendBatchToSolr(solrClient, collection, batch, commitWithin)
    }
  }

  def sendBatchToSolr(solrClient: CloudSolrClient, collection: String, batch: Iterable[SolrInputDocument], commitWithin: Option[Int]): Unit = {
    val req = new UpdateRequest()
    req.setParam("collection", collection)
    commitWithin.foreach(ms => req.setCommitWithin(ms))
    req.add(batch.asJavaCollection)
    solrClient.request(req, collection)
  }

  private def shouldRetry(e: Throwable): Boolean = {
    var cause = e
    while (cause != null) {
      cause match {
        case _: ConnectException | _: SocketException | _: NoHttpResponseException | _: SolrServerException => return true
        case _ =>
      }
      cause = cause.getCause
    }
    false
  }
}
