/*
 * Finds likely query misspellings in a Solr signal collection and writes each misspelling with a
 * suggested correction back to Solr. run checks the config, loads the input, an optional
 * dictionary plus already-reviewed spell rewrites, and an optional stop-word file, then calls
 * tokenCorrection. tokenCorrection sums query counts, builds 1- and 2-token n-grams, splits them
 * into a rare tail and a frequent head, fuzzy-matches every tail string against the broadcast head
 * set and keeps the best-ranked match. It then labels each pair with a correction type, a
 * suggested correction and a confidence. Column names get type suffixes, and the rows are written
 * either as query-rewrite documents or as plain aggregation documents tagged with the job run id.
 */
package com.ixsadex.ml.nlp

import java.sql.Timestamp
import java.time.format.DateTimeFormatter
import com.ixsadex.apollo.client.resources.BlobClientResource
import com.ixsadex.spark.ml.pipelines.LuceneTokenizingTransformer
import com.ixsadex.spark.util._
import com.ixsadex.spark.util.DatasetLoader.SolrIOJobConfigWriter
import com.ixsadex.spark.{FusionClient, SolrConf, SolrRelation, ZKConnection}
import com.ixsadex.spark.analysis.LuceneTextAnalyzer
import com.ixsadex.spark.job.config.ml.MisspellingForSynonymListJobConfig
import com.ixsadex.utils.QueryRewriteJobsHelper
import com.ixsadex.utils.QueryRewriteJobsHelper.{loadDataFrameFromSolr, uuidUDF}
import org.apache.commons.lang3.StringUtils
import org.apache.solr.client.solrj.SolrQuery
import org.apache.spark.ml.feature.StopWordsRemover
import org.apache.spark.sql._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.storage.StorageLevel
import org.slf4j.{Logger, LoggerFactory}

object MisspellingForSynonymList {

  /**
   * The logger is named after the empty companion class declared at the end of the file.
   */
  private val LOG: Logger = LoggerFactory.getLogger(classOf[MisspellingForSynonymList])

