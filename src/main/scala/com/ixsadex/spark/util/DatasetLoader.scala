/*
 * Reads Solr-backed Spark datasets and writes them back, plus a few column-building helpers. A
 * read starts at formReadOpts, which builds options from a SolrIOJobConfig. resolveCollection,
 * through getTimePartitionOpts, then swaps a time-partitioned collection for its matching
 * partitions. loadData adds a ZooKeeper host, loads with the given format and may sample. A write
 * picks an output collection, merges the frame options, saves and may commit. The other helpers
 * add tracking columns, send atomic updates after creating any missing fields, flatten
 * multi-valued text and build weighted concatenated text columns.
 */
package com.ixsadex.spark.util

import java.util.Collections

import scala.collection.JavaConverters._
import com.google.common.base.Optional
import com.ixsadex.apollo.common.models.{Collection, Feature, PartitionByTimeFeature}
import com.ixsadex.spark.{SolrConf, SolrRelation, SparkSolrAccumulator, SparkSolrAccumulatorContext, TimePartitioningQuery}
import com.ixsadex.spark.job.config.ml.SolrIOJobConfig
import com.ixsadex.spark.util.ConfigurationConstants._
import org.apache.commons.lang3.StringUtils
import org.apache.solr.client.solrj.SolrQuery
import org.apache.solr.common.SolrInputDocument
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{Column, DataFrameReader, DataFrameWriter, Dataset, Row, SparkSession, functions}
import org.apache.spark.sql.types.DataType
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

/**
 * Its only use here is to name the logger below.
 */
class DatasetLoader

object DatasetLoader {

  val LOG: Logger = LoggerFactory.getLogger(classOf[DatasetLoader])

  /**
   * A call to solr with a String selects this extension, while a call with a SolrIOJobConfig
   * selects SolrIOJobConfigLoader; the default query "*:*" matches every document.
   */
  implicit class SolrReader(reader : DataFrameReader) {
    def solr(collection:String, query:String = "*:*"): Dataset[Row] = {
      reader.format("solr").option("collection", collection).option("query", query).load
    }
  }

  implicit class SafeSolrIOJobConfig(config : SolrIOJobConfig) {
    /**
     * formReadOpts relies on this, so a null and an empty field list both fall back to the default
     * source fields.
     */
    def isSetSourceFields(): Boolean = config.getSourceFields != null && config.getSourceFields.nonEmpty

    def isSetOutputCollection(): Boolean = config.getOutputCollection != null && config.getOutputCollection.nonEmpty
  }

  implicit class SolrIOJobConfigLoader(reader: DataFrameReader) {

    def solr(config : SolrIOJobConfig) : Dataset[Row] = solr(config, formReadOpts(config))

    def solr(config : SolrIOJobConfig, opts : Map[String, String]) : Dataset[Row] = {
      val data = loadData(opts, config.getDataFormat)
      // Only a fraction below 1 samples, without replacement and seeded so reruns repeat; 0.25
      // logs "25.0%" and keeps about a quarter of the rows, while 1 or more returns the data as
      // loaded.
      if (config.getTrainingDataSamplingFraction < 1) {
        LOG.info("downsampling to {}%", config.getTrainingDataSamplingFraction * 100)
        data.sample(withReplacement = false, config.getTrainingDataSamplingFraction, config.getRandomSeed)
      } else {
        data
      }
    }

    def loadData(opts: Map[String, String], dataFormat: String): Dataset[Row] = {
      // The collection key is required because the ZooKeeper host and the partition lookup are
      // both derived from it.
      if (!opts.contains(SOLR_COLLECTION_PARAM)) throw new Exception("Collection not defined in opts Map")
      val loadOpts = if (!opts.contains(SOLR_ZK_HOST_PARAM)) opts ++ Map(SOLR_ZK_HOST_PARAM -> FusionUtil.getZkHost(opts(SOLR_COLLECTION_PARAM))) else opts
      // If PARTITION_BY is already set, the collection is taken as already resolved; otherwise
      // resolveCollection may replace it with a comma-joined partition list.
      val collection = if (opts.contains(PARTITION_BY)) Some(opts(SOLR_COLLECTION_PARAM)) else resolveCollection(loadOpts)
      val readOpts = if (collection.isDefined) loadOpts.updated(SOLR_COLLECTION_PARAM, collection.get) else loadOpts
      LOG.info("loading data from {}:{}", Array(dataFormat, readOpts.mkString("{",",","}")): _*)
      // load data from Solr
      reader.format(dataFormat).options(readOpts).load
    }

    def loadData(opts: Map[String, String]): Dataset[Row] = {
      loadData(opts, Constants.SOLR_FORMAT)
    }

    def count(opts : Map[String, String]) : Long = {
      // Both collection and zkHost are read with .get, so opts must carry them or this throws.
      val solrConf = new SolrConf(opts)
      val solrQuery : SolrQuery = SolrRelation.buildQuery(solrConf)
      SolrQuerySupport.getNumDocsFromSolr(solrConf.getCollection.get, solrConf.getZkHost.get, Some.apply(solrQuery))
    }

  }

