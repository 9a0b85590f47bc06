/*
 * Runs one bulk-load job from its config. It resolves read-option macros, loads the input from a
 * Spark data source or a directory listing, and applies the caller's DataFrame function. It then
 * optionally scores the data with a stored ML pipeline and runs a SQL transform. It writes the
 * result to Solr, as atomic updates, through an index pipeline, or by streaming raw files to a
 * pipeline, and reports the timing and row counts. Every written row is tagged with the loader id
 * and job id; runLoadSave uses those tags to clear earlier output, count written docs and find the
 * last loaded timestamp. Clearing runs before the read options are resolved.
 */
package com.ixsadex.spark.job.sql

import java.io.{File, InputStream}
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.regex.{Matcher, Pattern}

import com.fasterxml.jackson.databind.{DeserializationFeature, ObjectMapper}
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.ixsadex.apollo.client.resources.{BlobClientResource, CollectionClientResource, IndexPipelineClientResource, SearchClusterClientResource, SparkClientResource}
import com.ixsadex.apollo.common.SignalConstants
import com.ixsadex.apollo.common.error.RESTError
import com.ixsadex.spark.catalog.SQLSupport
import com.ixsadex.spark.job.config.sql.SparkSQLLoaderJobConfig
import com.ixsadex.spark.job.ml.ModelStorageHelper
import com.ixsadex.spark.ml.recommenders.SolrCollection
import com.ixsadex.spark.udf.{ConcatTextUDFBuilder, TimeDiffUDFBuilder}
import com.ixsadex.spark.util.{ConfigurationConstants, DatasetLoader}
import com.ixsadex.spark.{FusionClient, ZKConnection}
import org.apache.commons.io.FileUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.solr.client.solrj.SolrQuery
import org.apache.solr.util.RTimer
import org.apache.spark.ml.PipelineModel
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.types.{DataTypes, StructField, StructType}
import org.apache.spark.storage.StorageLevel
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer

object SparkSQLLoader extends Serializable {

  /**
   * The logger is keyed on the empty companion class declared at the bottom of the file.
   */
  private val log = LoggerFactory.getLogger(classOf[SparkSQLLoader])

  /**
   * Every doc written by a loader (except atomic updates) carries the loader config id in this
   * field, so later runs can delete or query their own docs.
   */
  private val loaderIdField = "_lw_loader_id_s"
  /**
   * Holds the per-run job id; the index-pipeline branch counts written docs by querying on it.
   */
  private val loaderJobIdField = "_lw_loader_job_id_s"
  /**
   * Matches "$lastTimestamp" with an optional "(format)" suffix; group 2 is the format text, or
   * null when there are no parentheses.
   */
  private val lastTimestampMacroRegex = Pattern.compile("\\$lastTimestamp(\\((.*?)\\))?")
  private val nowTimestampMacroRegex = Pattern.compile("\\$nowTimestamp(\\((.*?)\\))?")
  /**
   * Only used with matches(), so an option value must consist entirely of "$MAX(expr)" or
   * "$MIN(expr)"; group 1 is the operator and group 2 the column expression.
   */
  private val jdbcMinMaxMacroRegex = Pattern.compile("\\$(MAX|MIN)\\((.*)\\)")
  /**
   * Hadoop key that read options may set to pick the filesystem used for directory listing and
   * file streaming.
   */
  private val DEFAULT_FS = "fs.defaultFS"
  /**
   * Format name that switches reading to a one-column DataFrame of file paths instead of a Spark
   * data source.
   */
  private val DIRECTORY_FORMAT = "lucid.directory"
  /**
   * Column name of that file-path DataFrame; it is excluded from schema-driven field creation.
   */
  private val PATH_FIELD_NAME = "path"

  /**
   * TimeUnit.convert truncates, so a run of 2.9e9 ns is reported as 2 secs.
   */
  def debugOutput(output: SparkSQLLoaderOutput): String = {
    val runtimeSecs = TimeUnit.SECONDS.convert(output.doneTimeNanos - output.startTimeNanos, TimeUnit.NANOSECONDS)
    s"SparkSQL Loader Job ${output.jobConfigId} (${output.jobRunId}) took $runtimeSecs secs to write ${output.rowsOutput} docs to ${output.outputCollection}"
  }

  /**
    * Public API for running a loader job from a SparkSQLLoaderJobConfig managed in Fusion.
    */
  def runLoaderJob(spark: SparkSession,
                   zkConn: ZKConnection,
                   solrCollection: SolrCollection,
                   jobId: String,
                   jobConfigId: String,
                   transformFunction: DataFrame => DataFrame) : SparkSQLLoaderOutput = {

    // Fetches the stored config by id and casts it; a config of another type fails here with a
    // ClassCastException before any work starts.
    val scr : SparkClientResource = FusionClient.clientFor(zkConn, classOf[SparkClientResource])
    val config : SparkSQLLoaderJobConfig = scr.getConfiguration(jobConfigId).asInstanceOf[SparkSQLLoaderJobConfig]
    runLoadSave(spark, config, jobId, zkConn, solrCollection, new DefaultSolrDAO(jobId, solrCollection), transformFunction)
  }