  /**
   * Misspelling aggregator job based on a query-to-query logic.
   * For counting misspelling occurrences, query x token/phrase is the aggregation unit.
   * For measuring query frequencies (counts) and picking up correct spellings, query x query is the unit.
   *
   * @param dataInput             main input data.
   * @param dictionaryFile        dictionary loaded from solr for filtering.
   * @param dictionaryTotal       number of dictionary docs; zero when there is no dictionary source.
   * @param config                job config.
   *
   * @return aggregated result.
   */
  def tokenCorrection(
                       dataInput: DataFrame,
                       dictionaryFile: DataFrame,
                       dictionaryTotal: Long,
                       config: MisspellingForSynonymListJobConfig,
                       stopWordsBlobPath: Option[String],
                       spark: SparkSession
                     ): DataFrame = {
    import spark.implicits._
    // A null or blank filter type means only main-type events are used. The var can also switch to
    // true below when Solr holds no secondary-type documents.
    var ignoreSecondaryEvents = if(config.getFilterType() == null || config.getFilterType().trim.isEmpty) true else false

    // These checks run only for signal data with a named training collection. They count matching
    // Solr documents before any Spark work starts.
    if (StringUtils.isNotEmpty(config.getTrainingCollection) && config.getSignalDataIndicator) {
      val inputOpts = DatasetLoader.formReadOpts(config)
      val solrConf = new SolrConf(inputOpts)
      val solrQuery = SolrRelation.buildQuery(solrConf)
      // getCopy keeps the base query free of this filter, so the secondary query below can be
      // built from the same base. The filter has the form "<signalTypeField>:<mainType>".
      val mainSignalSolrQuery = solrQuery.getCopy.addFilterQuery(config.getSignalTypeField() + ":" + config.getMainType)
      val mainSignalCount = SolrQuerySupport.getNumDocsFromSolr(
        solrConf.getCollection.get,
        solrConf.getZkHost.get,
        Some(mainSignalSolrQuery))

      // Returns an empty single-column DataFrame. run then finds no rows and writes nothing.
      if (mainSignalCount == 0) {
        LOG.info("Misspelling:Zero docs found for Signal type " + config.getMainType + ". Skipping job. Query used: " + mainSignalSolrQuery)
        return Seq.empty[String].toDF()
      }

    // Nested inside the Solr check, so it runs only when a filter type is configured.
    if (!ignoreSecondaryEvents) {
      val secondarySignalSolrQuery = solrQuery.getCopy.addFilterQuery(config.getSignalTypeField() + ":" + config.getFilterType)
      val secondarySignalCount = SolrQuerySupport.getNumDocsFromSolr(
        solrConf.getCollection.get, solrConf.getZkHost.get, Some(secondarySignalSolrQuery))

      // Missing secondary documents do not stop the job. It continues in main-only mode.
      if (secondarySignalCount == 0) {     
        LOG.info("Misspelling:Zero docs found for Secondary type " + config.getFilterType + ". Query used: " + secondarySignalSolrQuery)
        ignoreSecondaryEvents = true
      }     
    }

    }
    // The configured input fields are joined into one column with this fixed name, which the
    // aggregation below groups on.
    val inputFieldsString = config.getFieldToVectorize
    val fieldToVectorize = "concatFinalField"
    // concatenates input fields into single column
    val dataInput2 = DatasetLoader.concatMultipleInput(dataInput, inputFieldsString, fieldToVectorize)
                                                .repartition(100)

    //for events with signals
    val dataset: DataFrame = if (config.getSignalDataIndicator) {

      // Main-only mode fills null counts with 1, drops empty queries, sums counts per query and
      // keeps sums of at least getMinCountMain. For example, counts 3, null and 2 give count_c 6.
      // Otherwise counts are summed per query and type, and secondary rows are left-joined to main
      // rows, so every result has secondary events. A missing main count becomes 0, both minimums
      // apply, and the columns become queries, count_s, count_c.
      if (ignoreSecondaryEvents) { //only include main type events
      // counting occurrences for main type events
      dataInput2.filter(col(config.getSignalTypeField()) === config.getMainType)
                .na.fill(1, Seq(config.getCountField))
                .where(col(fieldToVectorize).isNotNull && length(col(fieldToVectorize)) > 0)
                .groupBy(fieldToVectorize)
                .agg(sum(config.getCountField))
                .toDF("queries", "count_c")
                .where(col("count_c") >= config.getMinCountMain)

    } else  { //consider both main and secondary type events
     // filtering for main/secondary event types
     val tmp = dataInput2.select(config.getSignalTypeField(), config.getCountField(), fieldToVectorize)
                          .filter(col(config.getSignalTypeField()) === config.getMainType
                              || col(config.getSignalTypeField()) === config.getFilterType)
                          .where(col(fieldToVectorize).isNotNull && length(col(fieldToVectorize)) > 0)
                          .na.fill(1, Seq(config.getCountField))
                          .groupBy(fieldToVectorize, config.getSignalTypeField())
                          .agg(sum(config.getCountField))

      // counting occurrences for main/secondary type events
     tmp.filter(col(config.getSignalTypeField()) === config.getFilterType)
        .join(tmp.filter(col(config.getSignalTypeField()) === config.getMainType), Seq(fieldToVectorize), "left")
        .drop(config.getSignalTypeField())
        .toDF("queries", "count_s", "count_c")
        .na.fill(0, Seq("count_c", "count_s"))
        .where(col("count_c") >= config.getMinCountMain && col("count_s") >= config.getMinCountFilter)

    }

    } else { // for events without signals
      // Without signal data each non-empty row counts once with a Long 1. Duplicates are not
      // grouped here; their n-grams are summed later.
      dataInput2.where(col(fieldToVectorize).isNotNull && length(col(fieldToVectorize)) > 0)
        .select(fieldToVectorize).toDF("queries").withColumn("count_c", lit(1L))
    }

    val aggrData = dataset
    // Persisted because the count below and the tokenizing pipeline both read it, which would
    // otherwise repeat the Solr read and the repartition.
    aggrData.persist(StorageLevel.MEMORY_AND_DISK)
    LOG.info(s"Misspelling: Aggregated data has ${aggrData.count()} rows; schema: ${aggrData.schema.mkString("; ")}")

    // tokenize
    val tokened = new LuceneTokenizingTransformer()
      .setConfigJson(config.getAnalyzerConfigQuery)
      .setInputCol("queries")
      .setOutputCol("tokens_orig_tmp1")
      .transform(aggrData)

    // The stop-word file is optional and is read on the driver from the local path that run
    // prepared.
    val tokened1 = if (stopWordsBlobPath.isDefined) {
      LOG.info("Misspelling:Reading stopwords file from path: " + stopWordsBlobPath.get)
      val stopWordsSource = scala.io.Source.fromFile(stopWordsBlobPath.get, "UTF8")
      val stopWordsBasic: Array[String] = try {
        // Each line becomes one stop word after all backslashes are removed.
        stopWordsSource.getLines().toArray
          .map(x => x.replace("\\", ""))
      } finally stopWordsSource.close()

      // The broadcast value is read back on the driver and passed to StopWordsRemover as its
      // stop-word list.
      val stopwordsBroadcast = spark.sparkContext.broadcast(stopWordsBasic)
      LOG.info("Misspelling:Broadcasted variable " + stopwordsBroadcast.toString())

      // Rows whose token list is empty after stop-word removal are dropped.
      val stoptrimmed = new StopWordsRemover()
        .setStopWords(stopwordsBroadcast.value)
        .setInputCol("tokens_orig_tmp1")
        .setOutputCol("tokens_orig")
        .transform(tokened).drop("tokens_orig_tmp1")
        .filter(r => r.getAs[Seq[String]]("tokens_orig").nonEmpty)
      stoptrimmed
    } else {
      // Without a stop-word file the column is only renamed. An empty token list then yields no
      // n-grams below.
      tokened.withColumnRenamed("tokens_orig_tmp1", "tokens_orig")
    }
    LOG.info("Misspelling:preprocessed queries, tokened schema: " + tokened1.schema.mkString("; "))

    // pads single tokens so that the first and last token can be taken separately
    def appendToken(x : Seq[String], size: Integer ): Seq[String] = {
      // A single token is padded with "none" so that first and last differ. For example, ["iphon"]
      // becomes ["iphon","none"]. Two-token lists pass through unchanged.
      if (size == 1) x ++ Seq("none")
      else x
    }

    // After padding, every list has at least two elements, so head and last give tok_1 and tok_2.
    val firstUDF = udf[String, Seq[String]](_.head)
    val secondUDF = udf[String, Seq[String]](_.last)
    val joinUDF = udf[String, Seq[String]](_.mkString(" "))
    // Applied before padding, so token_size is the real n-gram size, 1 or 2.
    val sizeUDF = udf[Int, Seq[String]](_.size)
    val appendTokenUDF = udf(appendToken _)

    // generate n-grams from each query and count their weighted occurrences; n is permitted up to 2
    val topStringsTmp = if (!ignoreSecondaryEvents && config.getSignalDataIndicator()) {

      // Each query emits all its 1-grams and 2-grams, and each n-gram carries the query's main and
      // secondary counts. For example, tokens [a,b,c] with count 5 emit [a], [b], [c], [a,b] and
      // [b,c], each with 5.
      val rdd = tokened1.select("tokens_orig", "count_c", "count_s").rdd
        .flatMap(row => {
          val tok = row.getAs[Seq[String]](0).toArray
          // getLong needs count_c and count_s to be Long columns.
          val cnt = row.getLong(1)
          val snt = row.getLong(2)
          // n is capped at 2 and at the token count, so a one-token query emits only its unigram
          // and an empty list emits nothing.
          var nsize = 2
          if (nsize > tok.length) nsize = tok.length
          val ngrams = (1 to nsize).flatMap(tok.sliding(_)).toArray
          val nlength = ngrams.length
          val cc = List.fill(nlength)(cnt)
          val cs = List.fill(nlength)(snt)
          (ngrams, cc, cs).zipped.toList
        })

      // Grouping on the token array sums counts over all queries that contain that n-gram.
      // "strings" is the n-gram joined with single spaces.
      rdd.toDF("tokens", "counts", "mis_count_type2")
        .groupBy("tokens")
        .agg(sum("counts"), sum("mis_count_type2"))
        .toDF("tokens", "sum_cnt", "mis_count_type2")
        .withColumn("strings", joinUDF($"tokens"))
    } else {

      // Same n-gram expansion without the secondary count.
      val rdd = tokened1.select("tokens_orig", "count_c").rdd
        .flatMap(row => {
          val tok = row.getAs[Seq[String]](0).toArray
          val cnt = row.getLong(1)
          var nsize = 2
          if (nsize > tok.length) nsize = tok.length
          val ngrams = (1 to nsize).flatMap(tok.sliding(_)).toArray
          ngrams zip List.fill(ngrams.length)(cnt)
        })

      rdd.toDF("tokens", "counts")
        .groupBy("tokens")
        .agg(sum("counts"))
        .toDF("tokens", "sum_cnt")
        .withColumn("strings", joinUDF($"tokens"))
    }

    // Persisted because it feeds topStrings and is joined again at the end for mis_count_type2.
    topStringsTmp.persist(StorageLevel.MEMORY_AND_DISK)
    // Strings shorter than getMinMispellingLen characters (spaces included) are dropped. Soundex
    // codes are computed for the whole string and for each padded token; for unigrams tok_2 is
    // "none".
    val topStrings = topStringsTmp.select("tokens", "sum_cnt", "strings")
      .withColumn("string_length", length($"strings"))
      .filter($"string_length" >= config.getMinMispellingLen)
      .withColumn("soundex", soundex($"strings"))
      .withColumn("token_size", sizeUDF($"tokens"))
      .withColumn("newTokens", appendTokenUDF($"tokens", $"token_size"))
      .drop("tokens").withColumn("tok_1", firstUDF($"newTokens"))
      .withColumn("tok_2", secondUDF($"newTokens"))
      .withColumn("tok_1_sound", soundex($"tok_1"))
      .withColumn("tok_2_sound", soundex($"tok_2"))

    LOG.info("Misspelling:" + "computed string length, token number, soundex")

    // The percent labels and the quantile array are zipped, so printing stops at the shorter of
    // the two. These quantiles are only logged.
    val cuts = (0.0 to 1.0 by 0.01).toArray
    val cutsPrint = (0 to 100 by 1).toArray
    // The relative error of 1e-6 makes the quantiles nearly exact at a higher memory cost.
    val quantileFull =  topStrings.stat.approxQuantile("sum_cnt", cuts,0.000001)
    val quantilePrintFull = (cutsPrint zip quantileFull).mkString(" ")
    LOG.info(s"Misspelling:quantiles for full tokens/phrases distribution: {$quantilePrintFull}")

    // Returns the head threshold first, then the tail threshold.
    val (head, tail) = getHeadTailThresholds(topStrings, config)
    // Tail strings are spread over 100 partitions because each one is compared with every head
    // string. A string in both sets never matches itself, because the head must have a strictly
    // higher count.
    val stringTails = topStrings.filter($"sum_cnt" <= tail).rdd.repartition(100)
    stringTails.persist(StorageLevel.MEMORY_AND_DISK)
    val numTails = stringTails.count()

    val stringHeadsTmp = topStrings.filter($"sum_cnt" >= head)

    val quantileHead =  stringHeadsTmp.stat.approxQuantile("sum_cnt", cuts,0.000001)
    val quantilePrintHead = (cutsPrint zip quantileHead).mkString(" ")
    LOG.info(s"Misspelling: Quantiles for head tokens/phrases distribution: {$quantilePrintHead}")

    // The head set is collected to the driver as tuples, so it must fit in driver memory before it
    // is broadcast.
    val stringHeads = stringHeadsTmp.rdd.collect.
      map{ row =>
        (row.getAs[String]("strings"), row.getAs[Long]("sum_cnt"),
          row.getAs[String]("soundex"), row.getAs[Int]("string_length"),
          row.getAs[Int]("token_size"), row.getAs[Seq[String]]("newTokens"),
          row.getAs[String]("tok_1_sound"), row.getAs[String]("tok_2_sound"))
      }

    val headsBroadcast = spark.sparkContext.broadcast(stringHeads)
    val numHeads = stringHeads.length
    LOG.info(s"Misspelling: Separated tail and head with $numTails tail tokens and $numHeads head tokens.")

    // fuzzy matching of each tail string against all head strings
    val rdd = stringTails.flatMap(row => {
      val query1 = row.getAs[String]("strings")
      val query1Len = row.getAs[Int]("string_length")
      val query1Sound = row.getAs[String]("soundex")
      val query1Size = row.getAs[Int]("token_size")
      val query1Tok = row.getAs[Seq[String]]("newTokens")
      val query1Count = row.getAs[Long]("sum_cnt")

      val query1Tok1Sound = row.getAs[String]("tok_1_sound")
      val query1Tok2Sound = row.getAs[String]("tok_2_sound")

      // take returns the whole string when it is shorter than getMinPrefix.
      val query1Prefix = query1.take(config.getMinPrefix)
      // The allowed edit distance scales with length. For example, length 12 with lenScale 6
      // allows a distance of 2.
      val query1Scaled = query1Len * 1.0 / config.getLenScale
      val query1LastChar = query1.last
      val query1Size2 = if (query1Size == 2) true else false

      headsBroadcast.value.flatMap(h => {
        val query2 = h._1
        val query2Count = h._2
        val query2Sound = h._3
        val query2Len = h._4
        val query2Size = h._5
        val query2Tok = h._6
        val query2Tok1Sound = h._7
        val query2Tok2Sound = h._8

        var prefixCheck = true
        // A minimum prefix of 0 disables the prefix comparison.
        if (config.getMinPrefix == 0) prefixCheck = true
        else prefixCheck = query1Prefix == query2.take(config.getMinPrefix)

        // The lengths may differ by at most half the longer length. For example, 6 vs 10 passes (4
        // ≤ 5) and 4 vs 10 fails (6 > 5). The prefixes must match and the head count must be
        // strictly greater.
        if (math.abs(query1Len - query2Len) <= (math.max(query1Len, query2Len) * 1.0 / 2) &&
          prefixCheck &&
          query1Count < query2Count) {

          // Edit distance comes from NLPUtil.levenshteinDistance, computed only for pairs that
          // passed the filters above.
          val dist = NLPUtil.levenshteinDistance(query1, query2)
          // distFilter is not applied here. Every candidate is emitted with the flag, and only
          // flagged pairs are kept when grouping by tail string.
          val distanceFilter = if (dist <= query1Scaled &&
            dist <= query2Len * 1.0 / config.getLenScale &&
            dist <= config.getMaxDistance) true else false

          val lastChar = if (query1LastChar == query2.last) 1.0 else 0.0
          var soundDist = 0.0

          var twoTokCheck = true
          // For a 2-token vs 2-token pair, both per-token soundex codes must match as well as the
          // whole-string code.
          if (query1Size2 && query2Size == 2) {
            twoTokCheck = query1Tok1Sound == query2Tok1Sound && query1Tok2Sound == query2Tok2Sound
          }

          if (twoTokCheck && query1Sound == query2Sound) soundDist = 1.0;

          var soundMatch = false
          if (soundDist > 0) soundMatch = true

          // The 1e-6 keeps log(0) finite, the max clamps negatives to 0, and counts above 1e9 are
          // fixed at 20, about ln(1e9).
          val logQuery2Cnt = if (query2Count > 1000000000L) 20.0 else math.max(0, math.log(query2Count + 0.000001))
          // A smaller distance, a larger head count, a matching last character and a sound match
          // all raise the score. For example, with an edit boost of 2, distance 2 adds 1.0.
          val ranking = config.getEditDistBoost / dist +
            config.getCorrectCntBoost * logQuery2Cnt +
            config.getLastCharMatchBoost * lastChar +
            config.getSoundMatchBoost * soundDist

          var lastCharMatch = false
          if (lastChar > 0) lastCharMatch = true

          // The tuple order matches the column names given to toDF below, and the positional reads
          // after grouping depend on it.
          Some(query1, query2, distanceFilter, ranking, query1Size, query2Size,
            query1Count, query2Count, query1Len, query2Len, dist, soundMatch, lastCharMatch)
        } else {
          None
        }
      })
    })

    val stringSpell = rdd.toDF("tailString", "headString", "distFilter", "ranking",
      "tailSize", "headSize", "tailCount", "headCount", "tailLen", "headLen", "edit_dist", "sound_match", "lastChar_match")
    LOG.info("Misspelling:" + "finding matches for tail and head tokens/phrases")

    // picking the best correction match and rank the result
    val tokKey = stringSpell.filter($"distFilter" === true)
      .rdd.keyBy(r => r.getAs[String]("tailString")).groupByKey

    // Candidates for one tail string are sorted by descending ranking and indexed, so index 0 is
    // the best match.
    val tokValues = tokKey.mapValues(iter => iter.toList
      .sortBy(r => -1 * r.getAs[Double]("ranking"))
      .zipWithIndex)

    // Keeping only index 0 gives each tail string at most one correction. The getters read
    // positions 0–12 of the stringSpell columns. Because the head count exceeds the tail count,
    // the ratio is above 1; for example, 120 vs 3 gives 40.
    val spellingResult = tokValues.flatMap(x => {
      x._2.map(y => (y._1.getString(0), y._1.getString(1), y._2, y._1.getInt(4), y._1.getInt(5),
        y._1.getAs[Long](6), y._1.getAs[Long](7), y._1.getAs[Int](8), y._1.getAs[Int](9), y._1.getAs[Int](10),
        y._1.getAs[Boolean](11), y._1.getAs[Boolean](12)))
    }).filter(x => x._3 == 0)
      .map(x => (x._1, x._2, x._4, x._5, x._6, x._7, x._8, x._9, x._10, x._11, x._12))
      .toDF("misspelling", "correction", "mis_token_size", "cor_token_size", "mis_count", "cor_count",
        "mis_string_len", "cor_string_len", "edit_dist", "sound_match", "lastChar_match")
      .withColumn("corCount_misCount_ratio", ($"cor_count")/($"mis_count"))
      .filter($"corCount_misCount_ratio" >= config.getCorMisRatio)

    // The count is used only for the log line.
    val resultCnt1 = spellingResult.count()
    LOG.info(s"Misspelling:picked the best match for each tail token/phrases, resulting $resultCnt1 pairs.")

    spellingResult.persist(StorageLevel.MEMORY_AND_DISK)
    // Matches run's loading condition. The total includes reviewed rewrites, so it can be positive
    // even when the dictionary query returns nothing.
    val haveDict = dictionaryTotal > 0 && nonNullOrEmpty(config.getDictionaryCollection) && nonNullOrEmpty(config.getDictionaryField)
    // post filter with dictionary
    val output1 = if (haveDict) {
      require(!config.getAnalyzerConfigDictionary.isEmpty,
        "Misspelling:luceneConfigForQuery cannot be empty.")

      val luceneTest = new LuceneTextAnalyzer(config.getAnalyzerConfigDictionary)
      require(luceneTest.isValid,
        "Bad lucene analysis config: \n"
          + config
          + ".getAnalyzerConfigDictionary \n"
          + luceneTest.invalidMessages)

      val inputFieldsStringDict = config.getDictionaryField
      val fieldToVectorizeDict = "concatFinalFieldDict"
      // concatenates multiple input dictionary fields into single column
      val truthFile2 = DatasetLoader.concatMultipleInput(dictionaryFile, inputFieldsStringDict, fieldToVectorizeDict)

      // Distinct dictionary tokens are collected to the driver and captured by the check UDF.
      // contains is a linear scan of this array.
      val truthWords = new LuceneTokenizingTransformer()
        .setConfigJson(config.getAnalyzerConfigDictionary)
        .setInputCol(fieldToVectorizeDict)
        .setOutputCol("tokens")
        .transform(truthFile2).drop(fieldToVectorizeDict)
        .rdd.flatMap(x => x.getAs[Seq[String]]("tokens").map(x => x)).collect.distinct

      // A pair passes only if the misspelling has at least one word outside the dictionary and
      // every correction word is in it. For example, "iphon case" → "iphone case" passes when
      // "iphone" and "case" are dictionary words.
      def check(x: String, y: String) : Boolean = {
        var pass = true
        val misTruth = x.split(" ").map(j => if (truthWords.contains(j)) 0 else 1).sum
        if (misTruth == 0) pass = false

        val corTruth = y.split(" ").map(k => if (truthWords.contains(k)) 0 else 1).sum
        if (corTruth > 0) pass = false
        pass
      }

      val checkUDF = udf(check _)

      // Pairs that fail the check survive only when their token counts differ. For example, "note
      // book" → "notebook" with valid words fails the check but is kept, and is flagged
      // Bi_direction true.
      val out = spellingResult.withColumn("truthCheck", checkUDF($"misspelling", $"correction"))
        .filter($"truthCheck" === true || $"mis_token_size" =!= $"cor_token_size")
        .withColumn("Bi_direction", !$"truthCheck")
        .drop("truthCheck")

      val outCnt = out.count()
      LOG.info(s"Misspelling:filtered non misspelling based on dictionary, resulting $outCnt pairs.")
      out

    } else {
      // Without a dictionary every pair passes and no Bi_direction column exists, which is why the
      // later steps branch on haveDict.
      LOG.info("Misspelling:No dictionary data is loaded from solr.")
      spellingResult
    }

    // Maps each single-token misspelling to its correction. Keys are unique because each tail
    // string keeps one correction.
    val singles = output1.filter($"mis_token_size" === 1 && $"cor_token_size" === 1)
      .select("misspelling", "correction")
      .rdd.map(x => (x.getString(0), x.getString(1)))
      .collect.toMap

    // Returns (inclusion flag, token-wise correction, type). For 2×2 pairs it rewrites each
    // misspelled word through singles, and if that yields the correction the flag reads "token
    // correction included". Positions that differ are listed, e.g. "iphon case" → "iphone case"
    // gives "iphon=>iphone". 1×1 pairs get ("one", "x=>y"). Mixed sizes become combine/break when
    // the last characters match, and drop otherwise.
    def replacement (x: String, y: String, l1: Int, l2: Int, z: Boolean):
    (String, String, String) = {
      if (l1 == 2 && l2 == 2) {
        val tmp = x.split(" ").toList.map(t => if (singles.get(t).isDefined) singles(t) else t).mkString(" ")
        val correction = scala.collection.mutable.ListBuffer.empty[String]
        val t1 = x.split(" ")
        val t2 = y.split(" ")

        // Only positions 0 and 1 are compared, since both sides of a 2×2 pair split into two
        // words.
        for (j <- 0 to 1) {
          if (t1(j) != t2(j)) correction.append(t1(j) + "=>" + t2(j))
        }

        val correctionString = correction.mkString(" ")

        if (tmp == y) {
          ("token correction included", correctionString, "phrase => phrase")
        }
        else {
          ("token correction not included", correctionString, "phrase => phrase")
        }
      } else {
        if (l1 == 1 && l2 == 1) {
          ("one", x + "=>" + y, "token => token")
        } else {
          if (z) {
            ("N/A", "N/A", "combine/break words")
          } else {
            ("N/A", "N/A", "drop")
          }
        }
      }
    }

    val replacementUDF = udf(replacement _)

    // The tuple returned by replacementUDF becomes a struct, and each UDF built here reads one of
    // its three string fields by position.
    def getStrings(y: Int) = {
      udf[String, Row]((x: Row) => x.getString(y))
    }

    // Rows typed "drop" are removed here, before the counting below.
    val output2 = output1.withColumn("correctionList", replacementUDF($"misspelling",$"correction",
      $"mis_token_size",$"cor_token_size",$"lastChar_match"))
      .withColumn("token_correction_included", getStrings(0)($"correctionList"))
      .withColumn("token_wise_correction", getStrings(1)($"correctionList"))
      .withColumn("correction_types", getStrings(2)($"correctionList"))
      .filter($"correction_types" =!= "drop")
      .drop("correctionList")

    output2.persist(StorageLevel.MEMORY_AND_DISK)
    // tokenCorrectCnt counts how many phrase pairs share the same token-wise correction string.
    // collation collects every individual "a=>b" piece to the driver.
    val phrases = output2.filter($"correction_types" === "phrase => phrase").select("token_wise_correction")
    val tokenCorrectCnt = phrases.filter(r => !r.getString(0).isEmpty).groupBy("token_wise_correction").count
    val collation = phrases.rdd.flatMap(x => x.getString(0).split(" ")).collect

    // A single-token pair ("one") is marked by whether its "x=>y" string appears among the phrase
    // corrections. Phrase and combine/break rows keep their existing flag.
    def checkCollate(tok: String, rel: String) : String = {
      if (rel == "one") {
        if (collation.contains(tok)) "shown in phrase list"
        else "not shown in phrase list"
      } else rel
    }

    val collateUDF = udf(checkCollate _)
    val output3 = output2.withColumn("collation_check", collateUDF($"token_wise_correction",$"token_correction_included"))
      .drop("token_correction_included")

    // The final column order is output1's columns (including Bi_direction when a dictionary was
    // used) plus the four derived columns.
    val outputCols = output1.columns ++
      Array("token_wise_correction", "token_corr_for_phrase_cnt", "collation_check", "correction_types")

    val colNames = outputCols.map(name=>col(name))

    // The left join gives rows without a matching phrase correction a count of 0. A single-token
    // "x=>y" that equals a one-change phrase correction string gets that phrase count.
    val output4 = output3.join(tokenCorrectCnt, Seq("token_wise_correction"), "left")
      .withColumnRenamed("count", "token_corr_for_phrase_cnt")
      .na.fill(0, Seq("token_corr_for_phrase_cnt"))
      .select(colNames:_*)

    def checkBi(types: String, bi: Boolean) : String = {
      if (bi) "combine/break words (bi-direction)" else types
    }

    val biUDF = udf(checkBi _)

    // With a dictionary, bi-direction rows are relabeled and the flag is dropped. Both branches
    // sort longest misspellings first, then by smallest edit distance.
    val output5 = if (haveDict) {
      output4.withColumn("correction_types", biUDF($"correction_types", $"Bi_direction"))
        .drop("Bi_direction").orderBy(desc("mis_string_len"), asc("edit_dist"))
    } else {
      output4.orderBy(desc("mis_string_len"), asc("edit_dist"))
    }

    // Safe requires a misspelling longer than 5 characters and either a sound match, or distance ≤
    // 2, below length/4.5, with the same first and last character. For example, length 10 allows
    // distance 2 (limit 2.22), while length 8 allows only 1 (limit 1.78).
    def safeConfidence(sound: Boolean, dist: Int, misspell: String, corrections: String, misspellLen: Int, lastChar: Boolean): Boolean = {
      if (misspellLen > 5 && (sound ||
        (dist <= 2 && dist < misspellLen * 1.0 / 4.5 && misspell.take(1) == corrections.take(1) && lastChar))) {
        true
      } else {
        false
      }
    }

    // A phrase uses its token-wise fix when single-token corrections reproduce it, or when that
    // fix occurred more than 2 times and is at least 10 characters long. A token fix is used when
    // it is safe or shown often enough in phrases. Bi-direction pairs become "a,b" and everything
    // else becomes "mis=>cor".
    def finalCorrection(safe: Boolean, collation: String, types: String, times: Int, tokenCorr: String,
                        misspell: String, corrections: String): String = {
      if (types == "phrase => phrase") {
        if (collation == "token correction included") tokenCorr else {
          if (times > 2 && tokenCorr.size >= 10) tokenCorr else misspell + "=>" + corrections
        }
      } else { if (types == "token => token") { // rule-based
        if ((collation == "shown in phrase list" && times > 2 && tokenCorr.length >= 10) || safe) tokenCorr else misspell + "=>" + corrections
      } else {
        if (types == "combine/break words (bi-direction)") misspell + "," + corrections else misspell + "=>" + corrections}
      }
    }

    // Gives 1.0 when the pair is safe with both a sound match and a last-character match, 0.5 when
    // it is safe otherwise, and 0.0 when it is not safe.
    def confidenceLevel(safe: Boolean, sound: Boolean, lastChar: Boolean): Double = {
      if (safe) {
        if (sound && lastChar) 1.0 else 0.5
      } else 0.0
    }

    val safeConfidenceUDF = udf(safeConfidence _)
    val finalCorrectionUDF = udf(finalCorrection _)
    val confidenceLevelUDF = udf(confidenceLevel _)

    val output = output5.withColumn("safe", safeConfidenceUDF($"sound_match", $"edit_dist", $"misspelling",
      $"correction", $"mis_string_len", $"lastChar_match"))
      .withColumn("suggested_correction", finalCorrectionUDF($"safe", $"collation_check",
        $"correction_types", $"token_corr_for_phrase_cnt", $"token_wise_correction", $"misspelling", $"correction"))
      .withColumn("confidence_level_d", confidenceLevelUDF($"safe", $"sound_match", $"lastChar_match"))
      .drop("safe")

    // With secondary events, the summed secondary count of the misspelling string is attached by a
    // left join.
    val outputDF = if(!ignoreSecondaryEvents && config.getSignalDataIndicator()) {
      output.join(topStringsTmp.select("strings", "mis_count_type2")
          .withColumnRenamed("strings", "misspelling"), Seq("misspelling"), "left")
    } else output

    LOG.info("Misspelling:labeled single word misspelling on phrases")
    outputDF
  }