  implicit class AddJobTrackingFields(df: Dataset[Row]) {
    /**
     * Each method adds a constant string column, and withColumn replaces an existing column of the
     * same name.
     */
    def withJobRunId(jobRunId : String) : Dataset[Row] = df.withColumn("job_run_id_s", lit(jobRunId))
    def withJobConfigId(jobConfigId : String) : Dataset[Row] = df.withColumn("job_config_id_s", lit(jobConfigId))
    def withAggrIds(aggr_id_s : String) : Dataset[Row] = df.withColumn("aggr_id_s", lit(aggr_id_s))
  }

  implicit class SolrIOJobConfigWriter(writer: DataFrameWriter[Row]) {

    def solr(config : SolrIOJobConfig, defaultOutputCollection : Option[String] = None, overwriteOutputCollection : Option[String] = None, commit : Boolean = false) : Unit = {
      // Precedence is overwriteOutputCollection, then the config value, then
      // defaultOutputCollection; an override that is null or empty also falls through to the
      // default.
      var outputCollection = overwriteOutputCollection.getOrElse(config.getOutputCollection)
      if (outputCollection == null || outputCollection.isEmpty) {
        if(!defaultOutputCollection.isDefined)
          throw new IllegalArgumentException(s"No output collection configured! Job configuration: $config")
        else
          outputCollection = defaultOutputCollection.get
      }

      val zkHost = FusionUtil.getZkHost(outputCollection)
      // Frame config options sit on the right of ++, so they override the collection, the 30000 ms
      // commit-within and the ZooKeeper host set here.
      val writeOpts = Map(SOLR_COLLECTION_PARAM -> outputCollection, COMMIT_WITHIN_MILLI_SECS -> "30000", SOLR_ZK_HOST_PARAM -> zkHost) ++ Option(config.getTrainingDataFrameConfigOptions).map(_.asScala).getOrElse(Map[String, String]())
      writeToSolr(writeOpts, config.getDataFormat)
      // The commit runs only after save returns, so the written documents become visible without
      // waiting for commit-within.
      if (commit)
        com.ixsadex.spark.util.SolrSupport.getCachedCloudClient(zkHost).commit(outputCollection)
    }

    def writeToSolr(opts: Map[String, String], dataFormat: String): Unit = {
      // A ZooKeeper host is looked up only when it is missing and a collection is named; otherwise
      // opts pass through unchanged.
      val zkHost = if (!opts.contains(SOLR_ZK_HOST_PARAM) && opts.contains(SOLR_COLLECTION_PARAM)) Some(FusionUtil.getZkHost(opts(SOLR_COLLECTION_PARAM))) else None
      val writeOpts = if (zkHost.isDefined) opts ++ Map(SOLR_ZK_HOST_PARAM -> zkHost.get) else opts

      LOG.info("saving to {}:{} (write options: {})", dataFormat, writeOpts.get(SOLR_COLLECTION_PARAM), writeOpts.mkString("{",",","}"))

      // ready to write to Solr
      writer.format(dataFormat).options(writeOpts).save()
    }

    def writeToSolr(opts: Map[String, String]): Unit = {
      writeToSolr(opts, Constants.SOLR_FORMAT)
    }
  }

