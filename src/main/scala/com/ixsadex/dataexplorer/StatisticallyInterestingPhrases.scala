/*
 * Finds multi-word phrases that occur together more often than chance in text loaded from Solr,
 * and writes them back to Solr. When phrases are attached, it also writes the source documents
 * tagged with the phrases found in them. run loads and joins the configured fields, gives each row
 * an id, ships an OpenNLP POS model to the workers with SparkContext.addFile, and then calls
 * generateNgramSips. That method tokenizes the text, counts n-grams, and scores each multi-word
 * n-gram with a log-likelihood ratio against its shorter sub-n-grams. It then filters by count and
 * score percentiles, flags phrases for review from their POS tags, and rescales the scores to [0,
 * 1]. run chooses where the results go from the output collection's name.
 */
package com.ixsadex.dataexplorer

import java.io.File
import java.sql.Timestamp
import java.time.format.DateTimeFormatter

import com.ixsadex.ml.nlp.HeadTailAnalysis.deployBlobResourceToTmpDir
import com.ixsadex.spark.analysis.LuceneTextAnalyzer
import com.ixsadex.spark.job.ml.LogLikelihood
import com.ixsadex.spark.util.DatasetLoader.{AddJobTrackingFields, SolrIOJobConfigLoader, SolrIOJobConfigWriter}
import com.ixsadex.spark.util.SolrSupport
import org.apache.commons.codec.digest.DigestUtils
import org.apache.spark.SparkFiles
import org.apache.spark.sql._
import org.apache.spark.sql.functions._
import org.apache.spark.storage.StorageLevel
import org.slf4j.{Logger, LoggerFactory}

/**
 * An empty class; the companion object uses it only as the logger category.
 */
class StatisticallyInterestingPhrases