  /**
   * Returns the number of documents in the output collection tagged with this run's id.
   */
  def run(spark: SparkSession, config: MisspellingForSynonymListJobConfig, jobRunId: String): Long = {
    val inputCollection = config.getTrainingCollection
    require(inputCollection != null && inputCollection.size > 0,"Misspelling:inputCollection cannot be empty.")

    val outputCollection = QueryRewriteJobsHelper.getOutputCollection(config.getOutputCollection, config.getTrainingCollection)
    val zkConnection: ZKConnection = FusionUtil.getApiZKConnection
    val outputCollZkHost = FusionUtil.getZkHost(outputCollection, zkConnection)

    require(!config.getAnalyzerConfigQuery.isEmpty,
      "Misspelling:luceneConfigForQuery cannot be empty.")

    val luceneTest = new LuceneTextAnalyzer(config.getAnalyzerConfigQuery)
    require(luceneTest.isValid,
      "Bad lucene analysis config: \n" + config + ".getAnalyzerConfigQuery \n" + luceneTest.invalidMessages)

    DatasetLoader.formReadOpts(config)

    var inputDF = DatasetLoader.SolrIOJobConfigLoader(spark.read).solr(config)
    // Returns 0 without writing when the read yields no columns or no rows.
    if (inputDF.schema.fieldNames.isEmpty || inputDF.head(1).isEmpty) {
      LOG.info(s"Misspelling:No data to read from collection ${config.getTrainingCollection}")
      return 0
    }
    // When the count field is absent, every row counts as 1.
    if (!inputDF.schema.fieldNames.contains(config.getCountField)) {
      inputDF = inputDF.withColumn(config.getCountField, lit(1))
    }

    // Load the dictionary
    val (dictionary, dictionaryDFTotal) = if (nonNullOrEmpty(config.getDictionaryCollection) && nonNullOrEmpty(config.getDictionaryField)) {

      // The dictionary rows are followed by already-reviewed "spell" rewrites from the output
      // collection, and the count is the sum of both sources.
      val (truthFile, zkConnectString) = loadDataFrameFromSolr(spark, config.dictionaryCollection, config.dictionaryField, config.dictionaryDataFilterQuery)
      val truthTotal = SolrQuerySupport.getNumDocsFromSolr(config.getDictionaryCollection, zkConnectString, Some(new SolrQuery(config.getDictionaryDataFilterQuery)))
      LOG.info("Misspelling:Read " + truthTotal + " docs from " + config.getDictionaryCollection + " in field " + config.getDictionaryField + ".")

      val (reviewedDocs, reviewedDocsCount) = QueryRewriteJobsHelper.getReviewedDocsAndCounts(outputCollection, "input", "dummy_col_name", "spell", spark)
    // Every dictionary column after the first is added as an empty string, so the reviewed rows
    // match the dictionary's columns for the union.
    val reviewedDocsEx = truthFile.columns.drop(1).foldLeft(reviewedDocs) { (b, c) => b.withColumn(c, lit("")) }
      truthFile.union(reviewedDocsEx)

      (truthFile.union(reviewedDocsEx), truthTotal + reviewedDocsCount)

    } else {
      import spark.implicits._
      (Seq.empty[String].toDF("Foo"), 0L)
    }

    val blobClientResource: BlobClientResource = FusionClient.clientFor(zkConnection, classOf[BlobClientResource])

    // A null or empty blob name means no stop words. Otherwise the blob is copied to a local temp
    // directory and that path is used.
    val stopWordsBlobPath: Option[String] =
      if (config.getStopWordsBlobName != null) {
        if (config.getStopWordsBlobName != "")
          Some(HeadTailAnalysis.deployBlobResourceToTmpDir(config.getStopWordsBlobName, blobClientResource))
        else None
      } else {
        None
      }

    // One ISO-8601 UTC instant string is shared by every document written in this run.
    val time = DateTimeFormatter.ISO_INSTANT.format(new Timestamp(System.currentTimeMillis).toInstant)

    val renamedDF = {

      val returnedDF =  tokenCorrection(inputDF, dictionary, dictionaryDFTotal, config, stopWordsBlobPath, spark)
      toDynamicFieldNames(returnedDF)

    }

    // The empty result from tokenCorrection has a column but no rows, so nothing is written or
    // committed for it.
    if (renamedDF.schema.fieldNames.nonEmpty && renamedDF.head(1).nonEmpty) {
      // A collection name ending in "_query_rewrite_staging" gets query-rewrite documents. Any
      // other collection gets plain aggregation documents.
      if (outputCollection.endsWith("_query_rewrite_staging") && renamedDF.schema.fieldNames.length > 0) {
        saveOutputToQueryRewrite(spark, renamedDF, zkConnection, config, jobRunId, outputCollection, outputCollZkHost, time)
      }
      else {
         renamedDF.withColumn("aggr_job_id_s", lit(jobRunId))
                  .withColumn("aggr_id_s", lit(config.getId))
                  .withColumn("aggr_type_s", lit("tokenPhraseSpellCorrection"))
                  .withColumn("timestamp_tdt", lit(time))
                  .write.solr(config)
      }
      // The commit makes the new documents visible to the count query below.
      SolrSupport.getCachedCloudClient(outputCollZkHost).commit(outputCollection)
    }

    // Both write paths set aggr_job_id_s, so this count covers either one.
    val queryString = "aggr_job_id_s:" + jobRunId
    val outputTotal = SolrQuerySupport.getNumDocsFromSolr(outputCollection, outputCollZkHost, Some(new SolrQuery(queryString)))
    LOG.info("Misspelling:Wrote " + outputTotal + " pairs back to collection "+outputCollection+".")
    outputTotal
  }