  def setConfigForCloudStorage(jobConfig: SparkSQLLoaderJobConfig, spark: SparkSession): Unit ={
    // Only acts on paths beginning with "gs:", and only fills keys that are not already present in
    // the Spark conf.
    if (jobConfig.getPath() != null && jobConfig.getPath().startsWith("gs:")) {
      if(!spark.sparkContext.getConf.contains("fs.gs.impl")){
        log.info("Setting fs.gs.impl in SparkContext to com.google.cloud.hadoop.fs.gcs.GoogleHadoopFileSystem")
        spark.sparkContext.getConf.set("fs.gs.impl", "com.google.cloud.hadoop.fs.gcs.GoogleHadoopFileSystem")
      }
      if(!spark.sparkContext.getConf.contains("fs.AbstractFileSystem.gs.impl")){
        log.info("Setting fs.AbstractFileSystem.gs.impl in SparkContext to com.google.cloud.hadoop.fs.gcs.GoogleHadoopFS")
        spark.sparkContext.getConf.set("fs.AbstractFileSystem.gs.impl", "com.google.cloud.hadoop.fs.gcs.GoogleHadoopFS")
      }
    }
  }

  /**
    * Assumes all resources like the Solr collection exist.
    */
  def runLoadSave(spark: SparkSession,
                  jobConfig: SparkSQLLoaderJobConfig,
                  jobId: String,
                  zkConn: ZKConnection,
                  solrCollection: SolrCollection,
                  solr: SolrDAO,
                  transformFunction: DataFrame => DataFrame) : SparkSQLLoaderOutput = {

    if (log.isDebugEnabled) {
      log.info(s"Parallel Bulk Loader job ${jobConfig.getId} ($jobId) started running with Spark config: ${spark.sparkContext.getConf.toDebugString}")
    } else {
      log.info(s"Parallel Bulk Loader job ${jobConfig.getId} ($jobId) started running.")
    }

    val startTimeNanos = System.nanoTime

    // Runs before the input is read, so the deletion and commit finish before any new rows are
    // produced.
    clearDocsFromPreviousRunIfNeeded(solr, jobConfig)

    setConfigForCloudStorage(jobConfig, spark);

    // Macros in the read options are resolved inside this call.
    var df = loadInputDataFrame(spark, solr, jobConfig, solrCollection)
    val schemaBefore = df.schema

    df = transformFunction(df)
    val schemaAfter = df.schema
    // The caller's function may return its input unchanged; the schema is only logged when it
    // actually changed.
    if (schemaBefore != schemaAfter) {
      log.info(s"Scala function transformed the input DataFrame to schema: ${schemaDebug(schemaAfter)}")
    }

    // Apply ML model to the input DataFrame if specified
    if (jobConfig.getMLModelId != null) {
      // Downloads and unzips the model blob, then loads both the Spark PipelineModel and its JSON
      // spec.
      val (model, spec) = loadMLPipelineModelAndSpec(spark, jobConfig, zkConn)

      val featureField = spec.featureField
      // Checked before transform so a missing input column gives a clear error naming the model.
      if (!df.schema.fieldNames.contains(featureField)) {
        throw new IllegalStateException(s"Input DataFrame does not contain the $featureField field required by the ${jobConfig.getMLModelId} ML model!")
      }

      val predictedLabelFieldName = if (spec.predictedLabelFieldName != null) spec.predictedLabelFieldName else "predictedLabel"
      log.info(s"Loading ML Model ${jobConfig.getMLModelId} to generate the ${predictedLabelFieldName} predictions")

      // Captured before scoring so that only the prediction plus the original columns survive;
      // intermediate columns the model adds are dropped by the select below.
      val fieldsToRetain = df.schema.fieldNames
      val transformed = model.transform(df)
      if (log.isDebugEnabled) {
        log.debug(s"ML Model transform returned DF with schema: ${schemaDebug(transformed.schema)}")
      }
      df = transformed.select(predictedLabelFieldName, fieldsToRetain: _*)

      log.info(s"After ML Model ${jobConfig.getMLModelId} transform, DF has schema: ${schemaDebug(df.schema)}")
    } // end if model-id

    // support SQL transforms after ML scoring in case some additional tweaking is needed of the prediction
    val transformSql = jobConfig.getTransformSql
    if (transformSql != null) {
      // Runs after ML scoring, so the SQL can read the prediction column through the "_input"
      // view.
      df = applySQLTransform(spark, df, transformSql, zkConn)
    }

    // add the fields so that stuff will fail early
    if (!jobConfig.getAtomicUpdates && jobConfig.getDefineFieldsUsingInputSchema()) {
      // Fields ending in these suffixes, and the path column, are not sent to addFields.
      val dynamicSuffixes = Set("_s", "_ss", "_t", "_txt", "_tdt") // TODO: is there a better way to figure this out?

      val fieldsToAdd: Array[StructField] =
        df.schema.fields
          .filter(f => !dynamicSuffixes.exists(suffix => f.name.endsWith(suffix)))
          .filter(f => !f.name.equals(PATH_FIELD_NAME))
      // Fields in Solr must be of the pattern [A-Za-z][A-Za-z0-9_]*, so sanitizing the field names in case there are
      // any special characters
      val fieldNamesToAddSanitized: Array[(String, StructField)] =
      // \W replaces every non-word character, e.g. "user-id" becomes "user_id" and "a.b" becomes
      // "a_b"; each pair keeps the original name next to the field to send.
      fieldsToAdd.map { f =>
        val word = f.name.replaceAll("\\W", "_")
        if (word.equals(f.name)) {
          (f.name, f)
        } else {
          (f.name, new StructField(word, f.dataType, f.nullable, f.metadata))
        }
      }
      // Columns are renamed in the DataFrame too, so the data matches the sanitized field names
      // sent to Solr.
      fieldNamesToAddSanitized.foreach { e =>
        if (!e._1.equals(e._2.name)) {
          df = df.withColumnRenamed(e._1, e._2.name)
        }
      }

      // addFields returns the names it actually created, which may be empty when all fields
      // already exist.
      val fieldsAdded = solr.addFields(new StructType(fieldNamesToAddSanitized.map(x => x._2)))
      if (!fieldsAdded.isEmpty) {
        log.info(s"Added new fields to Solr collection: ${solrCollection.aliasedSolrCollectionName.getOrElse(solrCollection.collectionName)}: ${fieldsAdded.mkString(", ")}")
      }
    }

    // re-partition the DataFrame if output partitions are configured
    val partitions = jobConfig.getOutputPartitions;
    // A null or non-positive setting leaves the current partitioning unchanged.
    if (partitions != null && partitions > 0) {
      log.info("Re-partitioning input DataFrame into " + partitions + " partitions.")
      df = df.repartition(jobConfig.getOutputPartitions)
    }

    // writing into solr needs the loader id field and loader job id
    if (!jobConfig.getAtomicUpdates) { //filed doesn't exist for atomic updates to solr, so skip overwriting this
      // Both are constant columns; every row of this run gets the same loader id and job id.
      df = df.withColumn(loaderIdField, lit(jobConfig.getId))
        .withColumn(loaderJobIdField, lit(jobId))
    }

    // The output goes to an index pipeline as streamed files, directly to Solr, or through an index pipeline
    val output = jobConfig.getFormat match {
      // Directory of files streamed to an index pipeline
      case DIRECTORY_FORMAT if jobConfig.getOutputIndexPipeline != null
        && df.schema.fieldNames.count(!_.startsWith("_lw_")) == 1 => {
        // The count returned is the number of files handed to the pipeline, not the number of docs
        // it produced.
        val docsWritten = streamFilesToFusionPipeline(df, jobConfig, spark, zkConn)

        new SparkSQLLoaderOutput(jobConfig.getId,
          jobId,
          startTimeNanos,
          docsWritten,
          System.nanoTime,
          solrCollection.aliasedSolrCollectionName.getOrElse(solrCollection.collectionName))
      }
      // No index pipeline configured
      case _ if jobConfig.getOutputIndexPipeline == null => {
        // Send directly to Solr, no pipelines
        var rowsOutput: Long = -1
        // Atomic updates are keyed on "id" and skip the loader tag columns, so these docs are not
        // touched by later clearing runs.
        if (jobConfig.getAtomicUpdates) {
          log.info("Sending DataFrame to Solr using as atomic updates.")
          rowsOutput = DatasetLoader.sendAtomicAddsToSolr(df, solrCollection.collectionName, "id", solrCollection.zkConnect)
          solr.commit()
          if (jobConfig.getOptimizeOutput != null) {
            log.info("Optimizing output collection " + solrCollection.aliasedSolrCollectionName.getOrElse(solrCollection.collectionName) + " down to at most " + jobConfig.getOptimizeOutput + " segments")
            solr.optimize(jobConfig.getOptimizeOutput)
          }

          new SparkSQLLoaderOutput(jobConfig.getId,
            jobId,
            startTimeNanos,
            rowsOutput,
            System.nanoTime,
            solrCollection.aliasedSolrCollectionName.getOrElse(solrCollection.collectionName))
        } else {

          // Defaults: commit within 30000 ms and batches of 2000 docs.
          val defaultWriteOpts = Map(
            ConfigurationConstants.SOLR_ZK_HOST_PARAM -> solrCollection.zkConnect,
            ConfigurationConstants.SOLR_COLLECTION_PARAM -> solrCollection.aliasedSolrCollectionName.getOrElse(solrCollection.collectionName),
            ConfigurationConstants.COMMIT_WITHIN_MILLI_SECS -> "30000",
            ConfigurationConstants.BATCH_SIZE -> "2000")

          // The right-hand map wins on key clashes, so configured write options override any
          // default.
          val solrOpts = defaultWriteOpts ++ jobConfig.getWriteOptions.asScala.map(kv => kv.key -> kv.value).toMap

          log.info(s"Writing DataFrame to Solr using options: ${solrOpts}")
          // The column is only added when missing; it holds the run's start instant as ISO-8601
          // text, and getLastTimestampFromSolr later reads this field back for the $lastTimestamp
          // macro.
          if (jobConfig.getTimestampFieldName != null && !df.schema.fieldNames.contains(jobConfig.getTimestampFieldName)) {
            df = df.withColumn(jobConfig.getTimestampFieldName, lit(Instant.now().toString))
          }

          // save returns an Option; a missing count is reported as -1.
          val rowsOutput = solr.save(df, solrOpts)

          if (jobConfig.getOptimizeOutput != null) {
            log.info("Optimizing output collection " + solrCollection.aliasedSolrCollectionName.getOrElse(solrCollection.collectionName) + " down to at most " + jobConfig.getOptimizeOutput + " segments")
            solr.optimize(jobConfig.getOptimizeOutput)
          }

          new SparkSQLLoaderOutput(jobConfig.getId,
            jobId,
            startTimeNanos,
            rowsOutput.getOrElse(-1L),
            System.nanoTime,
            solrCollection.aliasedSolrCollectionName.getOrElse(solrCollection.collectionName))
        }
      }
      // Index pipeline configured
      case _ => {
        // Pipeline writes go to the unaliased collection name and carry the ZooKeeper connection
        // and namespace.
        val defaultWriteOpts = Map(
          "pipeline" -> jobConfig.getOutputIndexPipeline,
          "collection" -> solrCollection.collectionName,
          "zkhost" -> zkConn.zkConnect,
          "namespace" -> zkConn.zkNamespace)

        // Configured write options override these four defaults when keys match.
        val writeOpts = jobConfig.getWriteOptions.asScala.map(kv => kv.key -> kv.value).toMap

        val pipelineOpts = defaultWriteOpts ++ writeOpts
        log.info(s"Writing DataFrame to Fusion index pipeline ${jobConfig.getOutputIndexPipeline} using options: ${pipelineOpts}")

        df.write.format("ixsadex.fusion.index")
          .options(solr.decryptOptions(pipelineOpts)).save

        // Commits before counting so the query below can see the newly indexed docs.
        solr.commit()

        // With rows set to 0 only numFound comes back, giving the count of docs tagged with this
        // job id.
        val solrQuery = new SolrQuery(s"$loaderJobIdField:$jobId").setRows(0)
        val response = solr.query(solrQuery)
        val rowsWritten = response.getResults.getNumFound

        new SparkSQLLoaderOutput(jobConfig.getId,
          jobId,
          startTimeNanos,
          rowsWritten,
          System.nanoTime,
          solrCollection.aliasedSolrCollectionName.getOrElse(solrCollection.collectionName))
      }

    }
    output
  }

