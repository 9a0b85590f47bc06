/*
 * Spark job that measures ranking quality by grouping on the configured name field and computing
 * mrr, precision, recall, ndcg and map with a QualityAggregator. It loads one or two inputs as
 * DataFrames and turns them into Aggregatable records. With a second input, or with tags that
 * split the first, it builds A and B rankings separately and then combines them; otherwise it
 * aggregates the single input directly. An accumulator gathers per-record stats, either while the
 * output is written or in a separate pass. The job returns these summary stats together with n.
 */
package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.service.aggregation.aggregators.QualityAggregator;
import com.ixsadex.apollo.spark.SparkDataSource;
import com.ixsadex.spark.job.SparkJob;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.spark.Accumulator;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaRDDLike;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.SQLContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class QualitySparkJob extends SparkJob<Map<String, Object>, QualityJobConfig> {
  private static final Logger LOG = LoggerFactory.getLogger(QualitySparkJob.class);

  /**
   * Supplies the zkhost connect string for Solr sources whose options do not set it.
   */
  private final SearchCluster defaultSearchCluster;

  public QualitySparkJob(String jobId, QualityJobConfig jobConfig, SearchCluster defaultSearchCluster) {
    super(jobId, jobConfig);
    this.defaultSearchCluster = defaultSearchCluster;
    LOG.info("-ctor");
  }

  @Override
  public Map<String, Object> run(JavaSparkContext sc) {
    LOG.info("-enter");
    // prepare input A
    SQLContext sqlContext = new SQLContext(sc);
    // Input A is required, so a missing A throws, while input B may be null.
    Dataset<Row> inputA = prepareInput(jobConfig.getInputA(), sqlContext, false);
    LOG.info("-inputA " + inputA);
    Dataset<Row> inputB = prepareInput(jobConfig.getInputB(), sqlContext, true);
    LOG.info("-inputB " + inputB);
    JavaRDD<Aggregatable> rddA = EventAggregatorUtils.fromDF(inputA);
    JavaRDD<Aggregatable> rddB = inputB != null ? EventAggregatorUtils.fromDF(inputB) : null;
    // With no B input, the tags split A: split[0] becomes A and split[1] becomes B. If neither tag
    // is set, rddB stays null and the single-input path below is taken.
    if (rddB == null && (jobConfig.getTagA() != null || jobConfig.getTagB() != null)) {
      JavaRDD<Aggregatable>[] split = EventAggregatorUtils.splitByTag(rddA, jobConfig.getTagA(), jobConfig.getTagB());
      rddA = split[0];
      rddB = split[1];
    }
    // Each FunctionSpec names a metric and an output field of the same name. The params carry n,
    // the field names and the tags. statsFields selects which results feed the summary stats.
    AggregationType aggregationType = AggregationType.builder()
        .addGroupingField(jobConfig.getNameField())
        .addAggregate(new FunctionSpec("mrr", Collections.emptyList(), "mrr"))
        .addAggregate(new FunctionSpec("precision", Collections.emptyList(), "precision"))
        .addAggregate(new FunctionSpec("recall", Collections.emptyList(), "recall"))
        .addAggregate(new FunctionSpec("ndcg", Collections.emptyList(), "ndcg"))
        .addAggregate(new FunctionSpec("map", Collections.emptyList(), "map"))
        .addParam("n", String.valueOf(jobConfig.getN()))
        .addParam("nameField", jobConfig.getNameField())
        .addParam("itemField", jobConfig.getItemField())
        .addParam("rankField", jobConfig.getRankField())
        .addParam("tagA", jobConfig.getTagA())
        .addParam("tagB", jobConfig.getTagB())
        .setStatsFields(Arrays.asList("mrr", "precision", "recall", "ndcg", "map"))
        .build();
    // Build required aggregation steps
    QualityAggregator qa = new QualityAggregator(jobConfig.getId(), aggregationType, sc);
    JavaPairRDD<String, Aggregatable> aggregated;
    // On the A/B path, rankings are built per side, with the boolean marking side A. They are
    // combined per key and then run through combine and finish. Without B, aggregate is called on
    // A alone.
    if (rddB != null) {
      // separate A and B variants
      JavaPairRDD<String, Aggregatable> rankingsA = qa.buildRankings(rddA, true);
      JavaPairRDD<String, Aggregatable> rankingsB = qa.buildRankings(rddB, false);
      JavaPairRDD<String, Aggregatable> combined = qa.buildCombinedRankings(rankingsA, rankingsB);
      aggregated = qa.combine(combined);
      aggregated = qa.finish(aggregated);
    } else {
      aggregated = qa.aggregate(rddA);
    }
    // store generated results
    // Global quality stats - for quality variables only
    Accumulator<ExtendedStatsMap> statsMapAccumulator = sc.accumulator(new ExtendedStatsMap(), new ExtendedStatsAccumulator());
    List<String> statsFields = aggregationType.statsFields;
    if (jobConfig.getOutput() != null) {
      // collect stats
      aggregated = aggregated
          .mapValues(new Function<Aggregatable, Aggregatable>() {
            @Override
            public Aggregatable call(Aggregatable v1) throws Exception {
              ExtendedStatsAccumulator.update(statsMapAccumulator, v1, statsFields);
              return v1;
            }
          });
      DataFrameWriter output = prepareOutput(jobConfig.getOutput(), sqlContext, aggregated);
      output.save();
    } else {
      // only collect stats
      aggregated.foreachPartition(new VoidFunction<Iterator<Tuple2<String, Aggregatable>>>() {
        @Override
        public void call(Iterator<Tuple2<String, Aggregatable>> tuple2Iterator) throws Exception {
          while (tuple2Iterator.hasNext()) {
            Tuple2<String, Aggregatable> input = tuple2Iterator.next();
            ExtendedStatsAccumulator.update(statsMapAccumulator, input._2(), statsFields);
          }
        }
      });
    }
    Map<String, Object> result = new HashMap<>();
    // value() is read on the driver only after the action above has completed.
    result.put("summaryStats", statsMapAccumulator.value().toValueMap());
    result.put("n", jobConfig.getN());
    return result;
  }

  /**
   * Builds a DataFrame reader from the source's format and options. A null source returns null
   * only when allowNull is set. A null format, or a 'solr' format without a 'collection' option,
   * throws IllegalArgumentException. Options are copied before zkhost is added, so the source's
   * own map is not changed. Example: format solr with options {collection: c} loads with
   * collection c and zkhost taken from the default search cluster.
   */
  private Dataset<Row> prepareInput(SparkDataSource ds, SQLContext sql, boolean allowNull) {
    if (ds == null) {
      if (allowNull) {
        return null;
      } else {
        throw new IllegalArgumentException("input cannot be null");
      }
    }
    String format = ds.getFormat();
    if (format == null) {
      throw new IllegalArgumentException("input format cannot be null");
    }
    Map<String, String> options = new HashMap<>(ds.getOptions());
    if (format.equals("solr")) {
      String collection = options.get("collection");
      if (collection == null) {
        throw new IllegalArgumentException("input format is 'solr' so 'collection' cannot be null");
      }
      if (!options.containsKey("zkhost")) {
        options.put("zkhost", defaultSearchCluster.getConnectString());
      }
    }
    DataFrameReader reader = sql.read().format(format);
    for (Map.Entry<String, String> e : options.entrySet()) {
      reader = reader.option(e.getKey(), e.getValue());
    }
    return reader.load();
  }

  /**
   * Converts the aggregated pair RDD to a DataFrame, then applies the output settings below.
   */
  private DataFrameWriter prepareOutput(SparkDataSource ds, SQLContext sql, JavaRDDLike rdd) {
    Dataset<Row> df = EventAggregatorUtils.toDF(rdd, sql);
    return prepareOutput(ds, df);
  }

  /**
   * Mirrors prepareInput's format and Solr checks for a writer, but returns null for a null
   * source. The caller only reaches here when an output is configured, and it calls save() itself.
   */
  private DataFrameWriter prepareOutput(SparkDataSource ds, Dataset<Row> df) {
    if (ds == null) {
      return null;
    }
    String format = ds.getFormat();
    if (format == null) {
      throw new IllegalArgumentException("input format cannot be null");
    }
    Map<String, String> options = new HashMap<>(ds.getOptions());
    if (format.equals("solr")) {
      String collection = options.get("collection");
      if (collection == null) {
        throw new IllegalArgumentException("input format is 'solr' so 'collection' cannot be null");
      }
      if (!options.containsKey("zkhost")) {
        options.put("zkhost", defaultSearchCluster.getConnectString());
      }
    }
    DataFrameWriter writer = df.write().format(format);
    for (Map.Entry<String, String> e : options.entrySet()) {
      writer = writer.option(e.getKey(), e.getValue());
    }
    return writer;
  }
}