  def formReadOpts(config : SolrIOJobConfig) : Map[String, String] = {
    val zkHost = FusionUtil.getZkHost(config.getTrainingCollection)

    val startOpts = Map[String, String](
      SOLR_ZK_HOST_PARAM -> zkHost,
      SOLR_COLLECTION_PARAM -> config.getTrainingCollection,
      SOLR_QUERY_PARAM -> config.getTrainingDataFilterQuery,
      FLATTEN_MULTIVALUED -> "false")

    // Frame config options are the base layer, and "filters" is copied from additional properties
    // only when the frame options lack it.
    var extraOpts : Map[String, String] = Option(config.getTrainingDataFrameConfigOptions).map(_.asScala.toMap).getOrElse(Map[String, String]())
    if (!extraOpts.contains("filters") && config.getAdditionalProperties.containsKey("filters")) {
      extraOpts ++= Map("filters" -> config.getAdditionalProperties.get("filters").toString)
    }
    // startOpts is on the right of ++, so its ZooKeeper host, collection, query, flatten setting
    // and field list win over same-named frame options; the field list is the sourceFields, else
    // the default source fields if non-null, else unset.
    val opts = extraOpts ++ (if (config.isSetSourceFields) startOpts.updated(SOLR_FIELD_PARAM, config.getSourceFields) else {
      val maybeDefaultSourceFields : Option[String] = Option(config.getDefaultSourceFields)
      if (maybeDefaultSourceFields.isDefined) {
        LOG.info(s"No user-supplied sourceFields, using default for job: {}", maybeDefaultSourceFields.get)
        startOpts.updated(SOLR_FIELD_PARAM, maybeDefaultSourceFields.get)
      } else {
        startOpts
      }
    })

    // For a time-partitioned collection this yields the partitions matching the query in place of
    // the collection name.
    val collection = resolveCollection(opts)
    if (collection.isDefined) opts.updated(SOLR_COLLECTION_PARAM, collection.get) else opts
  }

  def getTimePartitionOpts(opts: Map[String, String]): Map[String, String] = {
    // if this isn't a partitioned dataset, then just return opts vs. resolving partitions
    if (opts.contains(PARTITION_BY) || !opts.contains(SOLR_COLLECTION_PARAM)) return opts
    // A comma in the name means a list of collections, which is returned unchanged without a
    // lookup.
    val collection = opts("collection")
    // only a single collection is looked up for time partitioning
    val collectionSplit = collection.split(",")
    if (collectionSplit.length == 1) {
      // Only a single name reaches the API lookup of the collection's "partitionByTime" feature.
      val fusionColl: Collection = FusionUtil.getCollection(collection, FusionUtil.getApiZKConnection)
      // TODO: Handle collection not found (404)
      val partitionFeature: Optional[Feature] = fusionColl.getFeature("partitionByTime")
      return getTimePartitionOpts(opts, partitionFeature)
    }
    opts
  }