  /**
   * Each option value is checked for $lastTimestamp first, then for $nowTimestamp; only the first
   * match per value is resolved. A $lastTimestamp option with no earlier timestamp in Solr becomes
   * ("", "") and is then filtered out, so the read runs without it. For the jdbc format, $MAX/$MIN
   * values are then evaluated against the database and the helper key "_tableForMacro" is removed.
   */
  def resolveMacrosInReadOpts(spark: SparkSession, readOptsFromConfig: Map[String,String], solr: SolrDAO, jobConfig: SparkSQLLoaderJobConfig, solrCollection: SolrCollection) = {
    val evald: Map[String, String] = readOptsFromConfig
      .map(e => {
        // check for macro function
        var m: Matcher = lastTimestampMacroRegex.matcher(e._2)
        // handle $lastTimestamp macro
        if (m.find()) {
          log.debug("Found read option " + e._1 + " with lastTimestamp macro: " + e._2 + ", looking up lastTimestamp from Solr")
          // Runs one Solr query per option that contains the macro.
          val maybeLastTimestamp = getLastTimestampFromSolr(solr, solrCollection, jobConfig.getTimestampFieldName, jobConfig.getId)
          if (maybeLastTimestamp.isDefined) {
            (e._1, formatTimestampMacro(e._1, e._2, m, maybeLastTimestamp))
          } else {
            ("", "") // useful to filter out the value we're looking up ...
          }
        } else {
          // $nowTimestamp always resolves, using the current time.
          m = nowTimestampMacroRegex.matcher(e._2)
          // handle $nowTimestamp macro
          if (m.find()) {
            (e._1, formatTimestampMacro(e._1, e._2, m, Some(new Date())))
          } else {
            e // other options don't need adjustment
          }
        }
      })
      .filter(e => !"".equals(e._1))

    if ("jdbc".equals(jobConfig.getFormat)) {
      val jdbcOpts = evalJdbcMacros(spark, evald, solr)
      jdbcOpts - "_tableForMacro"
    } else {
      evald
    }
  }

