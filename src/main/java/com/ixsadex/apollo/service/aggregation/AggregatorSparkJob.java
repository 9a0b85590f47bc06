/*
 * Aggregates signal documents from a Solr collection with Spark and writes the aggregated
 * documents back to Solr. `run` takes one of two paths. When the aggregation type has SQL it runs
 * the SQL path, which builds a Dataset through SQLExecutor, writes through the "solr" data source
 * and can roll up by unioning new rows with earlier output. Otherwise it runs the legacy path,
 * which splits shards into an RDD of SolrDocuments, feeds them to an EventAggregator and writes
 * through a SparkPipelineWriter. Both paths share one stats map that collects counters and queries
 * and ends up in the SparkJobResult. Both also use the job run ID to tag the documents they write
 * and to exclude those documents from reads, source removal and cleanup deletes.
 */
package com.ixsadex.apollo.service.aggregation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.inject.Injector;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregatableUtils;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.AggregatorJobConfig;
import com.ixsadex.apollo.aggregation.MapAggregatable;
import com.ixsadex.apollo.common.SignalConstants;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.component.PipelineDocumentUtils;
import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.spark.SparkSolrAccumulatorContext;
import com.ixsadex.spark.catalog.SQLSupport;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobInjector;
import com.ixsadex.spark.job.SparkPipelineWriter;
import com.ixsadex.spark.ml.recommenders.SolrCollection;
import com.ixsadex.spark.rdd.SolrJavaRDD;
import com.ixsadex.spark.sql.SQLExecutor;
import com.ixsadex.spark.sql.SQLParams;
import com.ixsadex.spark.sql.SQLParamsBuilder;
import com.ixsadex.spark.util.ConfigurationConstants;
import com.ixsadex.spark.util.DatasetLoader;
import com.ixsadex.spark.util.FusionUtil;
import com.ixsadex.spark.util.SolrSupport;

import java.io.IOException;
import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.cloud.Aliases;
import org.apache.solr.common.cloud.ClusterState;
import org.apache.solr.common.cloud.Replica;
import org.apache.solr.common.cloud.Slice;
import org.apache.solr.common.cloud.ZkCoreNodeProps;
import org.apache.solr.common.cloud.ZkStateReader;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.spark.Accumulator;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.solr.SparkInternalObjects;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.util.AccumulatorV2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.Tuple2;
import scala.collection.JavaConverters;

import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.lit;
import static org.apache.spark.sql.functions.split;
import static org.apache.spark.sql.functions.to_utc_timestamp;

/**
 * Runs under the `jobConfig` and `jobRunId` it inherits from SparkJob. The aggregation, source
 * removal, roll-up and cleanup steps all key their Solr queries on `jobRunId`.
 */
public class AggregatorSparkJob extends SparkJob<AggregatorJobConfig> {
  private static final Logger log = LoggerFactory.getLogger(AggregatorSparkJob.class);

  /**
   * Minimum number of docs in a shard before the shard gets split into multiple partitions.
   */
  public static final long MIN_SPLITTABLE_SHARD_SIZE = 10000;

  /**
   * Default maximum number of docs per split; can be overridden with the maxSplitSize property.
   */
  public static final long MAX_SPLIT_SIZE = 1000000;

  /**
   * Partitions each shard when no `splitFieldName` property is set. `fromSolrDocument` also drops
   * this field from every converted document, whatever split field is in use.
   */
  public static final String DEFAULT_SPLIT_FIELD = "_version_";

  /**
   * Captures the comma-separated list after "group by" in group 1, with at most five names of word
   * characters, backticks, hyphens or dots, each comma followed by at most one space. For example,
   * "GROUP BY query, doc_id" gives group 1 = "query, doc_id".
   */
  private static final Pattern groupByFieldsRegex = Pattern.
      compile("group by (([`\\w\\-\\.]+)(,\\s?([`\\w\\-\\.]+))?(,\\s?([`\\w\\-\\.]+))?(,\\s?([`\\w\\-\\.]+))?(,\\s?([`\\w\\-\\.]+))?)", Pattern.CASE_INSENSITIVE);

  /**
   * Matches a five-argument `time_decay(...)` call whose fourth argument is literally `ref_time`.
   * Group 3, the third argument, is read as the half-life. For example, "time_decay(count_i,
   * timestamp_tdt, 5 days, ref_time, weight_d)" gives "5 days".
   */
  private static final Pattern extractHalfLifeRegex =
      Pattern.compile("time_decay\\(\\s?(.*?)\\s?,\\s?(.*?)\\s?,\\s?(.*?)\\s?,\\s?ref_time\\s?,\\s?(.*?)\\s?\\)", Pattern.CASE_INSENSITIVE);

  /**
   * Page size from the config. It is used as the `rows` parameter of the legacy aggregation query
   * and of the legacy roll-up query.
   */
  private final int rows;
  private final String collectionName;
  private final SearchCluster searchCluster;

  /**
   * Receives the legacy aggregates. When it is null, the legacy path still drains every partition
   * to gather summary stats but writes nothing.
   */
  private final SparkPipelineWriter pipelineWriter;
  /**
   * Nullable. Only `rollup()` reads it, both for the collection that is rolled up and for the
   * writer of the roll-up output.
   */
  private final SparkPipelineWriter rollupWriter;

  public AggregatorSparkJob(String jobId,
                            AggregatorJobConfig config,
                            SearchCluster searchCluster,
                            SparkPipelineWriter pipelineWriter,
                            @Nullable SparkPipelineWriter rollupWriter) {
    super(jobId, config);
    // `rows` and `collectionName` are fixed here from the config. The SQL path reads the input
    // collection from the config it is passed instead.
    this.rows = config.getRows();
    this.collectionName = config.getInputCollection();
    this.searchCluster = searchCluster;
    // writer for the aggregated docs
    this.pipelineWriter = pipelineWriter;
    this.rollupWriter = rollupWriter;
  }