object StatisticallyInterestingPhrases {
  private val LOG: Logger = LoggerFactory.getLogger(classOf[StatisticallyInterestingPhrases])
  /**
   * Column that run writes the concatenated input text into. generateNgramSips takes a parameter
   * with the same name, which hides this field inside that method.
   */
  val fieldToVectorize = "concatFinalField"
  /**
   * Returns a pair of phrase rows (phrases_s, likelihood_d, phrase_count, word_num_i, review) and
   * document rows (autoPhraseJobRowId, the text field, phrases_extracted_tt). When there is
   * nothing to score, both come back empty with those schemas. Every input row needs a Long
   * autoPhraseJobRowId, because n-grams are traced back to documents by it.
   */
  def generateNgramSips(sparkSession: SparkSession, tmpDF: DataFrame, reviewedDocs: DataFrame, luceneAnalyzer: String, nGramSize: Int,
    fieldToVectorize: String, minMatch: Int, attachPhrases: Boolean, openNLPbinLocation: String, minLikelihood: Option[Double] = None): (DataFrame, DataFrame) = {

    import sparkSession.implicits._

    val analyzer = new LuceneTextAnalyzer(luceneAnalyzer.stripMargin)
    val combineStr = functions.udf((x: Seq[String]) => x.mkString(" "))
    // Turns each non-null text into an array of analyzer tokens, keeping the row id and the
    // original text. Rows whose field is null never reach the n-gram or document outputs.
    val wordsDF = tmpDF
      .filter(col(fieldToVectorize).isNotNull)
      .rdd
      .map(row => (analyzer.analyze("N/A", row.getAs[String](fieldToVectorize)).toArray, row.getAs[Long]("autoPhraseJobRowId"), row.getAs[String](fieldToVectorize)))
      .toDF("tokens", "autoPhraseJobRowId", fieldToVectorize)

    // Builds every contiguous n-gram of length 1 up to nGramSize, with the length capped at the
    // document length. Example: [a, b, c] with nGramSize 2 gives [a], [b], [c], [a, b], [b, c]. An
    // empty document gives no n-grams.
    def generateNgramsList(document: Array[String]): Array[Array[String]] = {
      var nsize = nGramSize
      if (nsize > document.size) {
        nsize = document.size
      }
      val ngrams = (1 to nsize).map(i => document.sliding(i)
        .map(_.toArray)).flatMap(x => x)
        .toArray
      ngrams
    }

    // create ngram and combine them with autoPhraseJobRowId for future reference
    val ngramDF = wordsDF.rdd.flatMap { row =>
      // Each document turns into one row per n-gram occurrence, carrying its row id and length.
      // Repeated n-grams in a document stay as separate rows, so counts are occurrence counts, not
      // document counts.
      val ngramList = generateNgramsList(row.getAs[Seq[String]](0).toArray)
      val ngramSize = ngramList.map(subArr => subArr.size)
      val rowId = row.getAs[Long]("autoPhraseJobRowId")

      ngramList.zip(List.fill(ngramList.size)(rowId)).zip(ngramSize)
        .map(x => (x._1._1, x._1._2, x._2))
    }.toDF("tokens", "autoPhraseJobRowId", "ngramSize").withColumn("phrases_s", combineStr($"tokens"))

    // count the ngrams
    LOG.info("keyPhrases: Computing the total number of words and the ngram counts")
    // Persisted because ngramDF is read twice: once for the counts here, and again by the
    // per-length joins when phrases are attached.
    ngramDF.persist(StorageLevel.MEMORY_AND_DISK)
    val ngramCountsFull = ngramDF.groupBy("tokens")
      .count()

    // Builds the 2x2 contingency table for the LLR. Example: xy=10, x=50, y=30, totalNum=1000
    // gives xNoY=40, yNoX=20, noXnoY=1000-(50+30-10)=930.
    def calculateLLR(xy: Long, x: Long, y: Long, totalNum: Long): Double = {
      val xNoY = x - xy
      val yNoX = y - xy
      val noXnoY = totalNum - (x + y - xy)
      LogLikelihood.logLikelihoodRatio(xy, xNoY, yNoX, noXnoY)
    }

    // log-scale the likelihood and rescale it to the range [0, 1]
    def minMaxScaling(df: DataFrame): DataFrame = {
      // log1p keeps a zero likelihood at zero and compresses large ratios before the min-max
      // scaling.
      val logDF = df.withColumn("log_likelihood_d", functions.log1p($"likelihood_d"))
      val minMax = logDF.agg(functions.min("log_likelihood_d"), functions.max("log_likelihood_d"))
        .head
      // min and max are null only when there are no rows, so an empty frame is returned with its
      // original likelihood column.
      if (minMax.isNullAt(0) || minMax.isNullAt(1)) {
        return logDF.drop("log_likelihood_d")
      }
      val minVal = minMax.getDouble(0)
      val maxVal = minMax.getDouble(1)
      var maxMinDiff = maxVal - minVal
      // If every score is the same, a small divisor stands in, so that all rows scale to 0 and no
      // division by zero happens. Otherwise, for example, log values 1.0 and 3.0 map to 0.0 and
      // 1.0.
      if (0 == maxMinDiff) {
        maxMinDiff = 0.001
      }
      logDF.withColumnRenamed("log_likelihood_d", "log_likelihood_nonscaled_d")
        .withColumn("likelihood_d", (col("log_likelihood_nonscaled_d") - minVal) / maxMinDiff)
        .drop("log_likelihood_nonscaled_d")
    }

    // A one-row frame cut to zero rows. It fixes the column names and types of the phrase result
    // returned when no phrases are scored.
    val EmptyPhraseOutput = Seq(("none", 0.0D, 0, 0, false)).toDF("phrases_s", "likelihood_d", "phrase_count", "word_num_i", "review")
      .limit(0)
    val EmptyDataOutput = Seq((List("none"), 0L, "none")).toDF("phrases_extracted_tt", "autoPhraseJobRowId", fieldToVectorize)
      .limit(0)

    // This is the total over n-grams of every size, not only single words, and it is taken before
    // the minMatch filter.
    val totalWords: Long = ngramCountsFull.map(row => row.getLong(1))
      .rdd.fold(0L)(_ + _)

    // filter out the grams that only appeared less than min match
    val ngramCounts = ngramCountsFull.filter($"count" >= minMatch)
    // Counts the multi-word n-grams that survived minMatch. If there are none, no phrase can be
    // scored and the empty outputs are returned.
    val sizeCount = ngramCounts.filter(size($"tokens") >= 2).count()

    if (openNLPbinLocation != None && sizeCount != 0) {
      LOG.info("keyPhrases: Trying to get the subgrams")
      // for each subgram
      val subngrams = ngramCounts.flatMap(row => {
        val ngram = row.getAs[Seq[String]]("tokens")
        val ngramCount = row.getAs[Long]("count")
        generateNgramsList(ngram.toArray).map(subngram => (subngram.toSeq, ngramCount, ngram))
      })

      LOG.info("keyPhrases: Grouping the subgrams")
      // group by the subgram
      val groupedSubngrams = subngrams.rdd.groupBy(_._1)
        .flatMap(row => {
          // Among the rows for one sub-n-gram, the row whose parent is the sub-n-gram itself
          // carries that sub-n-gram's own count. The count is then copied onto every row in the
          // group.
          val taggingOne = row._2.find(row => row._1.equals(row._3)).get
          val subngram_count = taggingOne._2
          row._2.map(r => (r._1, subngram_count, r._3, r._2))
        }) // (1) subngram (2) subngram count (3) ngram (4) ngram count

      LOG.info("keyPhrases: Filtering out duplicate rows")
      // filter out the rows where the subgram equals the ngram
      // these rows were only needed to get the count for the subngram
      val groupedFiltered = groupedSubngrams.filter(row => row._1 != row._3)

      LOG.info("keyPhrases: Grouping by ngram")
      // now group by the ngram
      val groupedNgrams = groupedFiltered.groupBy(_._3)
        .map(row => (row._1, // ngram
          row._2.map(_._4).toList(0), // ngram count
          row._2.map(innerRow => (innerRow._1, innerRow._2)).toMap)) // map of subngrams to subngram counts

      LOG.info("keyPhrases: Calculating LLR")
      // calculate the log likelihood ratio
      val subgramLlr = groupedNgrams.flatMap(row => {
        val ngram = row._1
        val ngram_count = row._2
        val subgramMap = row._3

        val n = ngram.size
        // only need to iterate over the subgrams of length n-1
        val consideredSubgrams = subgramMap.filterKeys(subgram => subgram.size == n - 1)
          .map {
            case (term1, term1Count) => {
              val term2 = ngram.diff(term1)
              val llr = calculateLLR(ngram_count, term1Count, subgramMap(term2), totalWords)
              (term1, term2, llr, ngram_count)
            }
          }
        // return (1) ngram (2) llr (3) ngram count
        consideredSubgrams.map(row => (ngram, row._3, row._4))
      }).toDF("tokens", "likelihood_d", "phrase_count")
        .groupBy("tokens", "phrase_count")
        .agg(functions.max("likelihood_d").as("likelihood_d"))

      LOG.info("keyPhrases: Converting back to a dataframe")
      // add the phrase text and its word count
      val nWords = functions.udf((x: Seq[String]) => x.size)
      val tmpDF = subgramLlr.withColumn("phrases_s", combineStr($"tokens"))
        .withColumn("word_num_i", nWords($"tokens"))

      // Phrases at or above the 75th percentile of frequency are kept whatever their score.
      val count75 = tmpDF.stat.approxQuantile("phrase_count", Array(0.75), 0.000001)
        .head

      // Sets a score cut-off for each phrase length, raised for longer phrases: the 10th, 20th,
      // 40th and 50th percentile for lengths 2, 3, 4 and 5 or more. A length with no phrases gets
      // a cut-off of 0.0.
      var tmp = tmpDF.filter($"word_num_i" === 2)
        .stat.approxQuantile("likelihood_d", Array(0.1), 0.000001)
      val llrNgram2 = if (tmp.isEmpty) 0.0 else tmp.head
      tmp = tmpDF.filter($"word_num_i" === 3)
        .stat.approxQuantile("likelihood_d", Array(0.2), 0.000001)
      val llrNgram3 = if (tmp.isEmpty) 0.0 else tmp.head
      tmp = tmpDF.filter($"word_num_i" === 4)
        .stat.approxQuantile("likelihood_d", Array(0.4), 0.000001)
      val llrNgram4 = if (tmp.isEmpty) 0.0 else tmp.head
      tmp = tmpDF.filter($"word_num_i" === 5)
        .stat.approxQuantile("likelihood_d", Array(0.5), 0.000001)
      val llrNgram5 = if (tmp.isEmpty) 0.0 else tmp.head

      // Keeps a phrase when it is frequent enough or its score passes its length's cut-off.
      // Example: a 3-word phrase below count75 stays only if its likelihood exceeds llrNgram3.
      val keepUDF = functions.udf((x: Int, y: Double, z: Long) => {
        (z >= count75) ||
          (x == 2 && y > llrNgram2) ||
          (x == 3 && y > llrNgram3) ||
          (x == 4 && y > llrNgram4) ||
          (x >= 5 && y > llrNgram5)
      })

      // The anti join removes phrases whose text already appears in reviewedDocs, so they are not
      // proposed again.
      val reviewedFilteredDF = tmpDF.join(reviewedDocs, Seq("phrases_s"), joinType = "left_anti")
      LOG.info("Successfully filtered out rows from dictionary.")
      var filteredDF = reviewedFilteredDF.withColumn("keep", keepUDF($"word_num_i", $"likelihood_d", $"phrase_count"))
        .filter($"keep" === true)
        .drop("keep")

      // use OpenNLP POS tagger to set the review column
      val lastPOS = Array[String]("NN", "NNS", "CD", "VBZ", "FW", "CC", "RBR", "UH", "PRP$", "PRP", "POS", "VBG") // a phrase not ending with one of these goes to review
      val firstNotPOS = Array[String]("VB", "MD", "VBD", "VBP", "VBN", "IN") // if the first word is of one of these POS, then put this phrase in the review queue
      val fileName = new File(openNLPbinLocation).getName
      // The POS model is loaded once per partition from the worker's SparkFiles copy. The same
      // file name must have been added with addFile on the driver before this runs.
      var phraseOutput = filteredDF.rdd.mapPartitions(rowIter => {
        val fileLocationOnWorker = SparkFiles.get(fileName)
        // now the task on the worker goes and retrieves the file from its local Spark Files directory
        import opennlp.tools.postag.{POSModel, POSTaggerME}
        val modelIn = new File(fileLocationOnWorker)
        val model = new POSModel(modelIn)
        val tagger = new POSTaggerME(model)
        rowIter.map(row => {
          val tokens = row.getAs[Seq[String]]("tokens")
          val llr = row.getAs[Double]("likelihood_d")
          val phrase_cnt = row.getAs[Long]("phrase_count")
          val phrases = row.getAs[String]("phrases_s")
          val word_num = row.getAs[Int]("word_num_i")
          val pos = tagger.tag(tokens.toArray)
          val review = lastPOS.contains(pos.last) == false || firstNotPOS.contains(pos.head)
          (phrases, llr, phrase_cnt, word_num, review)
        })
      }).toDF("phrases_s", "likelihood_d", "phrase_count", "word_num_i", "review")

      // Scaling happens before the minLikelihood filter, so minLikelihood is compared on the 0 to
      // 1 scale.
      phraseOutput = minMaxScaling(phraseOutput)

      if (minLikelihood.isDefined) {
        LOG.info("Filtering out phrases with likelihood less than " + minLikelihood.get)
        phraseOutput = phraseOutput.filter(col("likelihood_d") >= minLikelihood.get)
      }

      // Persisted because phraseOutput is read for the attached phrase list and again by the
      // caller.
      phraseOutput.persist(StorageLevel.MEMORY_AND_DISK)
      if (attachPhrases) {
        // filter out the rows that are still included
        val phraseList = phraseOutput.filter($"review" === false)
          .select("phrases_s", "word_num_i")
          .withColumn("include", lit(1))
        phraseList.persist(StorageLevel.MEMORY_AND_DISK)

        var joined = Seq.empty[(String, Long)].toDF("phrases_s", "autoPhraseJobRowId")
        // Lengths run from 2 so single words are never attached. Each length joins only with
        // phrases of that same length. The left join followed by the include filter keeps just the
        // matching occurrences.
        for (i <- 2 to nGramSize) {
          val ngramDFTmp = ngramDF.filter($"ngramSize" === i)
            .select("phrases_s", "autoPhraseJobRowId")
          val tmpIncluded = phraseList.filter($"word_num_i" === i)
            .select("phrases_s", "include")
          val joinTmp = ngramDFTmp.join(tmpIncluded, Seq("phrases_s"), joinType = "left")
            .filter($"include" === 1)
            .drop("include")
          joined = joined.union(joinTmp)
        }

        // group by the autophrasejobrowid to add the phrases as an array
        val phraseKey = joined.rdd.keyBy(row => row.getAs[Long]("autoPhraseJobRowId"))
          .groupByKey()
        // Collects each document's matched phrases into a set, with spaces turned into
        // underscores. Repeated occurrences of a phrase collapse into one entry.
        val phraseValues = phraseKey.mapValues(rows => {
          rows.toList.map(row => row.getString(0)
            .replace(" ", "_")).toSet
        }).toDF("autoPhraseJobRowId", "phrases_extracted_tt")

        // The left join keeps documents with no attached phrase; their phrases_extracted_tt is
        // null.
        val dataOutput = wordsDF.drop("tokens")
          .join(phraseValues, Seq("autoPhraseJobRowId"), "left")

        LOG.info("keyPhrases: SIPs data processing finished successfully. Returning phraseOutputs and dataOutputs to the caller.")
        return (phraseOutput, dataOutput)

      } else {
        LOG.info("keyPhrases: SIPs data processing finished successfully. Returning phraseOutputs to the caller.")
        // Without attachment, only phrases not flagged for review are returned, and the document
        // output is empty.
        return (phraseOutput.filter($"review" === false), EmptyDataOutput)
      }
    }
    if (sizeCount == 0) {
      LOG.info("keyPhrases: We are done! There were no statistically interesting phrases in this corpus for the given params")
    }
    if (openNLPbinLocation == None) {
      LOG.info("keyPhrases: Didn't find openNLP model in blobstore.")
    }

    return (EmptyPhraseOutput, EmptyDataOutput)
  }