  /**
   * The timestamp falls back to now when none is given. With a time of 1500 ms, "(EPOCH_MS)" gives
   * "1500", "(EPOCH)" gives "1", any other format text is used as a SimpleDateFormat pattern, and
   * no parentheses gives an ISO instant. replaceAll substitutes every match in the value.
   */
  def formatTimestampMacro(key: String, macroVal: String, m: Matcher, maybeLastTimestamp: Option[Date]) : String = {
    val ts = maybeLastTimestamp.getOrElse(new Date())
    val timestamp = if (m.group(2) != null) {
      val dateFmt = m.group(2)
      if ("EPOCH_MS".equals(dateFmt)) {
        s"${ts.getTime}"
      } else if ("EPOCH".equals(dateFmt)) {
        s"${TimeUnit.SECONDS.convert(ts.getTime, TimeUnit.MILLISECONDS)}"
      } else {
        val sdf = new SimpleDateFormat(dateFmt)
        sdf.format(ts)
      }
    } else {
      DateTimeFormatter.ISO_INSTANT.format(ts.toInstant)
    }

    log.debug(s"Replaced macro ${macroVal} for ${key} with: ${timestamp}")

    m.replaceAll(timestamp)
  }

  /**
   * Requires a "url" option and either "_tableForMacro" or "dbtable"; Option.get throws when they
   * are missing. Example: upperBound "$MAX(id)" with dbtable "orders" reads "(SELECT MAX(id) AS
   * maxVal FROM orders) as MACRO_EVAL". Partition options are left out of that query, and the
   * first value read replaces the macro. Values that do not match are returned as they are.
   */
  def evalJdbcMacros(spark: SparkSession, opts: Map[String,String], solr: SolrDAO): Map[String,String] = {
    opts.map(p => {
      val propValue = p._2
      val m = jdbcMinMaxMacroRegex.matcher(propValue)
      val newValue = if (m.matches()) {
        val op = m.group(1)
        val asFld = op.toLowerCase+"Val"
        // "_tableForMacro" lets the macro query read a different table than the one the main read
        // uses.
        val dbtable = if (opts.contains("_tableForMacro")) opts.get("_tableForMacro").get else opts.get("dbtable").get
        val sqlStmt = s"SELECT $op(${m.group(2)}) AS $asFld FROM $dbtable"
        val jdbcUrl = opts.get("url").get
        val excluded = Set("lowerBound","upperBound","partitionColumn","numPartitions")
        val macroOpts = opts.map(n => {
          if ("dbtable".equals(n._1))
            n._1 -> s"($sqlStmt) as MACRO_EVAL"
          else
            n
        }).filterKeys(k => !(excluded contains k))

        log.debug(s"Evaluating macro ${propValue} using options: ${macroOpts.mkString(", ")}")

        val macroDF = spark.read.format("jdbc").options(solr.decryptOptions(macroOpts)).load()
        // Takes the first row; an empty result throws here.
        val firstRow = macroDF.select(asFld).collectAsList().get(0)
        log.debug(s"Read ${firstRow} for macro: ${propValue}")
        p._1 -> firstRow.get(0).toString
      } else p

      newValue
    })
  }

