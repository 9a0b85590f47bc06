package com.ixsadex.spark.job.sql

import com.ixsadex.spark.ml.recommenders.SolrCollection
import com.ixsadex.spark.util.ConfigurationConstants.{ACCUMULATOR_NAME, SOLR_COLLECTION_PARAM, SOLR_ZK_HOST_PARAM}
import com.ixsadex.spark.util.{Constants, SolrSupport}
import com.ixsadex.spark.{SolrRelation, SparkSolrAccumulatorContext}
import org.apache.solr.client.solrj.SolrQuery
import org.apache.solr.client.solrj.response.QueryResponse
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, SaveMode}
import org.slf4j.LoggerFactory

/** The Solr operations a loader job performs on its output collection. */
trait SolrDAO extends Serializable {
  def collectionId: String

  /** The options with their secrets (e.g. passwords, "$CONFIG:<property>" references) decrypted. */
  def decryptOptions(opts: Map[String, String]): Map[String, String]

  def commit(): Unit

  def optimize(maxSegments: Integer): Unit

  def query(query: SolrQuery): QueryResponse

  def deleteByQuery(query: String): Unit

  /** Adds the fields the collection's schema lacks; returns their names. */
  def addFields(schema: StructType): Set[String]

  /** Writes the frame to the collection; returns the number of docs sent, if known. */
  def save(df: DataFrame, opts: Map[String, String]): Option[Long]
}

/** SolrDAO on a SolrCloud collection, through the shared CloudSolrClient and the "solr" data source. */
class DefaultSolrDAO(val jobId: String, val solrCollection: SolrCollection) extends SolrDAO {

  @transient private lazy val log = LoggerFactory.getLogger(classOf[DefaultSolrDAO])

  override def collectionId: String = solrCollection.aliasedSolrCollectionName.getOrElse(solrCollection.collectionName)

  private def client = SolrSupport.getCachedCloudClient(solrCollection.zkConnect)

  @transient private lazy val decryptor: AnyRef =
    Class.forName("com.ixsadex.spark.SparkSecretDecryptor").getConstructor().newInstance().asInstanceOf[AnyRef]

  private def isSecret(key: String, value: String): Boolean =
    key.toLowerCase.endsWith("password") || value.toUpperCase.startsWith("$CONFIG:")

  override def decryptOptions(opts: Map[String, String]): Map[String, String] = {
    if (!opts.exists { case (k, v) => v != null && isSecret(k, v) }) return opts
    val decrypt = decryptor.getClass.getMethod("decrypt", classOf[String])
    opts.map { case (k, v) =>
      if (v != null && isSecret(k, v)) k -> decrypt.invoke(decryptor, v).asInstanceOf[String] else k -> v
    }
  }

  override def commit(): Unit = client.commit(collectionId)

  override def optimize(maxSegments: Integer): Unit = client.optimize(collectionId, true, true, maxSegments)

  override def query(query: SolrQuery): QueryResponse = client.query(collectionId, query)

  override def deleteByQuery(query: String): Unit = client.deleteByQuery(collectionId, query)

  override def addFields(schema: StructType): Set[String] =
    SolrRelation.addNewFieldsToSolrIfNeeded(schema, solrCollection.zkConnect, collectionId, SolrSupport.getSolrVersion(solrCollection.zkConnect))

  override def save(df: DataFrame, opts: Map[String, String]): Option[Long] = {
    val accName = s"solr-loader-$jobId-${System.nanoTime}"
    val writeOpts = Map(SOLR_ZK_HOST_PARAM -> solrCollection.zkConnect, SOLR_COLLECTION_PARAM -> collectionId) ++
      decryptOptions(opts) + (ACCUMULATOR_NAME -> accName)
    df.write.format(Constants.SOLR_FORMAT).options(writeOpts).mode(SaveMode.Append).save()
    val sent = SparkSolrAccumulatorContext.getAccumulator(accName).map(_.count)
    SparkSolrAccumulatorContext.remove(accName)
    log.info(s"Saved ${sent.getOrElse("?")} docs to $collectionId")
    sent
  }
}

/** What a loader job did: rows written to the output collection and when it started and finished. */
case class SparkSQLLoaderOutput(
    jobConfigId: String,
    jobRunId: String,
    startTimeNanos: Long,
    rowsOutput: Long,
    doneTimeNanos: Long,
    outputCollection: String)