  /**
   * Resolves times, split settings and the effective time range, then hands off to
   * `sqlAggregation` when SQL is configured. Otherwise it runs the legacy RDD aggregation, writes
   * results, optionally removes source signals, then either rolls up or deletes this aggregation's
   * older output, returning the accumulated stats.
   */
  @SuppressWarnings("unchecked")
  public SparkJobResult run(JavaSparkContext sc) {

    String configJson;
    try {
      // The JSON form is only used for logging; if Jackson cannot serialize the config, its
      // `toString()` is logged instead.
      configJson = new ObjectMapper().writeValueAsString(this.jobConfig);
    } catch (IOException e) {
      log.warn("Failed serialize job config to JSON due to: "+e);
      configJson = this.jobConfig.toString();
    }

    if (log.isDebugEnabled())
      log.debug("Running Spark job " + jobRunId + " with config: " + configJson);
    else
      log.info("Running Spark job " + jobRunId + " of type " + jobConfig.getType());

    AggregationType aggregationType = jobConfig.getAggregationType();
    // Stamps the shared AggregationType with both times before any aggregator is built. The
    // factory receives this same object, so the aggregators see these values.
    aggregationType.setAggregationTime(jobConfig.getAggregationTime().getTime());
    aggregationType.setReferenceTime(jobConfig.getReferenceTime().getTime());

    final Long maxSplitSize;
    if (jobConfig.getAdditionalProperties().containsKey("maxSplitSize")) {
      // Parsed via `toString()`, so both numeric and string property values work. A non-numeric
      // value throws NumberFormatException and fails the job.
      maxSplitSize = Long.parseLong(jobConfig.getAdditionalProperties().get("maxSplitSize").toString());
    } else {
      maxSplitSize = MAX_SPLIT_SIZE;
    }

    final String splitFieldName;
    if (jobConfig.getAdditionalProperties().containsKey("splitFieldName")) {
      // The property must hold a String; any other type fails this cast.
      splitFieldName = (String)jobConfig.getAdditionalProperties().get("splitFieldName");
    } else {
      splitFieldName = DEFAULT_SPLIT_FIELD;
    }

    // Collects every counter, query and note reported by this run. Helper methods add to it and it
    // is copied into the result's additional properties at the end.
    final Map<String,Object> stats = new HashMap<>();

    String timeRange = aggregationType.timeRange;
    // `catchupRange` replaces the configured time range only in catch-up mode. Both values are
    // recorded in stats so the override is visible in the result.
    if (aggregationType.sourceCatchup) {
      // if catch-up is true and a specific range was supplied for catch-up, let's filter the source docs
      String catchupRange = (String) jobConfig.getAdditionalProperties().get("catchupRange");
      if (catchupRange != null) {
        stats.put("original_range", aggregationType.timeRange);
        stats.put("catchup_range", catchupRange);
        timeRange = catchupRange;
      }
    }

    // `Throwables.propagate` always throws, so a failed SQL job never falls through to the legacy
    // path below. The legacy code runs only when `sql` is null.
    if (jobConfig.getAggregationType().sql != null) {
      try {
        return sqlAggregation(sc, jobConfig, stats, timeRange);
      } catch (Exception exc) {
        log.error("SQL aggregation job " + jobRunId + " failed due to: " + exc);
        Throwables.propagate(exc);
      }
    }

    // Time-partitioned input is only readable through the SQL path, so legacy aggregation refuses
    // it up front.
    if (jobConfig.getAdditionalProperties().containsKey("partitionByTime"))
      throw new IllegalArgumentException("Cannot use legacy aggregations on time partitioned input collection: "+collectionName);

    // Null and empty both fall back to `timestamp_tdt` here. The SQL path only treats null as
    // missing.
    String timestampField = aggregationType.getParameter("timestampField");
    if (timestampField == null || timestampField.isEmpty())
      timestampField = "timestamp_tdt";

    // The filter always ends with the clause that excludes this run's own documents.
    // `sourceRemove` later finds that clause and does not add it twice.
    String fq = buildFilterQuery(timestampField, timeRange, aggregationType.signalTypes, jobRunId, aggregationType.typeFieldName);
    ModifiableSolrParams args =
            buildInitialSolrParams(aggregationType, rows, 0L, fq, aggregationType.sort);

    // Counted on executors and read on the driver only after the `foreachPartition` action below
    // has run. `rawCount` grows once per mapped input document, and `totalAggCount` is handed to
    // the pipeline writer.
    final Accumulator<Integer> totalAggCount = sc.accumulator(0, "number of aggregated results");
    final Accumulator<Integer> rawCount = sc.accumulator(0, "number of input docs processed");

    final SolrJavaRDD solrRDD;
    SolrQuery query;
    AggregatorFactory aggregatorFactory;
    final EventAggregator aggregator;
    try {
      solrRDD = SolrJavaRDD.get(searchCluster.getConnectString(), collectionName, sc.sc());
      query = new SolrQuery();
      query.add(args);

      Injector injector = SparkJobInjector.get();
      aggregatorFactory = injector.getInstance(AggregatorFactory.class);
      // The aggregator is looked up by the configured name through the Guice-injected factory. An
      // unknown name surfaces as IllegalArgumentException and is logged with the collection and
      // cluster before rethrowing.
      aggregator =
          aggregatorFactory.create(aggregationType.aggregator, aggregationType, sc);
    } catch (IllegalArgumentException e) {
      log.error("Error creating aggregator, using collection '" + collectionName + "' on search cluster "+
              searchCluster+" using aggregation " + jobConfig);
      throw Throwables.propagate(e);
    }

    aggregator.setJobId(jobRunId);

    stats.put("aggr_type_s", aggregator.aggregationName);
    stats.put("aggrClass", aggregator.getClass().getName());
    stats.put("query", query.toString());

    // The client comes from a cache keyed by the collection's ZooKeeper host. It is not closed
    // here.
    final CloudSolrClient client = getSolrClient(searchCluster, collectionName);
    try {
      log.debug("*** Query is " + query);

      // Stays 1 when the count query fails, when there are at least as many shards as tasks, or
      // when shards hold 10,000 documents or fewer on average.
      int numSplits = 1;

      ModifiableSolrParams params = new ModifiableSolrParams(args);
      // A copy of the query parameters with `rows` set to 0 gives the total match count without
      // fetching documents. The original `args` stay untouched for the real query.
      params.set("rows", 0);
      try {
        QueryResponse rsp = client.query(collectionName, params);
        long numFound = rsp.getResults().getNumFound();
        List<String> shards = buildShardList(client, collectionName);
        log.debug("*** Found "+numFound+" results across "+shards.size()+" shards; maxSplitSize="+maxSplitSize);
        stats.put("numShards", shards.size());
        // Integer average over the shards listed by `buildShardList`, one URL per shard. For
        // example, 5,000,000 matches over 2 shards gives 2,500,000.
        long numFoundPerShard = numFound / shards.size();

        int numTasks = sc.defaultParallelism();
        stats.put("parallelism", numTasks);
        log.debug("*** Default level of parallelism available in the cluster: "+numTasks);

        int coresMax = sc.getConf().getInt("spark.cores.max", 0);
        log.info("*** spark.cores.max: "+coresMax);
        // Uses whichever is larger, the default parallelism or `spark.cores.max`; a missing
        // `spark.cores.max` reads as 0 and changes nothing.
        numTasks = Math.max(numTasks, coresMax);

        // main idea here is to use the default parallelism to split large shards so that
        // multiple tasks get created for the aggregation job
        if (shards.size() < numTasks && numFoundPerShard > MIN_SPLITTABLE_SHARD_SIZE) {
          // there are not many shards so split based on the _version_ field (assuming splitField not set by user)
          numSplits = (numTasks / shards.size());
          // Integer division can give 0 or 1 (for example, 3 shards and 4 tasks gives 1), so
          // splitting is forced to at least 2 once the size threshold is met.
          if (numSplits < 2) numSplits = 2; // always split, even if cluster has only 1 core
          // let's check the cost before splitting further
          long numPerSplit = numFoundPerShard / numSplits;
          // Example with 2 shards, 8 tasks and 2,500,000 documents per shard: numSplits = 4 and
          // numPerSplit = 625,000. With the default max of 1,000,000 that stays at 4. With
          // maxSplitSize = 200,000 the divider is 625,000/200,000+1 = 4, giving 16 splits per
          // shard.
          if (numPerSplit > maxSplitSize) {
            // number of docs per split is larger than our desired max split size
            // let's increase the number of splits
            int divider = (int)((numPerSplit / maxSplitSize)+1);
            log.debug("*** Increasing number of splits by a factor of "+divider+" due to split size "+numPerSplit+" > "+maxSplitSize);
            numSplits *= divider;
          }
        }
      } catch (IOException e) {
        // A failed count is not fatal: the job continues with one split per shard.
        log.warn("Error retrieving number of results", e);
      }

      log.info("*** Using "+numSplits+" splits per shard.");
      stats.put("splitsPerShard", numSplits);

      // Each shard is queried as `numSplits` partitions divided on the split field, so the
      // partition count recorded next is roughly shards × numSplits.
      JavaRDD<SolrDocument> rdd = solrRDD.queryShards(query, splitFieldName, numSplits);
      stats.put("numPartitions", rdd.partitions().size());

      JavaRDD<Aggregatable> inputRdd = rdd.map(new Function<SolrDocument, Aggregatable>() {
        public Aggregatable call(SolrDocument document) throws Exception {
          rawCount.add(1);
          // Converts each document to an Aggregatable with `_version_` dropped, so the aggregators
          // never see Solr's internal version.
          return fromSolrDocument(document, false);
        }
      });

      JavaPairRDD<String, Aggregatable> aggregated = aggregator.aggregate(inputRdd);

      // Merges per-field summary statistics from every executor through ExtendedStatsAccumulator.
      // It is read once after the write action completes.
      final Accumulator<ExtendedStatsMap> statsMapAccumulator =
              sc.accumulator(new ExtendedStatsMap(), new ExtendedStatsAccumulator());

      final List<String> statsFields = new ArrayList<>();
      if (!aggregationType.statsFields.isEmpty()) {
        statsFields.addAll(aggregationType.statsFields);
      } else {
        // Default summary-stat fields, used only when the aggregation type names none.
        statsFields.addAll(Arrays.asList("aggr_count_i", "count_i", "position_i", "weight_d"));
      }

      // The lambda is cast to an intersection with Serializable so Spark can ship it to executors.
      // Each partition is handled in one task, which either writes through `pipelineWriter` or
      // only gathers stats.
      aggregated.foreachPartition((VoidFunction<Iterator<Tuple2<String,Aggregatable>>> & Serializable) partition -> {
        if (pipelineWriter != null) {
          // `Iterators.transform` is lazy, so the stats update and document conversion for each
          // tuple run only as the writer pulls that element.
          pipelineWriter.write(Iterators.transform(partition, new com.google.common.base.Function<Tuple2<String, Aggregatable>, PipelineDocument>() {
            @Nullable
            @Override
            public PipelineDocument apply(@Nullable Tuple2<String, Aggregatable> input) {
              ExtendedStatsAccumulator.update(statsMapAccumulator, input._2(), statsFields);
              PipelineDocument pdoc = PipelineDocumentUtils.flatten(AggregatableUtils.toPipelineDocument(input._2()));
              String aggrType = (String) pdoc.getFirstFieldValue("aggr_type_s");
              // Untyped aggregates and "click@" aggregates get `doc_id`, `query` and `filters`
              // renamed to their `_s` forms. These are the same names `rollup()` maps grouping
              // fields to before rolling up.
              if (aggrType == null || aggrType.startsWith("click@")) {
                replaceField(pdoc, "doc_id", "doc_id_s");
                replaceField(pdoc, "query", "query_s");
                replaceField(pdoc, "filters", "filters_s");
              }
              return pdoc;
            }
          }), totalAggCount);

        } else {
          // Without a writer, the partition is still iterated so the summary stats cover every
          // aggregate.
          while (partition.hasNext()) {
            Tuple2<String, Aggregatable> input = partition.next();
            ExtendedStatsAccumulator.update(statsMapAccumulator, input._2(), statsFields);
          }
        }
      });

      if (pipelineWriter != null){
        // Runs on the driver after `foreachPartition` has finished on all partitions, so one
        // commit covers every write.
        pipelineWriter.commit();
      }

      stats.put("aggregated", totalAggCount.value());
      stats.put("raw", rawCount.value());
      stats.put("summaryStats", statsMapAccumulator.value().toValueMap());

      // Must follow the action above, because the aggregator's accumulators only hold values once
      // the aggregation has run.
      addAggregatorStats(stats,aggregator);

      // remove the aggregated source signals from the input collection
      if (aggregationType.sourceRemove) {
        // Uses the same `fq` as the read, which already excludes this run's documents. Source
        // removal therefore targets exactly the signals this run aggregated.
        sourceRemove(collectionName, aggregationType.selectQuery, fq, stats);
      }

      // perform a roll-up aggregation over previously computed aggregations
      if (aggregationType.outputRollup) {
        // Roll-up replaces the cleanup in the else branch: it deletes the earlier aggregates
        // itself after merging them.
        rollup(sc, aggregationType, aggregatorFactory, stats, client);
      } else {
        // without a rollup, delete the docs written by earlier runs of this aggregation
        if (!aggregationType.sourceCatchup && aggregationType.outputCollection != null && !aggregationType.outputCollection.equals("-")) {
          // Matches every document of this aggregation not written by this run. For example,
          // aggregation id "a1" and run "j9" give aggr_id_s:"a1" AND -aggr_job_id_s:"j9". This is
          // skipped in catch-up mode so earlier output survives, and skipped when the output is
          // "-", which means writing is disabled.
          String deleteAggrDocsQuery =
                  String.format("%s:\"%s\" AND -%s:\"%s\"", "aggr_id_s", aggregationType.id, "aggr_job_id_s", jobRunId);
          CloudSolrClient aggrClient = getSolrClient(searchCluster, aggregationType.outputCollection);
          log.debug("After aggregation (catch-up=false, rollup=false), deleting any previously aggregated docs from " +
                  aggregationType.outputCollection + " matching: " + deleteAggrDocsQuery);
          aggrClient.deleteByQuery(aggregationType.outputCollection, deleteAggrDocsQuery);
          aggrClient.commit(aggregationType.outputCollection);
          log.info("Deleted previously aggregated docs from " +
                  aggregationType.outputCollection + " using deleteByQuery: " + deleteAggrDocsQuery);
        }
      }

      stats.put("state", "finished");
      log.info("Job "+jobRunId+" finished; statistics: \n"+statsToString(stats));

      SparkJobResult result = new SparkJobResult(jobConfig.getId(), jobRunId, null);
      result.getAdditionalProperties().putAll(stats);

      return result;

    } catch (Exception e) {
      log.error("Error while running aggregation against collection '" + collectionName + "' on search cluster "+
              searchCluster+" using aggregation " + jobConfig);
      // Checked exceptions are wrapped in a RuntimeException, so callers see any failure as
      // unchecked.
      throw Throwables.propagate(e);
    }
  }