  // query Solr to get the timestamp value to use in the macro
  def getLastTimestampFromSolr(solr: SolrDAO, solrCollection: SolrCollection, timestampField: String, loaderId: String) : Option[Date] = {
    val rtimer = new RTimer
    val collection = solrCollection.collectionName
    val zkHost = solrCollection.zkConnect
    val solrQuery = new SolrQuery(s"$timestampField:[* TO *]")
      .setRows(1)
      .setFilterQueries(s"$loaderIdField:$loaderId")
      .setFields(timestampField)
      .setSort(timestampField, SolrQuery.ORDER.desc)

    log.info(s"Sending $solrQuery to find latest doc in $collection ...")

    val qr = solr.query(solrQuery)
    val diff = rtimer.getTime

    if (log.isDebugEnabled)
      log.debug(s"Took $diff ms to lookup last timestamp from Solr $collection using query: $solrQuery")

    if (qr.getResults.getNumFound != 0L) {
      qr.getResults.get(0).getFirstValue(timestampField) match {
        case t: Date => Some(t)
        case _       =>
          None
      }
    } else
      None
  }

  def loadInputDataFrame(spark: SparkSession,
                         solr: SolrDAO,
                         jobConfig: SparkSQLLoaderJobConfig,
                         solrCollection: SolrCollection) : DataFrame = {
    // These are the raw config values; macros are resolved on the next line.
    val readOptsFromConfig = jobConfig.getReadOptions.asScala.map(kv => kv.key -> kv.value).toMap
    val readOpts = resolveMacrosInReadOpts(spark, readOptsFromConfig, solr, jobConfig, solrCollection)
    val df = jobConfig.getFormat match {
      case DIRECTORY_FORMAT => {
        // If a directory is read create a DF with path of each file
        getDataFrameForDirectoryFormat(spark, jobConfig, readOpts)
      }
      case _ => {
        var df: DataFrame = if (jobConfig.getPath == null) {
          spark.read.format(jobConfig.getFormat).options(solr.decryptOptions(readOpts)).load
        } else {
          // A comma-separated path list is trimmed and blank entries dropped, so "a, b,," reads
          // from "a" and "b".
          val paths = jobConfig.getPath.split(",").toSeq.map(_.trim).filter(!_.isEmpty)
          log.info(s"Reading ${jobConfig.getFormat} from path ${paths.mkString(",")} using options: ${readOpts.mkString(", ")}")
          spark.read.format(jobConfig.getFormat).options(solr.decryptOptions(readOpts)).load(paths: _*)
        }
        // count forces the persisted data to be computed, so the logged time covers the actual
        // caching.
        if (jobConfig.getCacheAfterRead()) {
          log.info("Caching input dataset to memory (and disk as needed) ...")
          val rTimer = new RTimer
          df = df.persist(StorageLevel.MEMORY_AND_DISK)
          log.info(s"Took ${rTimer.getTime} ms to cache input dataset containing ${df.count} rows")
        }
        if (log.isDebugEnabled)
          log.debug(s"Read ${jobConfig.getFormat} input DataFrame with schema: ${schemaDebug(df.schema)}")
        df
      }

    }
    df
  }