  /**
   * Columns are renamed one at a time by type suffix. For example, misspelling becomes
   * misspelling_s and edit_dist becomes edit_dist_i, while confidence_level_d keeps its name.
   */
  def toDynamicFieldNames(inputDF: DataFrame) : DataFrame = {
    var outputDF = inputDF
    inputDF.schema.foreach( f => {
      val dynFieldName = appendDynamicFieldExtIfNeeded(f.name, f.dataType)
      if (dynFieldName != f.name) {
        outputDF = outputDF.withColumnRenamed(f.name, dynFieldName)
      }
    })
    outputDF
  }

  /**
   * Long, array and other unlisted types keep their name, so Long counts such as mis_count get no
   * suffix.
   */
  def appendDynamicFieldExtIfNeeded(fieldName: String, dataType: DataType): String = {
    dataType match {
      case _: StringType => if (!fieldName.endsWith("_s")) return fieldName + "_s" else return fieldName
      case _: IntegerType => if (!fieldName.endsWith("_i")) return fieldName + "_i" else return fieldName
      case _: DoubleType => if (!fieldName.endsWith("_d")) return fieldName + "_d" else return fieldName
      case _: BooleanType => if (!fieldName.endsWith("_b")) return fieldName + "_b" else return fieldName
      case _: FloatType => if (!fieldName.endsWith("_f")) return fieldName + "_f" else return fieldName
      case _ => fieldName
    }
  }