  private String statsToString(Map<String, Object> stats) {
    // Guava's map joiner throws on null values unless told otherwise, so nulls are printed as
    // "[null]" to keep the stats log from failing.
    return Joiner.on("\n").withKeyValueSeparator(": ").join(Maps.transformValues(stats, o -> Optional.ofNullable(o).orElse("[null]")));
  }

  /**
   * Takes the first field named `fromField`, removes that name from the document and re-adds the
   * field under `toField`. If the document has no such field, nothing changes.
   */
  public static final void replaceField(PipelineDocument pdoc, String fromField, String toField) {
    PipelineField pf = pdoc.getFirstField(fromField);
    if (pf != null) {
      pdoc = pdoc.removeFields(fromField);
      pf.setName(toField);
      pdoc.addField(pf);
    }
  }

  /**
   * Removes the source docs matching the given query and filter query from the input collection,
   * excluding docs stamped with this job's ID.
   */
  @SuppressWarnings({"unchecked"})
  protected void sourceRemove(String collectionName, String query, String fq, Map<String,Object> stats) {
    CloudSolrClient inputClient = getSolrClient(searchCluster, collectionName);

    UpdateRequest ur = new UpdateRequest();
    // Solr's NOW parameter makes relative date math in the delete query, such as NOW-30DAYS,
    // resolve against the job's reference time instead of the wall clock. The deleted range then
    // matches what was read.
    ur.setParam("NOW", Long.toString(jobConfig.getReferenceTime().getTime()));

    String removeQuery = "";
    // A match-all query adds no clause; any other query is wrapped in `{!lucene}(...)` so its own
    // operators stay grouped.
    if (!"*:*".equals(query))
      removeQuery += "{!lucene}(" + query + ")";

    String notJob = "NOT aggr_job_id_s:" + jobRunId;
    if (fq != null && !fq.isEmpty()) {
      if (!removeQuery.isEmpty())
        removeQuery += " AND ";
      removeQuery += fq;
    }
    // The job-exclusion clause is added only when `fq` does not already contain it. Example: query
    // "type:click" with a null fq and run "j9" gives "{!lucene}(type:click) AND NOT
    // aggr_job_id_s:j9".
    if (fq == null || fq.isEmpty() || !fq.contains(notJob)) {
      if (!removeQuery.isEmpty())
        removeQuery += " AND ";
      removeQuery += notJob;
    }

    log.info("Removing source docs from "+collectionName+" matching query: "+removeQuery);

    ur.setParam("collection", collectionName);
    ur.deleteByQuery(removeQuery);
    try {
      ur.process(inputClient, collectionName);
      // Commits with waitFlush and waitSearcher set, so the deletion is visible before the job
      // moves on.
      inputClient.commit(collectionName, true, true);
    } catch (Exception e) {
      // A failed delete is only logged; the job still reports success, and the query is recorded
      // in stats either way.
      log.warn("Remove source docs using query ["+removeQuery+"] failed due to: "+e, e);
    }
    stats.put("source_remove_query", removeQuery);
  }

  /**
   * Executes the roll-up of previously computed aggregations using the rollup aggregator.
   */
  @SuppressWarnings({"unchecked"})
  protected void rollup(final JavaSparkContext sc,
                        AggregationType toClone,
                        AggregatorFactory aggregatorFactory,
                        Map<String,Object> stats,
                        CloudSolrClient client)
  {
    // Works on a clone so that clearing the sort, renaming grouping fields and resetting the times
    // do not change the AggregationType the caller still uses.
    AggregationType aggregationType = (AggregationType)toClone.clone();
    aggregationType.sort = null; // irrelevant to roll-up processing

    // With no dedicated roll-up aggregator configured, the main aggregator rolls up its own
    // output.
    String aggregatorType = aggregationType.rollupAggregator;
    if (aggregatorType == null)
      aggregatorType = aggregationType.aggregator;

    List<String> groupByFields = new ArrayList<>();
    // Maps the grouping fields to the `_s` names the aggregation wrote (see `replaceField`),
    // because roll-up reads those stored documents rather than raw signals.
    for (String gf : aggregationType.groupingFields) {
      if ("doc_id".equals(gf)) {
        groupByFields.add("doc_id_s");
      } else if ("query".equals(gf)) {
        groupByFields.add("query_s");
      } else if ("filters".equals(gf)) {
        groupByFields.add("filters_s");
      } else {
        groupByFields.add(gf);
      }
    }
    aggregationType.groupingFields = groupByFields;

    // both times are set to the aggregation time for the roll-up
    aggregationType.setAggregationTime(jobConfig.getAggregationTime().getTime());
    // Reference time is also set to the aggregation time, so any decay during roll-up is measured
    // from when this aggregation ran.
    aggregationType.setReferenceTime(jobConfig.getAggregationTime().getTime());

    final EventAggregator aggregator;
    try {
      aggregator = aggregatorFactory.create(aggregatorType, aggregationType, sc);
    } catch (IllegalArgumentException e) {
      log.error("Error creating rollup aggregator type '" + aggregatorType + "', using collection '" +
          rollupWriter.getCollectionName() + "' on search cluster "+searchCluster+" using aggregation " + jobConfig);
      throw Throwables.propagate(e);
    }

    // the roll-up runs under its own job ID
    String rollupJobId = jobRunId + "_r";
    // The "_r" suffix separates roll-up output from the documents just aggregated. For example,
    // run "j9" writes roll-ups as "j9_r", which the roll-up query and delete then exclude.
    aggregator.setJobId(rollupJobId);

    // Reads back from the roll-up writer's collection, which holds earlier aggregates plus the
    // ones this run just wrote.
    SolrJavaRDD rollupRDD = SolrJavaRDD.get(searchCluster.getConnectString(), rollupWriter.getCollectionName(), sc.sc());

    SolrQuery rollupQuery = new SolrQuery();

    // Selects every aggregate of this aggregation except this run's roll-up output, including the
    // documents written moments ago under the plain run ID. The same query is reused for the
    // delete below.
    String fq = "{!lucene}" + "aggr_id_s" + ":" + aggregationType.id + " AND NOT " + "aggr_job_id_s" + ":" + rollupJobId;
    ModifiableSolrParams args = new ModifiableSolrParams();
    args.add("q", fq);
    // NOW is pinned to the aggregation time for the roll-up read, matching the times set on the
    // cloned type.
    args.set("NOW", Long.toString(jobConfig.getAggregationTime().getTime()));
    args.set("distrib.singlePass", "true");
    args.set("sort", "id asc");
    args.add("rows", Long.toString(rows));
    rollupQuery.add(args);

    final Accumulator<Integer> rollupRawCount = sc.accumulator(0, "rollup raw count");
    final Accumulator<Integer> rollupAggCount = sc.accumulator(0, "rollup aggregated count");

    Map<String,Object> rollupStats = new HashMap<>();
    stats.put("rollup", rollupStats);
    stats.put("rollup_query", fq);
    try {
      log.debug("Roll-up query is " + rollupQuery);

      // Uses the default shard partitioning; no split field or split count is applied to roll-up
      // reads.
      JavaRDD<SolrDocument> rdd = rollupRDD.queryShards(rollupQuery);
      JavaRDD<Aggregatable> inputRdd = rdd.map(new Function<SolrDocument, Aggregatable>() {
        public Aggregatable call(SolrDocument document) throws Exception {
          rollupRawCount.add(1);
          return fromSolrDocument(document, true);
        }
      });

      // The roll-up aggregator merges stored aggregates by key instead of aggregating raw signals.
      JavaPairRDD<String, Aggregatable> aggregated = aggregator.rollup(inputRdd);
      aggregated.foreachPartition((VoidFunction<Iterator<Tuple2<String, Aggregatable>>> & Serializable) partition -> {
        rollupWriter.write(Iterators.transform(partition, new com.google.common.base.Function<Tuple2<String, Aggregatable>, PipelineDocument>() {
          @Nullable
          @Override
          public PipelineDocument apply(@Nullable Tuple2<String, Aggregatable> input) {
            return PipelineDocumentUtils.flatten(AggregatableUtils.toPipelineDocument(input._2()));
          }
        }), rollupAggCount);
      });
      // The roll-up output is committed before the delete below, so the merged documents exist
      // before their inputs are removed.
      rollupWriter.commit();

      // clean up the signals that were rolled up ...
      rollupStats.put("aggregated", rollupAggCount.value());
      rollupStats.put("raw", rollupRawCount.value());

      addAggregatorStats(rollupStats,aggregator);

      // Replaces the passed-in client with one resolved for the roll-up collection's own ZooKeeper
      // host.
      client = getSolrClient(searchCluster, rollupWriter.getCollectionName());

      log.debug("after rollup, deleting docs matching: " + fq);
      // Deletes every input of this roll-up: all of this aggregation's documents not tagged "_r".
      // Only the new roll-up documents remain.
      client.deleteByQuery(rollupWriter.getCollectionName(), fq);
      client.commit(rollupWriter.getCollectionName());

    } catch (Exception e) {
      log.error("Error while running rollup against collection '" + collectionName + "' on search cluster "+
          searchCluster+" using aggregation " + jobConfig, e);
      throw Throwables.propagate(e);
    }
  }