  /**
    * Get a DataFrame corresponding to the path of files in a directory
    */
  def getDataFrameForDirectoryFormat(spark: SparkSession, jobConfig: SparkSQLLoaderJobConfig, readOptions: Map[String, String]) : DataFrame = {
    // If the format is directory
    // Get all the files in the directory and create a DF with path
    val conf = new Configuration()
    // Only the defaultFS read option affects which filesystem is listed; other read options are
    // ignored here.
    if (readOptions.contains(DEFAULT_FS)) {
      conf.set(DEFAULT_FS, readOptions(DEFAULT_FS))
    }
    val fs = FileSystem.get(conf)
    val basePath = new Path(jobConfig.getPath)
    val it = fs.listFiles(basePath, true)
    val paths: ListBuffer[Row] = ListBuffer[Row]()
    while (it.hasNext) {
      val fileStatus = it.next()
      if (!fileStatus.isDirectory) {
        paths.+=(Row(fileStatus.getPath.toString))
      }
    }
    log.info("Found " + paths.size + " files at path " + basePath)
    // The same output-partition setting controls how the path rows are spread; otherwise Spark's
    // default parallelism is used.
    val pathsRDD = if (jobConfig.getOutputPartitions != null && jobConfig.getOutputPartitions > 0)
      spark.sparkContext.parallelize(paths, jobConfig.getOutputPartitions)
    else
      spark.sparkContext.parallelize(paths)
    val field = StructField(PATH_FIELD_NAME, DataTypes.StringType, nullable = false)
    val schema = StructType(field :: Nil)
    spark.createDataFrame(pathsRDD, schema)
  }