  /**
   * Expects the suffixed names from toDynamicFieldNames. Review is "auto" only when confidence is
   * at least 0.5 and auto-publish is enabled, so only safe pairs qualify.
   */
  def formOutputToQueryRewrite(outputDF: DataFrame, time: String, jobRunId: String, jobId: String, enableAutoPublish: Boolean): DataFrame = {
    val mapSuggested = udf((confidenceLevel: Double) => if (confidenceLevel >= 0.5 && enableAutoPublish) "auto" else "pending")
    outputDF.withColumnRenamed("misspelling_s", "surface_form")
      .withColumnRenamed("correction_s", "output")
      .withColumnRenamed("confidence_level_d", "confidence")
      .withColumn("review", mapSuggested(col("confidence")))
      .drop("suggested_correction_s")
      .withColumn("aggr_job_id_s", lit(jobRunId))
      .withColumn("action", lit("replace"))
      .withColumn("source", lit(jobId))
      .withColumn("sourceType", lit("tokenPhraseSpellCorrection"))
      .withColumn("createdOn", lit(time))
      .withColumn("doc_type", lit("query_rewrite"))
      .withColumn("deployed", lit(false))
      .withColumn("type", lit("spell"))
      .withColumn("id", uuidUDF())
  }

  /**
   * New rewrites are deduplicated against existing "spell" rewrites on the output field and
   * written with a commit. Only then are the auto-reviewed ones published.
   */
  def saveOutputToQueryRewrite(spark: SparkSession, outputDF: DataFrame, zkConnection: ZKConnection, config: MisspellingForSynonymListJobConfig,
                               jobRunId: String, outputCollection: String, outputCollZkHost: String, time: String): Unit = {

    val toSolr = formOutputToQueryRewrite(outputDF, time, jobRunId, config.getId, config.getEnableAutoPublish)
    val outputCollZkHost1 = FusionUtil.getZkHost(outputCollection, zkConnection)
    val toSolrDeDuped = QueryRewriteJobsHelper.dedupeWithExisting(spark, outputCollection, outputCollZkHost1, toSolr, "spell", "output")
    DatasetLoader.SolrIOJobConfigWriter(toSolrDeDuped.write).solr(config, Some(outputCollection), commit = true)
    QueryRewriteJobsHelper.publishAutoReviewedQueryRewrites(zkConnection, "spell", outputCollection)
  }