  /**
   * Derives a roll-up SQL from the aggregation SQL. It groups by the same fields with `_s` names,
   * sums the other numeric columns and rebuilds `weight_d`. For example, with "... GROUP BY query,
   * doc_id", a time_decay half-life of "5 days" and a long `count_i` column, the output ends
   * "time_decay(1, timestamp_tdt, 5 days, ref_time, weight_d) AS weight_d , SUM(count_i) AS
   * count_i FROM `t` GROUP BY query_s, doc_id_s".
   */
  public static String genRollupSql(String sql, String rollupTable, StructType rollupSchema) {
    String groupByFields = "";
    Set<String> groupByFieldSet = new HashSet<>();
    Matcher groupBy = groupByFieldsRegex.matcher(sql);
    // Keeps the last GROUP BY in the SQL, so with nested queries the final clause decides the
    // grouping.
    while (groupBy.find()) {
      groupByFields = groupBy.group(1);
    }

    if (groupByFields.isEmpty()) {
      throw new IllegalStateException("Could not determine group by fields from SQL: "+sql+"! " +
              "Please define a rollup SQL in the aggregation job config.");
    }

    String[] fields = groupByFields.split(",");
    for (String f : fields) {
      groupByFieldSet.add(f.trim());
    }

    log.debug("Found group by fields: " + groupByFields);

    // add an "other" aggregation fields for summing numeric fields
    final StructField[] schemaFields = rollupSchema.fields();
    final StringBuilder otherAggFields = new StringBuilder();
    boolean hasWeightField = false;
    for (StructField sf : schemaFields) {
      String name = sf.name();
      // `weight_d` is never summed here; it gets its own decay or sum clause below.
      if ("weight_d".equals(name)) {
        hasWeightField = true;
      } else {
        if (!groupByFieldSet.contains(name) &&
             // these two fields may be excluded from the source collection via the job config
             !"id".equals(name) && !"_version_".equals(name)) {
          DataType dataType = sf.dataType();
          // Reference comparison is enough because Spark's DataTypes constants are singletons.
          // Strings, dates and other non-numeric columns are left out of the roll-up.
          if (DataTypes.LongType == dataType ||
              DataTypes.IntegerType == dataType ||
              DataTypes.DoubleType == dataType ||
              DataTypes.FloatType == dataType) {
            otherAggFields.append(", SUM(" + name + ") AS " + name);
          }
        }
      }
    }

    // Check if the core aggregation sql included a time_decay call with a half-life
    // supplied as a parameter, then include the same call in the rollup sql
    String weightAgg = "";
    Matcher findHalfLifeArg = extractHalfLifeRegex.matcher(sql);
    // Reuses the original half-life but decays the stored `weight_d` with a constant count of 1,
    // against the `ref_time` column that `sqlAggregation` adds to the roll-up view.
    if (findHalfLifeArg.find()) {
      String halfLife = findHalfLifeArg.group(3);
      weightAgg = ", time_decay(1, timestamp_tdt, "+halfLife+", ref_time, weight_d) AS weight_d ";
    } else {
      // Without a time_decay call, an existing `weight_d` is simply summed; if the schema has
      // none, no weight column is produced.
      if (hasWeightField)
        weightAgg = ", SUM(weight_d) AS weight_d ";
    }

    // Plain substring replacement maps the raw grouping names to the `_s` names stored in the
    // output collection. It also changes any field name that contains these words.
    groupByFields = groupByFields.replace("doc_id", "doc_id_s");
    groupByFields = groupByFields.replace("query", "query_s");
    groupByFields = groupByFields.replace("user_id", "user_id_s");
    groupByFields = groupByFields.replace("filters", "filters_s");

    // derived rollup sql
    String rollupSql =
        ("SELECT first(aggr_type_s) AS aggr_type_s, " + groupByFields + weightAgg +
         otherAggFields.toString() + " FROM `" + rollupTable + "` GROUP BY " + groupByFields)
            .replaceAll("\\s+", " ").trim();

    log.info("Generated rollup SQL: "+rollupSql+"; please set the 'rollupSql' param in the "+
            "job config to override this behavior.");

    return rollupSql;
  }

  /**
   * Reads the aggregator's accumulators on the driver, so it must run after the aggregation or
   * roll-up action has completed.
   */
  private static final void addAggregatorStats(Map<String,Object> stats, EventAggregator aggregator) {
    stats.put("inputCount", aggregator.getInputCount().value());
    stats.put("mapOutputCount", aggregator.getMapOutputCount().value());
    stats.put("mergeAccumulatorCount", aggregator.getCombineAccumulatorCount().value());
    stats.put("mergeCount", aggregator.getCombineMergeCount().value());
    stats.put("combineCount", aggregator.getCombineCombineCount().value());
    stats.put("finishInputCount", aggregator.getFinishInputCount().value());
    stats.put("finishOutputCount", aggregator.getFinishOutputCount().value());

    stats.put("mapErrorCount", aggregator.getMapErrorCount().value());
    stats.put("combineErrorCount", aggregator.getCombineErrorCount().value());
    stats.put("finishErrorCount", aggregator.getFinishErrorCount().value());
  }

  private static final CloudSolrClient getSolrClient(SearchCluster searchCluster, String collection) {
    // The ZooKeeper host is resolved from the collection name alone, and clients are shared
    // through SolrSupport's cache.
    String zkHost = FusionUtil.getZkHost(collection);
    CloudSolrClient client = SolrSupport.getCachedCloudClient((zkHost));
    return client;
  }

  /**
   * Builds the list of shards to query, accounting for multiple replicas in a shard.
   */
  protected List<String> buildShardList(CloudSolrClient cloudSolrServer, String collection) {

    ZkStateReader zkStateReader = cloudSolrServer.getZkStateReader();
    ClusterState clusterState = zkStateReader.getClusterState();
    String[] collections;
    // Names not found as collections are resolved as aliases, whose value is a comma-separated
    // collection list. An unknown name throws.
    if (clusterState.hasCollection(collection)) {
      collections = new String[]{collection};
    } else { // might be a collection alias?
      Aliases aliases = zkStateReader.getAliases();
      String aliasedCollections = aliases.getCollectionAliasMap().get(collection);
      if (aliasedCollections == null)
        throw new IllegalArgumentException("Collection " + collection + " not found!");
      collections = aliasedCollections.split(",");
    }

    Set<String> liveNodes = clusterState.getLiveNodes();

    // Fixed seed, so the same cluster state always leads to the same replica choices and the shard
    // list is repeatable.
    Random random = new Random(5150L);

    List<String> shards = new ArrayList<String>();
    for (String coll : collections) {
      for (Slice slice : clusterState.getCollection(coll)) {
        List<String> replicas = new ArrayList<String>();
        for (Replica r : slice.getReplicas()) {
          ZkCoreNodeProps replicaCoreProps = new ZkCoreNodeProps(r);
          // Only replicas on live nodes can be queried; replicas on downed nodes are dropped
          // before choosing.
          if (liveNodes.contains(replicaCoreProps.getNodeName()))
            replicas.add(replicaCoreProps.getCoreUrl());
        }

        int numReplicas = replicas.size();
        // A shard with no live replica would leave data unread, so the job fails instead of
        // silently skipping it.
        if (numReplicas == 0) {
          throw new IllegalStateException("Shard " + slice.getName() + " does not have any active replicas!");
        }

        String replicaUrl = (numReplicas == 1) ? replicas.get(0) : replicas.get(random.nextInt(replicas.size()));
        shards.add(replicaUrl);
      }
    }
    return shards;
  }


  /**
   * Copies every field into a MapAggregatable, keeping all values of multi-valued fields in order.
   * `_version_` and fields with null values are skipped.
   */
  private static final Aggregatable fromSolrDocument(SolrDocument doc, boolean forRollup) {
    MapAggregatable res = new MapAggregatable();
    for (String field : doc.getFieldNames()) {
      if (field.equals(DEFAULT_SPLIT_FIELD)) // skip the _version_ field
        continue;

      Collection<Object> values = doc.getFieldValues(field);
      if (values == null) continue;

      if (forRollup && "timestamp_tdt".equals(field) && !doc.containsKey("timestamp_tdt")) {
        // for roll-ups, also add the values as timestamp_tdt when the doc has no timestamp_tdt
        for (Object o : values)
            res.addField("timestamp_tdt", o);
      }

      for (Object o : values)
        res.addField(field, o);
    }
    return res;
  }

  /**
   * Builds the Lucene filter for the legacy read. Example: range "[NOW-30DAYS TO NOW]", types
   * [click, cart], type field "type" and run "j9" give "timestamp_tdt:[NOW-30DAYS TO NOW] AND
   * (type:click OR type:cart) AND NOT aggr_job_id_s:j9". With no range and no types only "NOT
   * aggr_job_id_s:j9" remains. `signalTypes` must not be null.
   */
  private String buildFilterQuery(String timestampField, String timeRange, List<String> signalTypes, String jobId, String typeFieldName) {
    StringBuilder fq = new StringBuilder();

    if (timeRange != null) {
      fq.append(timestampField + ":" + timeRange);
    }

    // The connector is added only when both a time clause and a type clause exist.
    if (signalTypes.size() > 0 && fq.length() > 0) {
      fq.append(" AND ");
    }

    if (signalTypes.size() == 1) {
      fq.append(typeFieldName + ":" + signalTypes.get(0));
    } else if (signalTypes.size() > 1) {
      fq.append("(");
      for (int i=0; i < signalTypes.size(); i++) {
        if (i > 0) fq.append(" OR ");
        fq.append(typeFieldName + ":" + signalTypes.get(i));
      }
      fq.append(")");
    }

    // Any earlier clause gets an AND before the mandatory job-exclusion clause.
    if (fq.length() > 0) {
      fq.append(" AND ");
    }

    // exclude docs stamped with this job's ID
    fq.append("NOT " + "aggr_job_id_s" + ":" + jobId);

    return fq.toString();
  }