  /**
    * Stream files from a directory to a Fusion index pipeline
    */
  def streamFilesToFusionPipeline(df: DataFrame,
                                  jobConfig: SparkSQLLoaderJobConfig,
                                  sparkSession: SparkSession,
                                  fusionZkConn: ZKConnection) : Long = {
    // Uses the raw config options, so the defaultFS value here is not macro-resolved.
    val readOptsFromConfig = jobConfig.getReadOptions.asScala.map(kv => kv.key -> kv.value).toMap
    // When no parser is configured, the pipeline id is passed as the parser id.
    val outputParser = if (jobConfig.getOutputParser != null) jobConfig.getOutputParser else jobConfig.getOutputIndexPipeline
    val docsAccumulator = sparkSession.sparkContext.longAccumulator("Index Pipeline Accumulator")
    df.rdd.map(r => r.getString(r.fieldIndex(PATH_FIELD_NAME))).foreachPartition(it => {
      // One client per partition, reused for every file in that partition.
      val indexPipelineClientResource: IndexPipelineClientResource = FusionClient.clientFor(fusionZkConn, classOf[IndexPipelineClientResource])
      it.foreach(path => {
        // Counted before the file is opened or sent.
        docsAccumulator.add(1L)
        val conf = new Configuration()
        if (readOptsFromConfig.contains(DEFAULT_FS)) {
          conf.set(DEFAULT_FS, readOptsFromConfig(DEFAULT_FS))
        }
        val fs = FileSystem.get(conf)
        // Each file is opened on the executor that handles its path and passed as a stream to the
        // index call.
        val inputStream = fs.open(new Path(path)).getWrappedStream
        log.debug("Streaming file at path " + path + " to index pipeline " + jobConfig.getOutputIndexPipeline + " and parser " + jobConfig.getOutputParser)

        indexPipelineClientResource.index(jobConfig.getOutputIndexPipeline,
          jobConfig.getOutputCollection,
          false,
          "false".toBoolean,
          -1,
          "false".toBoolean,
          true,
          true,
          null,
          null,
          null,
          null,
          outputParser,
          false,
          true,
          "application/octet-stream",
          null,
          inputStream,
          path
        )
      })
    })
    docsAccumulator.count
  }

  /**
    * Attempts to delete any docs from a previous run of this loader.
    */
  def clearDocsFromPreviousRunIfNeeded(solr: SolrDAO, jobConfig: SparkSQLLoaderJobConfig) : Unit = {
    // Only runs when the config asks to clear its data source; it removes every doc tagged with
    // this loader id, from any earlier run.
    if (jobConfig.getClearDatasource) {
      // whack any docs from previous runs of this loader
      val dbq = loaderIdField + ":" + jobConfig.getId
      log.info("Clearing any docs from " + solr.collectionId + " created by previous runs of this loader using query: " + dbq)
      solr.deleteByQuery(dbq)
      // The commit makes the deletion visible before the new load and any timestamp lookup.
      solr.commit()
      log.info("Cleared existing docs in " + solr.collectionId + " using query: " + dbq)
    }
  }

  /**
    * Uses Spark SQL to transform the input DataFrame using the provided sql statement.
    */
  def applySQLTransform(spark: SparkSession, df: DataFrame, transformSql: String, zkConn: ZKConnection) : DataFrame = {
    // apply a SQL transformation if configured by the job
    val cleanSql = SQLSupport.cleanSQL(transformSql)
    // The cleaned SQL is checked before anything is registered or run.
    SQLSupport.checkForSuspiciousSQL(cleanSql)
    val udfMap: Map[String, UserDefinedFunction] = Map("timediff" -> TimeDiffUDFBuilder.build, "concat_text" -> ConcatTextUDFBuilder.build)
    for (f <- udfMap) {
      //register the UDF if the sql contains the function name and it isn't already registered
      if (cleanSql.contains(f._1 + "(") && !spark.catalog.functionExists(f._1)) {
        spark.udf.register(f._1, f._2)
      }
    }
    //register the input DataFrame and any Fusion collections referenced in the SQL as views
    df.createOrReplaceTempView("_input")
    val resolvedSql = registerTables(spark, cleanSql, zkConn)
    log.info("Transforming input DataFrame using SQL: " + resolvedSql)
    val transformed = spark.sql(resolvedSql)

    if (log.isDebugEnabled) {
      log.debug(s"After SQL transform, loaded DataFrame has schema: ${schemaDebug(transformed.schema)}")
    }

    transformed
  }

  def schemaDebug(schema: StructType) : String = {
    schema.fields.map(f => s"${f.name}:${f.dataType.typeName}").mkString(", ")
  }