  /**
   * Partition options are added only when the feature is present and enabled, and they override
   * same-named keys in opts; an absent or disabled feature returns opts unchanged.
   */
  def getTimePartitionOpts(opts: Map[String, String], partitionFeature: Optional[Feature]): Map[String, String] = {
    val partitionOpts = mutable.Map[String, String]()
    // TODO: Handle collection not having feature
    if (partitionFeature.isPresent) {
      // TODO: Handle feature not being enabled
      if (partitionFeature.get().enabled) {
        val timeFeature = PartitionByTimeFeature.fromFeature(partitionFeature.get())
        partitionOpts += (PARTITION_BY -> "time")
        partitionOpts += (TIME_PERIOD -> timeFeature.timePeriod)
        partitionOpts += (DATETIME_PATTERN -> timeFeature.getDateTimePattern)
        partitionOpts += (TIMESTAMP_FIELD_NAME -> timeFeature.timestampFieldName)
        partitionOpts += (TIMEZONE_ID -> timeFeature.getTimezoneId)
        // maxActivePartitions may be null, so the key is set only when the feature carries a
        // value.
        if (timeFeature.maxActivePartitions != null) partitionOpts += (MAX_ACTIVE_PARTITIONS -> String.valueOf(timeFeature.maxActivePartitions))
      }
    }
    opts ++ partitionOpts.toMap
  }

  /**
   * With partitioning, the query's partitions are returned comma-joined, so partitions "a" and "b"
   * give Some("a,b"); with no partitions or no partitioning, the collection value from opts is
   * returned, which can be None.
   */
  def resolveCollection(opts: Map[String, String]): Option[String] = {
    val retained = getTimePartitionOpts(opts)
    if (retained.contains(PARTITION_BY)) {
      val solrConf = new SolrConf(retained)
      val timePartitioningQuery = new TimePartitioningQuery(solrConf, SolrRelation.buildQuery(solrConf))
      val partitions = timePartitioningQuery.getPartitionsForQuery()
      if (partitions.nonEmpty) {
        return Some(partitions.mkString(","))
      }
    }
    return retained.get(SOLR_COLLECTION_PARAM)
  }

  /**
    * Given an outputDF to send to Solr and a collection, upload the rows as atomic updates to Solr while also
    * dynamically adding any new fields needed.
    */
  def sendAtomicAddsToSolr(outputDF : Dataset[Row], collectionId : String, idField : String, zkHost : String) : Long = {
    val outputSchema = outputDF.schema
    LOG.info(s"Sending atomic updates to $collectionId with output schema: ${outputSchema.mkString(", ")}")

    // do we need to add any new fields for the output?
    val fieldsAdded = com.ixsadex.spark.SolrRelation.addNewFieldsToSolrIfNeeded(outputSchema, zkHost, collectionId, SolrSupport.getSolrVersion(zkHost))
    LOG.info(s"Added new fields to Solr collection: $collectionId: ${fieldsAdded.mkString(", ")}")

    // construct atomic update docs from the output and update them into Solr
    val cols = outputSchema.fieldNames
    // fieldIndex throws IllegalArgumentException when idField is not a column, before any document
    // is built.
    val idIdx = outputSchema.fieldIndex(idField)
    val colsWithIndex = cols.filter(p => p != idField).map(c => (c, outputSchema.fieldIndex(c)))
    val solrDocs = outputDF.rdd.map(row => {
      val doc = new SolrInputDocument()
      doc.setField(idField, row.get(idIdx))

      colsWithIndex.foreach(c => { // create an atomic update for each field
        // Null cells and empty arrays both become {"set": null}, which clears the stored field;
        // Spark arrays arrive as Seq, so they match Iterable and are sent as a Java collection.
        val fieldValue = if (row.isNullAt(c._2)) None else Option(row.get(c._2))
        if (fieldValue.isDefined) {
          val value = fieldValue.get
          value match {
            case iterable: Iterable[_] =>
              if (iterable.isEmpty) {
                doc.setField(c._1, Collections.singletonMap("set", null))
              } else {
                doc.setField(c._1, Collections.singletonMap("set", iterable.asJavaCollection))
              }
            case bd: java.math.BigDecimal =>
              // BigDecimal values are sent as doubles, so digits beyond double precision are
              // dropped.
              doc.setField(c._1, Collections.singletonMap("set", bd.doubleValue()))
            case _ =>
              doc.setField(c._1, Collections.singletonMap("set", value))
          }
        } else {
          doc.setField(c._1, Collections.singletonMap("set", null))
        }
      }) // end create an atomic update for each field

      doc
    })

    val acc = new SparkSolrAccumulator
    val accName = "Atomic Updates"
    // The accumulator is registered and recorded under its name before indexing, so indexDocs can
    // count each sent document and that count is returned.
    outputDF.sparkSession.sparkContext.register(acc, accName)
    SparkSolrAccumulatorContext.add(accName, acc.id)

    LOG.info(s"Sending atomic updates to Solr collection: $collectionId")
    SolrSupport.indexDocs(zkHost, collectionId, 1000, solrDocs, Some(10000), Some(acc))
    LOG.info(s"Done sending ${acc.count} atomic updates to $collectionId")

    acc.count
  }