  /**
   * Sets up the legacy query: fixed `fl=*`, NOW at the reference time so relative ranges in `fq`
   * match the job, and a stable `id asc` sort.
   */
  private ModifiableSolrParams buildInitialSolrParams(AggregationType aggregationType, long curRows, long start, String fq, String customSort) {
    ModifiableSolrParams args = new ModifiableSolrParams();
    args.set("q", aggregationType.selectQuery);
    args.set("fl", "*");
    args.set("NOW", Long.toString(jobConfig.getReferenceTime().getTime()));
    args.set("distrib.singlePass", "true");
    args.set("start", Long.toString(start));
    args.set("rows", Long.toString(curRows));
    args.set("fq", fq);
    args.set("sort", "id asc");
    return args;
  }

  /**
   * Runs the SQL aggregation and returns its stats. It prepares and executes the SQL over the
   * input Dataset, then either returns results without writing (output "-") or writes them to
   * Solr. When roll-up is on and the output already holds this aggregation, it unions the new rows
   * with the stored ones, runs the roll-up SQL and deletes the intermediates. Source removal,
   * cleanup and optional optimize come last.
   */
  protected SparkJobResult sqlAggregation(JavaSparkContext sc, AggregatorJobConfig jobConfig, Map<String,Object> stats, String timeRange) throws Exception {
    String jobCtxt = jobConfig.getId()+" ("+jobRunId+")";
    AggregationType aggregationType = jobConfig.getAggregationType();
    String inputCollection = jobConfig.getInputCollection();
    String inputTable = SignalConstants.collectionToTableName(inputCollection);

    Map<String, SolrCollection> resolvedTables = getResolvedTables(jobConfig);
    // SQL is prepared for the input table, screened by `checkForSuspiciousSQL` (which throws out
    // of this method on rejection) and then has collection names rewritten to the resolved table
    // names.
    String sql = SQLHelper.prepareSql(inputCollection, inputTable, aggregationType.sql);
    SQLSupport.checkForSuspiciousSQL(sql);
    sql = SQLExecutor.convertCollectionNamesToTableNamesInSql(sql, resolvedTables);

    // Names carry the run ID so that the counters registered by the Solr reads and writes can be
    // looked up for this run afterwards.
    final String RAW_SIGNALS_ACC_NAME = "signals_in_" + jobRunId;
    final String AGGREGATED_SIGNALS_ACC_NAME = "signals_out_" + jobRunId;
    final String ROLLUP_CURRENT_SIGNALS_ACC_NAME = "rollup_in_" + jobRunId;
    final String ROLLUP_NEW_SIGNALS_ACC_NAME = "rollup_out_" + jobRunId;

    Map<String,String> options = new HashMap<String,String>();
    options.put(ConfigurationConstants.ACCUMULATOR_NAME(), RAW_SIGNALS_ACC_NAME);
    // Config read options are applied after the accumulator name, so a read option with the same
    // key overrides it.
    for (KeyValue kvp : jobConfig.getReadOptions()) {
      String value = kvp.getValue();
      if (value != null)
        options.put(kvp.key, value);
    }

    // Catalog inputs get the aggregation time as an ISO instant in `ref_time` and a cache flush,
    // so each run reads current data.
    if (inputCollection.startsWith("catalog:")) {
      if (jobConfig.getAggregationTime() != null)
        options.put("ref_time", Instant.ofEpochMilli(jobConfig.getAggregationTime().getTime()).toString());
      options.put("flush_cache", "true");
    }

    String timestampField = aggregationType.getParameter("timestampField");
    if (timestampField == null)
      timestampField = "timestamp_tdt";

    String partitionByTime = (String)jobConfig.getAdditionalProperties().get("partitionByTime");

    List<String> signalFQs = new ArrayList<>();
    // The signal-type filters always use the `type` field; the legacy path uses the configurable
    // type field name instead.
    if (aggregationType.signalTypes != null) {
      // Build a list of signal type filters
      signalFQs = aggregationType.signalTypes
              .stream().map(s -> "type:" + s).collect(Collectors.toList());
    }

    // For run "j9" this is -aggr_job_id_s:"j9", which keeps any output this run writes back into
    // the input from being read again.
    String notThisJobFq = String.format("-%s:\"%s\"", "aggr_job_id_s", jobRunId);
    SQLParams sqlParams = new SQLParamsBuilder()
        .addAndFQ(notThisJobFq)
        .addOrFQs(signalFQs)
        .setTimestampField(timestampField)
        .setTimeRange(timeRange)
        .setInputCollection(new SolrCollection(searchCluster.getConnectString(), inputCollection, Option.empty()))
        .addCollections(resolvedTables)
        .setId(jobCtxt)
        .setPartitionByTime(partitionByTime)
        .setSelectQuery(aggregationType.selectQuery)
        .setRows(jobConfig.getRows())
        .setInputOptions(options)
        .build();

    final SQLExecutor executor = new SQLExecutor();
    SQLExecutor.PreparedDataset dataset = executor.prepare(sc, sqlParams);
    Dataset<Row> inputDf = dataset.getDf();

    Dataset<Row> cachedExternalTableDf = null;
    boolean isCatalogAsset = dataset.isCatalogAsset();
    // cache the external table if doing a rollup ...
    if (isCatalogAsset && aggregationType.outputRollup) {
      log.info("Caching external input table "+inputTable+" ... this may take a while ...");
      long startMs = System.currentTimeMillis();
      inputDf = inputDf.cache();
      cachedExternalTableDf = inputDf;
      // `count()` is the action that fills the cache, and it times the external load before
      // roll-up reuses this input.
      long numRows = inputDf.count();
      long diffMs = System.currentTimeMillis() - startMs;
      log.info("Took "+diffMs+"ms to load "+numRows+" rows for input table: "+inputTable);
    }

    boolean isPartitioned = dataset.isPartitioned();
    SparkSession session = dataset.getSession();

    String aggr_type_s = getAggrType(aggregationType, sql);
    stats.put("aggr_type_s", aggr_type_s);
    stats.put("aggrClass", "SQL");
    stats.put("query", sql);

    // The filter actually applied to the input; source removal later reuses it so it deletes
    // exactly what was read.
    String inputFq = dataset.getFq();

    // These checks search the whole SQL text for substrings, so a mention of `filters_s` also adds
    // an empty `filters` column when it is missing. Empty strings keep the SQL valid on inputs
    // that lack the column.
    if (sql.contains("filters") && !SQLExecutor.hasField(inputDf.schema(), "filters"))
      inputDf = inputDf.withColumn("filters", lit(""));

    if (sql.contains("filters_s") && !SQLExecutor.hasField(inputDf.schema(), "filters_s"))
      inputDf = inputDf.withColumn("filters_s", lit(""));

    // add a constant count_i column when the SQL uses it but the input doesn't have it
    if (sql.contains("count_i") && !SQLExecutor.hasField(inputDf.schema(), "count_i")) {
      // Treats every input row as one event when the data has no count column.
      inputDf = inputDf.withColumn("count_i", lit(1));
    }

    // add catchup_timestamp_tdt field for expressions to dataset
    if (sql.contains("catchup_timestamp_tdt") && !SQLExecutor.hasField(inputDf.schema(), "catchup_timestamp_tdt")) {
      String catchupRange = (String) jobConfig.getAdditionalProperties().get("catchupRange");
      String isoInstant = SQLExecutor.catchupTimestampFromRange(catchupRange);
      log.debug("Added 'catchup_timestamp_tdt' timestamp field to dataframe with value: "+isoInstant);
      // The catch-up timestamp is derived from the catchupRange property and added as a UTC
      // timestamp constant on every row.
      inputDf = inputDf.withColumn("catchup_timestamp_tdt", to_utc_timestamp(lit(isoInstant),"UTC"));
    }

    // Only non-catalog inputs are registered under the input table name here, so the SQL can refer
    // to them by that view name.
    if (!isCatalogAsset) {
      if (log.isDebugEnabled())
        log.debug("For job " + jobCtxt + ", registering temp view '" + inputTable + "' with schema: " + inputDf.schema());

      inputDf.createOrReplaceTempView(inputTable);
    }

    SQLExecutor.DatasetAndNotes datasetAndNotes =
        executor.executePreparedSQL(session, inputDf, inputTable, sqlParams, sql, jobConfig.getReferenceTime());
    // No Dataset means nothing to aggregate. The job returns early with the notes and zero
    // aggregated rows, skipping writes, source removal, roll-up and cleanup.
    if (!datasetAndNotes.getDf().isPresent()) {
      stats.put("aggregated", 0);
      stats.put("state", "finished");
      stats.put("notes", datasetAndNotes.getNotes());

      log.info("Job "+jobRunId+" finished; statistics: \n"+statsToString(stats));
      SparkJobResult result = new SparkJobResult(jobConfig.getId(), jobRunId, 0L, null);
      result.getAdditionalProperties().putAll(stats);

      return result;
    }

    Dataset<Row> aggDf = datasetAndNotes.getDf().get();

    String outputCollection = jobConfig.getAggregationType().outputCollection;
    // With output "-", all result rows are collected to the driver and returned in stats as maps
    // sorted by field name. Nothing is written, removed or rolled up, so the result must fit in
    // driver memory.
    if ("-".equals(outputCollection)) {
      log.info("Write to output collection is disabled. Just returning metrics from the SQL.");

      List<Row> rows = aggDf.collectAsList();
      stats.put("aggregated", rows.size());

      String[] fieldsNames = aggDf.schema().fieldNames();
      List<Map<String, Object>> resultsList = new LinkedList<>();
      stats.put("sqlResults", resultsList);
      for (Row row : rows) {
        Map<String, Object> rowMap = new TreeMap<>();
        for (String f : fieldsNames) {
          rowMap.put(f, row.get(row.fieldIndex(f)));
        }
        resultsList.add(rowMap);
      }

      stats.put("state", "finished");

      log.info("Job "+jobRunId+" finished; statistics: \n"+statsToString(stats));

      SparkJobResult result = new SparkJobResult(jobConfig.getId(), jobRunId, null, null);
      result.getAdditionalProperties().putAll(stats);

      return result;
    }

    // Both times are formatted for Solr; the aggregation time becomes the `timestamp_tdt` of every
    // written row.
    String timestampTdt = DateUtils.solrFormat(jobConfig.getAggregationTime().getTime());
    String refTdt = DateUtils.solrFormat(jobConfig.getReferenceTime().getTime());

    if (log.isDebugEnabled())
      log.debug("For job " + jobCtxt +
              " aggregation_time: " + timestampTdt + ", reference_time: " + refTdt);

    // Unless projected-fields-only output is requested, each row is tagged with the aggregation
    // id, this run's ID and the derived type. These tags are what the later exclusion and cleanup
    // queries match on.
    if (!aggregationType.getBooleanParam("outputProjectedFieldsOnly", Boolean.FALSE)) {
      if (log.isDebugEnabled())
        log.debug("jobId : "+jobRunId+", jobConfig: "+jobConfig+", type: "+aggr_type_s+", aggDf: "+aggDf);
      // set the fields aggr_id_s, aggr_type_s, etc. in the output DF
      aggDf = aggDf.withColumn("aggr_id_s", lit(jobConfig.getId()))
          .withColumn("aggr_job_id_s", lit(jobRunId))
          .withColumn("flag_s", lit("aggr"))
          .withColumn("aggr_type_s", lit(aggr_type_s))
          .withColumn("timestamp_tdt", lit(timestampTdt));

      // Automatically map query_s to query_t
      if (!SQLExecutor.hasField(aggDf.schema(), "query_t") && SQLExecutor.hasField(aggDf.schema(), "query_s")) {
        // `query_s` takes precedence: once it has produced `query_t`, the next check sees
        // `query_t` and leaves `query` alone.
        aggDf = aggDf.withColumn("query_t", col("query_s"));
      }

      // Automatically map query to query_t
      if (!SQLExecutor.hasField(aggDf.schema(), "query_t") && SQLExecutor.hasField(aggDf.schema(), "query")) {
        aggDf = aggDf.withColumn("query_t", col("query"));
      }

      // split filters_s into filters_ss if not already set
      if (SQLExecutor.hasField(aggDf.schema(), "filters_s") && !SQLExecutor.hasField(aggDf.schema(), "filters_ss")) {
        // The regex escapes the dollar sign, so "color:red $ size:m" becomes ["color:red",
        // "size:m"].
        aggDf = aggDf.withColumn("filters_ss", split(col("filters_s"), " \\$ "));
      }
    }

    // Defaults: commits within 10,000 ms and batches of 5,000 documents per write.
    Number commitWithMs = aggregationType.getNumericParam("commitWithin", 10000);
    Number batchSize = aggregationType.getNumericParam("batchSize", 5000);
    String outputCollZkHost = FusionUtil.getZkHost(outputCollection);
    CloudSolrClient solrClientForOutputColl = SolrSupport.getCachedCloudClient(outputCollZkHost);

    // True only after two counts, before and after a soft commit, both found no documents of this
    // aggregation. It is what lets the first roll-up run skip the merge.
    boolean outputCollectionWasEmpty = false;


    if (aggregationType.outputRollup) {

      // check whether the output collection is empty before running rollups
      SolrQuery countDocs = new SolrQuery("*:*");
      countDocs.addFilterQuery(String.format("%s:\"%s\"", "aggr_id_s", aggregationType.id));
      countDocs.setRows(0);
      try {
        QueryResponse qr = solrClientForOutputColl.query(outputCollection, countDocs);
        long numFound = qr.getResults().getNumFound();
        log.info("Check if "+outputCollection+" is empty using query "+countDocs+" found "+numFound+" docs.");

        // A zero count may just mean pending updates are not yet visible, so a soft commit and a
        // second count are needed before treating the output as empty.
        if (numFound == 0) {
          // still need to be sure we've committed all pending updates ...
          SQLExecutor.sendSoftCommit(solrClientForOutputColl, outputCollection);

          qr = solrClientForOutputColl.query(outputCollection, countDocs);
          numFound = qr.getResults().getNumFound();
          log.info("Re-check if "+outputCollection+" is empty using query "+countDocs+" found "+numFound+" docs.");
          if (numFound == 0) {
            outputCollectionWasEmpty = true;


            log.info("Output collection "+outputCollection+" was empty before running "+jobRunId+"; skipping rollup.");
          }
        }
      } catch (Exception exc) {
        // On a failed count the flag stays false, so the full roll-up runs instead of the
        // shortcut.
        log.warn("Failed to lookup num docs in "+outputCollection+" needed for optimization; cause was: "+exc);
      }
    }

    Number outputPartitions = aggregationType.getNumericParam("outputPartitions");

    // Writes the new rows directly when there is no roll-up, when the output was empty, or when a
    // legacy roll-up aggregator will read them back. A SQL roll-up over existing output skips this
    // write and later writes only the merged rows.
    if (!aggregationType.outputRollup || outputCollectionWasEmpty || (aggregationType.outputRollup && aggregationType.rollupAggregator != null && !"SQL".equalsIgnoreCase(aggregationType.rollupAggregator))) {
      // write the aggregated rows to Solr

      log.info("Aggregation type: {} and output collection empty: {}", aggregationType, outputCollectionWasEmpty);
      writeAggDFToSolr(outputCollZkHost, commitWithMs, outputCollection, batchSize, aggDf, outputPartitions, AGGREGATED_SIGNALS_ACC_NAME);

      Option<AccumulatorV2<?,?>> readAcc = Option.empty();
      Option<AccumulatorV2<?,?>> writeAcc = Option.empty();
      // Accumulator names map to ids in SparkSolrAccumulatorContext, and the ids map to live
      // accumulators. Either step can come back empty, which is only logged.
      Option<Object> readId = SparkSolrAccumulatorContext.getId(RAW_SIGNALS_ACC_NAME);
      Option<Object> writeId = SparkSolrAccumulatorContext.getId(AGGREGATED_SIGNALS_ACC_NAME);

      if (readId.isDefined()) {
        readAcc = getAccumulator((Long) readId.get());
      } else {
        log.warn("Accumulator {} not found in the context", RAW_SIGNALS_ACC_NAME);
      }

      if (writeId.isDefined()) {
        writeAcc = getAccumulator((Long) writeId.get());
      } else {
        log.warn("Accumulator {} not found in the context", AGGREGATED_SIGNALS_ACC_NAME);
      }


      if (readAcc.isDefined()) {
        log.info("Read "+readAcc.get().value()+" rows from "+inputCollection+" to perform SQL aggregation for job: "+jobCtxt);
      } else {
        log.warn("Read accumulator "+RAW_SIGNALS_ACC_NAME+" not found!");
      }

      if (writeAcc.isDefined()) {
        log.info("Wrote "+writeAcc.get().value()+" aggregated rows into "+outputCollection+" for job: "+jobCtxt);
        // Replaces the empty-result count with the number of rows the Solr writer reported.
        stats.put("aggregated", writeAcc.get().value());
      } else {
        log.warn("Write accumulator "+AGGREGATED_SIGNALS_ACC_NAME+" not found!");
      }
    } // end if (!outputRollup ....

    // remove the aggregated source signals from the input collection
    if (aggregationType.sourceRemove) {
      // Removal is skipped for partitioned and catalog inputs, with only a warning. Otherwise
      // everything matching the input filter is deleted, and `sourceRemove` adds the job exclusion
      // if the filter lacks it.
      if (isPartitioned) {
        log.warn("Cannot remove source documents from partitioned input collection: " + inputCollection);
      } else if (isCatalogAsset) {
        log.warn("Cannot remove source documents from catalog asset: " + inputCollection);
      } else {
        sourceRemove(inputCollection, "*:*", inputFq, stats);
      }
    }

    boolean naturalKey = aggregationType.getBooleanParam("naturalKey", false);

    if (aggregationType.outputRollup) {
      if (outputCollectionWasEmpty == false) {
        // A soft commit makes any rows written above visible to the roll-up read that follows.
        SQLExecutor.sendSoftCommit(solrClientForOutputColl, outputCollection);

        if (aggregationType.rollupAggregator != null && !"SQL".equalsIgnoreCase(aggregationType.rollupAggregator)) {
          Injector injector = SparkJobInjector.get();
          log.warn("Using the legacy rollup aggregator '"+aggregationType.rollupAggregator+"' for SQL aggregation job!");
          // A non-SQL roll-up aggregator hands off to the legacy RDD roll-up, which reads and
          // deletes through `rollupWriter`'s collection.
          rollup(sc, aggregationType, injector.getInstance(AggregatorFactory.class), stats, solrClientForOutputColl);
        } else {

          // the roll-up runs under its own job ID
          String rollupJobId = jobRunId + "_r";

          String rollupFq = null;
          // With natural keys, existing documents whose ids match new rows get `merge_job_id_s`
          // set to this run through atomic updates. The roll-up then reads only those merged
          // documents that carry a weight, for example aggr_id_s:"a1" AND merge_job_id_s:"j9" AND
          // weight_d:[* TO *].
          if (naturalKey) {
            Dataset<Row> aggIdsDf = aggDf.select("id").withColumn("merge_job_id_s", lit(jobRunId));
            DatasetLoader.sendAtomicAddsToSolr(aggIdsDf, outputCollection, "id", outputCollZkHost);
            SQLExecutor.sendSoftCommit(solrClientForOutputColl, outputCollection); // make the atomic updates visible
            rollupFq = String.format("%s:\"%s\" AND %s:\"%s\" AND weight_d:[* TO *]", "aggr_id_s", aggregationType.id, "merge_job_id_s", jobRunId);
            log.info("Rollup filter query for incremental merge using natural keys: "+rollupFq);
          } else {
            // Without natural keys, the roll-up reads every stored document of this aggregation
            // except roll-up output from this same run.
            rollupFq = String.format("%s:\"%s\" AND -%s:\"%s\"", "aggr_id_s", aggregationType.id, "aggr_job_id_s", rollupJobId);
          }

          log.info("Doing SQL rollup over "+outputCollection+" with naturalKey="+naturalKey+" using rows matching query: "+rollupFq);

          // A fresh options map points the read at the output collection. Config read options are
          // again applied last and can override these entries.
          options = new HashMap<String,String>();
          options.put("zkhost", outputCollZkHost);
          options.put("collection", outputCollection);
          options.put("sort", "id asc");
          options.put("solr.params", "fq=" + rollupFq);
          if (!naturalKey)
            options.put(ConfigurationConstants.EXCLUDE_FIELDS(), "id"); // exclude the id field
          if (jobConfig.getRows() != null) {
            options.put("rows", jobConfig.getRows().toString());
          } else {
            options.put("rows", "10000");
          }
          options.put(ConfigurationConstants.ACCUMULATOR_NAME(), ROLLUP_CURRENT_SIGNALS_ACC_NAME);
          for (KeyValue kvp : jobConfig.getReadOptions()) {
            String value = kvp.getValue();
            if (value != null)
              options.put(kvp.key, value);
          }
          log.info("SQL rollup dataframe config options {}", options);

          Dataset<Row> rollupDf = session.read().format("solr").options(options).load();

          String rollupView = SignalConstants.collectionToTableName(outputCollection);
          // An explicit `rollupSql` wins; otherwise one is generated from the aggregation SQL and
          // the schema actually read back.
          String rollupSql =
              aggregationType.rollupSql != null ?
                  aggregationType.rollupSql : genRollupSql(sql, rollupView, rollupDf.schema());

          // ensure we replace collection names with view names in the rollupSql just like the inputSql above
          rollupSql = rollupSql.replace(outputCollection, rollupView);

          // When the roll-up SQL projects `query_s as query_t` itself, existing `query_t` columns
          // are dropped so the union does not carry a second one.
          if (rollupSql.contains("query_s as query_t")) {
            // the rollup SQL produces query_t itself, so drop any existing query_t columns
            aggDf = aggDf.drop("query_t");
            rollupDf = rollupDf.drop("query_t");
          }

          if (!isCatalogAsset) {
            log.info("Before rollup cache, aggDf schema is: "+aggDf.schema().mkString(", "));
            // Cached because the aggregated rows are used again in the union and must not be
            // recomputed from the input.
            aggDf = aggDf.cache();
          }

          log.info("aggDf schema is: "+aggDf.schema().mkString(", ")+"; rollupDf schema is: "+rollupDf.schema().mkString(", "));

          Set<String> aggDFColumns = new HashSet<>(Arrays.asList(aggDf.columns()));
          Set<String> rollupDFColumns = new HashSet<>(Arrays.asList(rollupDf.columns()));
          Set<String> allColumns = new HashSet<>();
          allColumns.addAll(aggDFColumns);
          allColumns.addAll(rollupDFColumns);

          // Both sides are widened to the same column set, with null literals for missing columns.
          // For example, {a,b} and {b,c} both become {a,b,c}. The set order does not matter
          // because `unionByName` matches columns by name.
          aggDf = aggDf.select(JavaConverters.asScalaSetConverter(fillNonExistentColumns(aggDFColumns, allColumns)).asScala().toSeq());
          rollupDf = rollupDf.select(JavaConverters.asScalaSetConverter(fillNonExistentColumns(rollupDFColumns, allColumns)).asScala().toSeq());

          log.info("Performing union between aggregated and rollup signals");

          if (log.isDebugEnabled()) {
            log.debug("Aggregated DF schema: {}", aggDf.schema().mkString("\\,"));
            log.debug("Rollup DF schema: {}", rollupDf.schema().mkString("\\,"));
          }

          Dataset<Row> unionDF = aggDf.unionByName(rollupDf);
          StructType unionDFSchema = unionDF.schema();

          if (rollupSql.contains("filters_s") && !SQLExecutor.hasField(unionDFSchema, "filters_s")) {
            unionDF = unionDF.withColumn("filters_s", lit(""));
          }

          // add a ref_time column when the rollup SQL uses time_decay
          if (rollupSql.contains("time_decay(")) {
            // Supplies the epoch-millisecond aggregation time as `ref_time` for the time_decay
            // call in the roll-up SQL.
            unionDF = unionDF.withColumn("ref_time", lit(jobConfig.getAggregationTime().getTime()));
          }

          // The union is registered under the output collection's table name, which the roll-up
          // SQL was rewritten to query.
          unionDF.createOrReplaceTempView(rollupView);
          log.debug("Rollup view {} has schema: {}", rollupView, unionDF.schema());

          Map<String,Object> rollupStats = new HashMap<>();
          stats.put("rollup", rollupStats);
          stats.put("rollup_query", rollupFq);

          log.debug("Executing SQL rollup query: " + rollupSql);
          Dataset<Row> rollupResults = session.sql(rollupSql);

          if (!aggregationType.getBooleanParam("outputProjectedFieldsOnly", Boolean.FALSE)) {
            // Roll-up rows are tagged with the "_r" run ID so the intermediate delete below, which
            // excludes that ID, keeps them. `aggr_type_s` comes from the roll-up SQL itself.
            rollupResults = rollupResults.withColumn("aggr_id_s", lit(jobConfig.getId()))
                .withColumn("aggr_job_id_s", lit(rollupJobId))
                .withColumn("flag_s", lit("aggr"))
                .withColumn("timestamp_tdt", lit(timestampTdt));
            if (SQLExecutor.hasField(rollupResults.schema(), "query_s") && !SQLExecutor.hasField(rollupResults.schema(), "query_t")) {
              rollupResults = rollupResults.withColumn("query_t", col("query_s"));
            }

            if (SQLExecutor.hasField(rollupResults.schema(), "filters_s") && !SQLExecutor.hasField(rollupResults.schema(), "filters_ss")) {
              rollupResults = rollupResults.withColumn("filters_ss", split(col("filters_s"), " \\$ "));
            }
          }

          HashMap<String,String> writeOpts = new HashMap<>();
          writeOpts.put("zkhost", outputCollZkHost);
          writeOpts.put("collection", outputCollection);
          writeOpts.put(ConfigurationConstants.ACCUMULATOR_NAME(), ROLLUP_NEW_SIGNALS_ACC_NAME);
          // `commit_within` is only sent for a positive value; 0 or less leaves commits to the
          // collection's own settings.
          if (commitWithMs.intValue() > 0)
            writeOpts.put("commit_within", commitWithMs.toString());

          writeOpts.put("batch_size", batchSize.toString());
          if (outputPartitions != null) {
            log.debug("Writing rollup DataFrame with "+outputPartitions+" partitions to Solr using options: "+writeOpts);
            rollupResults.repartition(outputPartitions.intValue()).write().format("solr").options(writeOpts).save();
          } else {
            log.debug("Writing rollup DataFrame to Solr using options: "+writeOpts);
            rollupResults.write().format("solr").options(writeOpts).save();
          }

          if (cachedExternalTableDf != null) {
            cachedExternalTableDf.unpersist();
            // The catalog table name is stripped of its prefix and anything up to the first dot,
            // so "catalog:db.signals" becomes "signals". Uncache and drop failures are only
            // logged.
            if (inputTable.startsWith("catalog:")) {
              String tableName = inputTable.substring("catalog:".length());
              int dotAt = tableName.indexOf('.');
              if (dotAt != -1)
                tableName = tableName.substring(dotAt + 1);
              try {
                session.catalog().uncacheTable(tableName);
                log.info("Un-cached table: " + tableName);
              } catch (Exception exc) {
                log.warn("Un-cache " + tableName + " failed due to: " + exc, exc);
              }
              log.info("Dropping temp table " + tableName);
              try {
                session.sqlContext().dropTempTable(tableName);
                log.info("Dropped temp table: " + tableName);
              } catch (Exception exc) {
                log.warn("Drop temp table " + tableName + " failed due to: " + exc);
              }
            }
          }

          Option<AccumulatorV2<?,?>> rollupInputAcc = Option.empty();
          Option<AccumulatorV2<?,?>> rollupOutputAcc = Option.empty();
          // The same two-step lookup as for the main write, now for the roll-up read and write
          // counters.
          Option<Object> optionRollupId = SparkSolrAccumulatorContext.getId(ROLLUP_CURRENT_SIGNALS_ACC_NAME);
          Option<Object> optionOutputId = SparkSolrAccumulatorContext.getId(ROLLUP_NEW_SIGNALS_ACC_NAME);

          if (optionRollupId.isDefined()) {
            rollupInputAcc = getAccumulator((Long) optionRollupId.get());
          } else {
            log.warn("Accumulator {} not found in the context", ROLLUP_CURRENT_SIGNALS_ACC_NAME);
          }
          if (optionOutputId.isDefined()) {
            rollupOutputAcc = getAccumulator((Long) optionOutputId.get());
          } else {
            log.warn("Accumulator {} not found in the context", ROLLUP_NEW_SIGNALS_ACC_NAME);
          }

          if (rollupInputAcc.isDefined()) {
            rollupStats.put("raw", rollupInputAcc.get().value());
          } else {
            log.warn("Rollup accumulator not found");
          }
          if (rollupOutputAcc.isDefined()) {
            log.debug("Rollup SQL generated " + rollupOutputAcc.get().value() + " aggregated rows.");
            rollupStats.put("aggregated", rollupOutputAcc.get().value());
          } else {
            log.warn("Rollup output accumulator not found");
          }

          // Only the non-natural-key roll-up deletes its inputs; with natural keys the merged rows
          // keep their ids and nothing is deleted. A soft commit first makes the freshly written
          // roll-up rows visible.
          if (!naturalKey) {
            log.debug("After rollup, deleting intermediate docs matching: {}", rollupFq);
            try {
              SQLExecutor.sendSoftCommit(solrClientForOutputColl, outputCollection);
              // The third argument is SolrJ's commitWithin in milliseconds, so the delete becomes
              // visible within about 100 ms.
              UpdateResponse deleteResult = solrClientForOutputColl.deleteByQuery(outputCollection, rollupFq, 100);
              log.info("Delete by query {} returned: {} ... sending commit ...", rollupFq, deleteResult.getResponse());

              SolrQuery checkDeleteWorkedQuery = new SolrQuery();
              checkDeleteWorkedQuery.addFilterQuery(rollupFq);
              checkDeleteWorkedQuery.setRows(0);
              QueryResponse checkResp = solrClientForOutputColl.query(outputCollection, checkDeleteWorkedQuery);
              // A non-zero count means some intermediates survived. The delete is then sent once
              // more after a commit and a 2-second wait; a second failure is only logged, not
              // thrown.
              long numFound = checkResp.getResults().getNumFound();

              // if matching docs are still found, send the delete by query once more
              if (numFound > 0) {
                log.warn("Still seeing {} rows in {} matching delete by query {}, will send the DBQ request again and re-check!",
                        numFound, outputCollection, rollupFq);

                SQLExecutor.sendSoftCommit(solrClientForOutputColl, outputCollection);

                Thread.sleep(2000); // wait a bit before running the DBQ again

                deleteResult = solrClientForOutputColl.deleteByQuery(outputCollection, rollupFq, 100);
                log.info("Delete by query {} returned: {} ... sending commit ...", rollupFq, deleteResult.getResponse());

                SQLExecutor.sendSoftCommit(solrClientForOutputColl, outputCollection);
                checkResp = solrClientForOutputColl.query(outputCollection, checkDeleteWorkedQuery);
                numFound = checkResp.getResults().getNumFound();
                if (numFound > 0) {
                  log.error("Still seeing {} rows in {} matching delete by query {}, giving up now!", numFound, outputCollection, rollupFq);
                } else {
                  log.info("Second attempt at delete by query successful! No rows found in {} matching delete by query {}.",
                          outputCollection, rollupFq);
                }
              } else {
                log.info("Delete by query successful! No rows found in {} matching delete by query {}.", outputCollection, rollupFq);
              }
            } catch (Exception exc) {
              log.error("Failed to delete rolled up docs in " + outputCollection + " using query: " + rollupFq, exc);
            }
          } // end if !naturalKey
        } // done executing SQL rollup
      } // done with rollup if block
    } else if (!aggregationType.sourceCatchup &&
                !naturalKey &&
                aggregationType.outputCollection != null &&
                !aggregationType.outputCollection.equals("-")) {
      // Without roll-up, natural keys or catch-up, the output collection keeps only this run's
      // documents for this aggregation. For example, aggregation "a1" and run "j9" delete
      // aggr_id_s:"a1" AND -aggr_job_id_s:"j9".
      String deleteAggrDocsQuery =
          String.format("%s:\"%s\" AND -%s:\"%s\"", "aggr_id_s", aggregationType.id, "aggr_job_id_s", jobRunId);
      log.info("After aggregation (naturalKey=false, catch-up=false, rollup=false), deleting any previously aggregated docs from " +
              outputCollection + " matching: " + deleteAggrDocsQuery);
      solrClientForOutputColl.deleteByQuery(outputCollection, deleteAggrDocsQuery);
      solrClientForOutputColl.commit(outputCollection);
      log.info("Deleted previously aggregated docs from " + outputCollection + " using deleteByQuery: " + deleteAggrDocsQuery);
    }

    // optimize output collection after writing, if optimizeOutput > 0
    Number optimizeOutput = jobConfig.getAggregationType().getNumericParam("optimizeOutput", 0);
    // The default of 0 disables optimizing; a positive value is the maximum segment count.
    int optimizeDownToSegments = optimizeOutput.intValue();
    if (optimizeDownToSegments > 0) {
      log.info("Optimizing output collection " + outputCollection + " down to at most " + optimizeDownToSegments + " segments");
      // Runs without waiting for flush or a new searcher, so the job can finish before the
      // optimize completes.
      solrClientForOutputColl.optimize(outputCollection, false, false, optimizeDownToSegments);
    }

    stats.put("state", "finished");
    log.info("SQL aggregation job " + jobCtxt + " finished; statistics: \n" + statsToString(stats));

    SparkJobResult result = new SparkJobResult(jobConfig.getId(), jobRunId, null, null);
    result.getAdditionalProperties().putAll(stats);

    return result;
  }