  /**
   * Null and whitespace-only names both count as empty.
   */
  def nonNullOrEmpty(name: String): Boolean = {
    name != null && name.trim.nonEmpty
  }

  /**
   * A threshold above 1 is an absolute count. A value up to 1 is a quantile fraction, so 0.8 gives
   * the 80th percentile of sum_cnt and 1 gives the maximum. An empty quantile result gives 0.0.
   */
  def getHeadTailThresholds(topStrings: DataFrame, config: MisspellingForSynonymListJobConfig): (Double, Double) = {
    val tail: Double = if(config.getMisspellingThreshold > 1) {
      config.getMisspellingThreshold
    }
    else {
      val quantiles = topStrings.stat.approxQuantile("sum_cnt", Array[Double](config.getMisspellingThreshold), 0.000001)
      if(quantiles.nonEmpty) quantiles(0) else 0.0
    }

    val head: Double = if(config.getCorrectionThreshold > 1) {
      config.getCorrectionThreshold
    }
    else {
      val quantiles = topStrings.stat.approxQuantile("sum_cnt", Array[Double](config.getCorrectionThreshold), 0.000001)
      if(quantiles.nonEmpty) quantiles(0) else 0.0
    }

    (head, tail)
  }
}

/**
 * Empty class, used only so classOf can name the object's logger.
 */
class MisspellingForSynonymList {}