  /**
   * Every table named in the SQL other than "_input" is looked up as a collection. Each one found
   * is registered as a Solr-backed temp view under its converted table name, and each literal
   * occurrence of the original name in the SQL is rewritten to it. Names that cannot be resolved
   * stay as they are in the SQL.
   */
  def registerTables(spark: SparkSession, sql: String, zkConn: ZKConnection) : String = {
    val tablesInSql = SQLSupport.tablesInSQL(sql).asScala.toSet.filter(p => !"_input".equals(p))
    if (!tablesInSql.isEmpty) {
      log.debug(s"Found ${tablesInSql.size} additional tables in SQL: ${tablesInSql.mkString(", ")}")
      val sccr = FusionClient.clientFor(zkConn, classOf[SearchClusterClientResource])
      val ccr = FusionClient.clientFor(zkConn, classOf[CollectionClientResource])
      var resolvedSql = sql
      tablesInSql
        .map(t => (t, resolveSolrCollectionForTable(sccr, t, ccr)))
        .foreach(t => {
          if (t._2.isDefined) {
            val sqlTableName = SignalConstants.collectionToTableName(t._1)
            val tabOpts = Map(
              ConfigurationConstants.SOLR_ZK_HOST_PARAM -> t._2.get.zkConnect,
              ConfigurationConstants.SOLR_COLLECTION_PARAM -> t._2.get.collectionName)
            log.info("Registering view " + sqlTableName + " for Solr backed collection using options: " + tabOpts.mkString(", "))
            DatasetLoader.SolrIOJobConfigLoader(spark.read).loadData(tabOpts).createOrReplaceTempView(sqlTableName)
            resolvedSql = resolvedSql.replace(t._1, sqlTableName)
          }
        })
      return resolvedSql
    }
    sql
  }

  /**
    * Looks up Fusion collection and the backing SearchCluster to get the Solr ZkHost, name of the backing Solr collection
    * param   fusionCollectionName The Fusion collection name
    * param   ccr CollectionClientResource
    * return  The SolrCollection, or None if not found
    */
  def resolveSolrCollectionForTable(sccr: SearchClusterClientResource, fusionCollectionName: String, ccr: CollectionClientResource) : Option[SolrCollection] = {
    try {
      val fusionCollection = ccr.getCollection(fusionCollectionName)
      val searchCluster = sccr.getSearchCluster(fusionCollection.searchClusterId)
      // The Solr collection name from the collection's parameters is kept as the alias, while the
      // collection id is used as its name.
      val solrColl = new SolrCollection(searchCluster.getConnectString, fusionCollection.id, Option(fusionCollection.solrParams.name))
      return Some(solrColl)
    } catch {
      case restError: RESTError => {
        if (restError.getHttpStatus == 404) {
          log.debug(s"Fusion collection $fusionCollectionName doesn't exist.")
        } else {
          log.error(s"Lookup Fusion collection $fusionCollectionName failed due to: $restError")
        }
      }
      case ex: Exception => {
        log.error(s"Lookup Fusion collection $fusionCollectionName failed due to: $ex")
      }
    }
    None
  }

  /**
   * The blob stream is closed in the finally block, even if unzipping or loading fails.
   */
  def loadMLPipelineModelAndSpec(spark: SparkSession, jobConfig: SparkSQLLoaderJobConfig, zkConn: ZKConnection): (PipelineModel, MLModelSpec) = {
    import javax.ws.rs.core.Response
    val blobClientResource = FusionClient.clientFor(zkConn, classOf[BlobClientResource])
    val response: Response = blobClientResource.getBlob(jobConfig.getMLModelId)
    val blobIn = response.getEntity.asInstanceOf[InputStream]
    try {
      val modelDir = unzipModelBlobToLocalDir(jobConfig.getMLModelId, blobIn)
      val modelSpec = loadModelSpecJson(modelDir)
      (PipelineModel.load(modelDir.getAbsolutePath), modelSpec)
    } finally {
      blobIn.close()
    }
  }

  def loadModelSpecJson(modelDir: File): MLModelSpec = {
    val objectMapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .registerModule(DefaultScalaModule)
    // Unknown JSON properties are ignored, so extra keys in spark-ml.json do not fail loading.
    objectMapper.readValue(new File(modelDir, "spark-ml.json"), classOf[MLModelSpec])
  }

  /**
   * Unzips into <tmpdir>/ml-models/<blobId>; an existing directory for the same id is deleted
   * first, so files from an earlier download are not mixed with the new ones.
   */
  def unzipModelBlobToLocalDir(blobId: String, blobIn: InputStream): File = {
    val outDir = new File(System.getProperty("java.io.tmpdir"), "ml-models/" + blobId)
    if (outDir.isDirectory) {
      log.info("Deleting existing ML model directory: " + outDir.getAbsolutePath)
      FileUtils.deleteDirectory(outDir)
    }
    outDir.mkdirs()
    log.info("Created new ML model directory: " + outDir.getAbsolutePath)
    ModelStorageHelper.unzipToLocal(outDir, blobIn)
  }

}
/**
 * Has no members; it only gives classOf[SparkSQLLoader] a class to refer to for the logger.
 */
class SparkSQLLoader