  /**
   * Writes a Dataset through the "solr" data source, registering its row count under `accName`. A
   * non-null `outputPartitions` repartitions the data first, which fixes the number of write
   * tasks.
   */
  private void writeAggDFToSolr(String outputCollZkHost, Number commitWithMs, String outputCollection, Number batchSize, Dataset<Row> aggDf, Number outputPartitions, String accName) {
    Map<String,String> writeOpts = new HashMap<>();
    writeOpts.put("zkhost", outputCollZkHost);
    writeOpts.put("collection", outputCollection);
    if (commitWithMs.intValue() > 0)
      writeOpts.put("commit_within", commitWithMs.toString());
    writeOpts.put("batch_size", batchSize.toString());
    writeOpts.put(ConfigurationConstants.ACCUMULATOR_NAME(), accName);
    if (outputPartitions != null) {
      log.info("Writing aggregated DataFrame with "+outputPartitions+" partitions to Solr using options: "+writeOpts);
      aggDf.repartition(outputPartitions.intValue()).write().format("solr").options(writeOpts).save();
    } else {
      log.info("Writing aggregated DataFrame to Solr using options: "+writeOpts);
      aggDf.write().format("solr").options(writeOpts).save();
    }
  }

  /**
   * Selects each column of the combined set either from the Dataset or as a null literal under the
   * same name, so two Datasets end up with identical column names.
   */
  private Set<Column> fillNonExistentColumns(Set<String> dfColumns, Set<String> allColumns) {
    return allColumns
        .stream()
        .map( c->(dfColumns.contains(c)) ? col(c) : lit(null).as(c))
        .collect(Collectors.toSet());
  }