  /**
    * Handle flattening any multi-valued text fields
    */
  def flattenMultivaluedText(df: Dataset[Row], fieldName: String): Dataset[Row] = {
    // A missing column leaves the frame untouched.
    if (!df.columns.contains(fieldName)) return df

    // Concatenate all values of a multi-valued text field into a single string
    val flatten_mv_text = functions.udf((f:Any) => {
      val out = f match {
        // A Seq is joined with single spaces and trimmed, so ["a","b"] gives "a b"; other
        // non-string values use toString.
        case s if f.isInstanceOf[Seq[_]] => s.asInstanceOf[Seq[String]].mkString(" ").trim
        case t if f.isInstanceOf[String] => t.asInstanceOf[String]
        case _ => f.toString
      }
      out
    })
    // Remove documents with no text
    df.na.drop(Seq(fieldName)).withColumn(fieldName, flatten_mv_text(col(fieldName))).where(functions.length(col(fieldName)) > 0)
  }

  def concatMultipleInput(df : Dataset[Row], inputFieldsString : String, concatFinalField : String): Dataset[Row] = {
    // Get the user fields strings and transform into a List
    val spark = SparkSession.builder().getOrCreate()

    val fieldList = new ListBuffer[String]()
    val weightList = new ListBuffer[Int]()
    // An entry "title:3,body" yields title with weight 3 and body with weight 1; empty entries
    // from doubled commas are skipped.
    for (x <- inputFieldsString.split(",").filter(_.nonEmpty)) {
      val sp: Array[String] = x.split(":")
      var wt: Int = 1
      if (sp.length != 1) {
        // The weight is parsed as a double and truncated, so "2.7" gives 2; a non-numeric weight
        // throws NumberFormatException.
        wt = sp.last.trim.toDouble.toInt
      }
      val fName = sp.head.trim
      fieldList.append(fName)
      weightList.append(wt)
    }

    val fieldsSel: Seq[Column] = fieldList.toSeq.map(name => col(name))
    // df.schema(x) throws for a field the frame lacks, so bad field names fail here rather than in
    // the UDF.
    val fType: ListBuffer[DataType] = fieldList.map(x => df.schema(x).dataType)

    // User Defined Function to concat
    import spark.implicits._
    def concatFields(tab: Row): String = {

      // Each non-null value gets a trailing space and null gives "", so a null field adds no text.
      val tabStrings = tab.toSeq.map(f => {
        val out = f match {
          case s if f.isInstanceOf[Seq[_]] =>
            f.asInstanceOf[Seq[String]].mkString(" ").trim + " "
          case t if f.isInstanceOf[String] =>
            f.asInstanceOf[String] + " "
          case n if f == null =>  ""
          case _ =>
            f.toString + " "
        }
        out
      })
      // Use the weight list
      val tabWeighted: Seq[String] = tabStrings.zip(weightList).map{ case (k, v) => StringUtils.repeat(k, " ", v)}

      // Return concatenated and weighted string
      val out: String = tabWeighted.mkString(" ").trim
      out
    }
    // The UDF is registered by a session-wide name, so each call replaces the previous
    // registration and its captured weights.
    spark.udf.register("concatFunc", concatFields(_: Row))

    // Add the concatenated column to DF.
    df.withColumn(concatFinalField, callUDF("concatFunc", struct(fieldsSel: _*)))
  }

}