  /**
   * Returns the number of phrase rows produced. It returns 0 without reading data when the
   * filtered collection has no documents.
   */
  def run(sparkSession: SparkSession, config: com.ixsadex.spark.job.config.dataexplorer.SIPJobConfig): Long = {

    val inputFieldsString: String = config.getFieldToVectorize

    val fieldToVectorize: String = "concatFinalField"

    // Phrases are written back onto the source documents as atomic updates only when they are
    // attached and the output collection is the training collection.
    val writeAsAtomicUpdatesToSourceCollection = config.getAttachPhrases && config.getOutputCollection.equals(config.getTrainingCollection)

    if (writeAsAtomicUpdatesToSourceCollection) {
      config.setSourceFields(com.ixsadex.utils.QueryRewriteJobsHelper.inferSourceFields(config.getSourceFields, config.getFieldToVectorize))
    }

    val inputOpts = com.ixsadex.spark.util.DatasetLoader.formReadOpts(config)
    val solrConf = new com.ixsadex.spark.SolrConf(inputOpts)
    val solrQuery = com.ixsadex.spark.SolrRelation.buildQuery(solrConf)

    // check to ensure there are docs to process
    val collectionQuery = solrQuery.getCopy().addFilterQuery(config.getTrainingDataFilterQuery)

    // Counts the documents that match the training filter query, so that an empty job stops before
    // any Spark read.
    val collectionCount = com.ixsadex.spark.util.SolrQuerySupport.getNumDocsFromSolr(solrConf.getCollection.get,
      solrConf.getZkHost.get, Some(collectionQuery))

    if (collectionCount == 0) {
      LOG.info("No docs found in collection. Skipping job run")
      return 0.toLong
    }

    // get the input DF
    val inputDF = com.ixsadex.spark.util.DatasetLoader.concatMultipleInput(sparkSession.read.solr(config), inputFieldsString, fieldToVectorize)
      .withColumn("autoPhraseJobRowId", monotonically_increasing_id())

    // Persisted because inputDF feeds tmpDF and is joined again with the document output at the
    // end.
    inputDF.persist(StorageLevel.MEMORY_AND_DISK)
    if (LOG.isDebugEnabled) {
      LOG.debug("keyPhrases: Successfully got data from solr. The count is" + inputDF.count())
    }
    LOG.info("keyPhrases: Start to generate SIPS.")

    val tmpDF = inputDF.select(fieldToVectorize, "autoPhraseJobRowId")

    val zkConnection = com.ixsadex.spark.util.FusionUtil.getApiZKConnection
    val blobClientResource = com.ixsadex.spark.FusionClient.clientFor(zkConnection, classOf[com.ixsadex.apollo.client.resources.BlobClientResource])

    // open nlp related tasks
    val remoteModelFile = "nlp/models/en-pos-maxent.bin"
    // The local copy's path is registered with addFile so that the workers can find it by file
    // name in generateNgramSips.
    val openNLPbinFile = Some(deployBlobResourceToTmpDir(remoteModelFile, blobClientResource))
    if (openNLPbinFile.isDefined) {
      sparkSession.sparkContext.addFile(openNLPbinFile.get)
    }

    val outputCollection = com.ixsadex.utils.QueryRewriteJobsHelper.getOutputCollection(config.getOutputCollection, config.getTrainingCollection)

    val (reviewedDocs, _) = com.ixsadex.utils.QueryRewriteJobsHelper.getReviewedDocsAndCounts(outputCollection, "surface_form", "phrases_s", "phrase", sparkSession)

    val (phraseOut, dataOut) = generateNgramSips(sparkSession, tmpDF, reviewedDocs, luceneAnalyzer = config.getAnalyzerConfig, nGramSize = config.getNgramSize,
      fieldToVectorize = fieldToVectorize, minMatch = config.getMinmatch, attachPhrases = config.getAttachPhrases, openNLPbinLocation = openNLPbinFile.get,
      minLikelihood = Option(config.getMinLikelihood).asInstanceOf[Option[Double]])

    val totPhrases = phraseOut.count()
    val totData = dataOut.count()

    LOG.info("Schema of phraseOut: " + phraseOut.schema.treeString)

    LOG.info("Schema of dataOut: " + dataOut.schema.treeString)

    // A phrase gets the review status "pending" when its review value is the string "true" or
    // auto-publish is off; otherwise it gets "auto".
    val mapSuggested = functions.udf((str: String) => {
      if ("true".equals(str) || !config.getEnableAutoPublish) "pending" else "auto"
    })

    val uuidUDF = functions.udf((str: String) => DigestUtils.md2Hex(str))

    val time = DateTimeFormatter.ISO_INSTANT.format(new Timestamp(System.currentTimeMillis()).toInstant)

    // send the phrases to the output collection
    if (totPhrases > 0) {
      val outputCollZkHost = com.ixsadex.spark.util.FusionUtil.getZkHost(outputCollection, zkConnection)
      // For staging collections, phrases are written as query-rewrite documents and de-duplicated
      // against existing ones. Other collections get key_phrases documents tagged with the job id.
      if (outputCollection.endsWith("_query_rewrite_staging")) {
        val toSolr = phraseOut.withColumn("source", lit(config.getId))
          .withColumn("sourceType", lit("sip"))
          .withColumn("createdOn", lit(time))
          .withColumn("doc_type", lit("query_rewrite"))
          .withColumn("deployed", lit(false))
          .withColumn("type", lit("phrase"))
          .withColumn("review", mapSuggested(col("review")))
          .withColumnRenamed("word_num_i", "word_count")
          .withColumn("id", com.ixsadex.utils.QueryRewriteJobsHelper.uuidUDF())
          .withColumnRenamed("likelihood_d", "confidence")
          .drop("aggr_id_s")
          .drop("timestamp")
          .drop("input_collection")
          .withColumnRenamed("phrases_s", "surface_form")

        val toSolrDeDuped = com.ixsadex.utils.QueryRewriteJobsHelper.dedupeWithExisting(sparkSession, outputCollection, outputCollZkHost, toSolr, "phrase", "phrase_count")

        toSolrDeDuped.write.solr(config, Some(outputCollection), commit = true)
      } else {
        val toSolr = phraseOut.withColumn("input_collection", lit(config.getTrainingCollection))
          .withColumn("timestamp", lit(functions.current_date()))
          .withColumn("doc_type_s", lit("key_phrases"))
          .withAggrIds(config.getId)

        toSolr.write.solr(config)
        LOG.info(s"keyPhrases: Successfully sent $totPhrases phrases back to collection ${config.getOutputCollection}.")
      }
      SolrSupport.getCachedCloudClient(outputCollZkHost).commit(outputCollection)
      com.ixsadex.utils.QueryRewriteJobsHelper.publishAutoReviewedQueryRewrites(zkConnection, "phrase", outputCollection)

    } else {
      LOG.info("keyPhrases: No phrases are found.")
    }

    // send the original data including the extracted phrases to the output collection
    if (totData > 0) {
      // Adds each document's phrase set to its full input row, then drops the internal row id and
      // the concatenated text column before writing.
      val finalDF = inputDF
        .join(dataOut.drop(fieldToVectorize), Seq("autoPhraseJobRowId"), joinType = "left")
        .drop("autoPhraseJobRowId", "concatFinalField")
        .withColumn("input_collection", lit(config.getTrainingCollection))
        .withColumn("timestamp", lit(functions.current_date()))
        .withColumn("doc_type_s", lit("original_doc_with_phrases"))
        .withAggrIds(config.getId)
      if (writeAsAtomicUpdatesToSourceCollection) {
        LOG.info("writing the extracted phrases from the phrase extraction job back to the source collection.")
        com.ixsadex.spark.util.DatasetLoader.sendAtomicAddsToSolr(finalDF, outputCollection, "id", com.ixsadex.spark.util.FusionUtil.getZkHost(outputCollection, zkConnection))
      } else {
        // Staging collections never receive the original documents, even when phrases were
        // attached.
        if (outputCollection.endsWith("_query_rewrite_staging")) {
          LOG.warn("Suppressing the output of original_docs into " + outputCollection + " collection.")
        } else {
          finalDF.write.solr(config)
        }
      }

      LOG.info(s"keyPhrases: Successfully sent $totData rows of original data with extracted phrases back to collection ${config.getOutputCollection}.")
    } else {
      LOG.info("keyPhrases: No original data sent to output collection.")
    }
    return totPhrases

  }

}