  /**
   * Any failure in the accumulator lookup is logged and comes back as an empty Option, so missing
   * counters never fail the job.
   */
  private Option<AccumulatorV2<?, ?>> getAccumulator(Long id) {
    Option<AccumulatorV2<?,?>> accumulatorOption = Option.empty();
    try {
      accumulatorOption = SparkInternalObjects.getAccumulatorById(id);
    } catch (Exception e) {
      log.warn("Exception accessing accumulator. Exception: "+e);
    }
    return accumulatorOption;
  }

  /**
   * Turns the "resolvedTables" property, a table name mapped to zkhost and collection options,
   * into SolrCollections for SQL name rewriting. The map is empty when the property is absent.
   */
  private Map<String, SolrCollection> getResolvedTables(AggregatorJobConfig jobConfig) {
    Map<String, SolrCollection> tables = new HashMap<>();
    if (jobConfig.getAdditionalProperties().containsKey("resolvedTables")) {
      Map<String, Map<String, String>> resolvedTables =
              (Map<String, Map<String, String>>) jobConfig.getAdditionalProperties().get("resolvedTables");
      log.info("Found resolvedTables=" + resolvedTables);
      for (String t : resolvedTables.keySet()) {
        Map<String, String> tabOpts = resolvedTables.get(t);
        tables.put(t, new SolrCollection(tabOpts.get("zkhost"), tabOpts.get("collection"), Option.empty()));
      }
    }
    return tables;
  }

  /**
   * A configured aggregator name other than "click" is used as the type as is. Otherwise the type
   * is derived from the last GROUP BY in the SQL: for example, "GROUP BY query, doc_id" gives
   * "click@doc_id_s-query_s". Other field sets are listed in the TreeSet's sorted order. If no
   * GROUP BY is found, the configured value is returned unchanged, even if null or empty.
   */
  private String getAggrType(AggregationType aggregationType, String sql) {
    String aggr_type_s = aggregationType.aggregator;
    if (aggr_type_s == null || aggr_type_s.isEmpty() || "click".equals(aggr_type_s)) {
      Set<String> groupByFieldSet = new TreeSet<>();
      Matcher groupBy = groupByFieldsRegex.matcher(sql);
      while (groupBy.find()) {
        // Clearing on each match keeps only the fields of the last GROUP BY, the same rule
        // `genRollupSql` follows.
        groupByFieldSet.clear();
        String[] fields = groupBy.group(1).split(",");
        for (String f : fields) {
          groupByFieldSet.add(f.trim());
        }
      }

      if (!groupByFieldSet.isEmpty()) {
        if (groupByFieldSet.size() == 3 &&
                groupByFieldSet.contains("query") &&
                groupByFieldSet.contains("doc_id") &&
                groupByFieldSet.contains("filters")) {
          aggr_type_s = "click@doc_id_s-query_s-filters_s";
        } else if (groupByFieldSet.size() == 2 &&
                groupByFieldSet.contains("query") &&
                groupByFieldSet.contains("doc_id")) {
          aggr_type_s = "click@doc_id_s-query_s";
        } else if (groupByFieldSet.size() == 1 && groupByFieldSet.contains("doc_id")) {
          aggr_type_s = "click@doc_id_s";
        } else {
          aggr_type_s = "click@" + StringUtils.toStringList(groupByFieldSet);
        }
      }
    }
    return aggr_type_s;
  }
}
