/*
 * Writes a Spark Dataset into a Fusion collection by running each row through an index pipeline
 * in-process. The constructor reads the collection, ZooKeeper host, pipeline id and namespace from
 * the write options. insert then ships a per-partition function that points the shared
 * configuration at that ZooKeeper, gets the JVM-wide injector from LocalFusionInjector, and sends
 * each row followed by one commit.
 */
package ixsadex.fusion.index.local;

import com.google.inject.Injector;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.index.IndexPipelineManager;
import com.ixsadex.apollo.service.aggregation.EventAggregatorUtils;
import com.ixsadex.spark.LocalFusionInjector;
import com.netflix.config.ConfigurationManager;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.InsertableRelation;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.collection.immutable.Map;

/**
 * Writes the data to Fusion using its Java API, sending each row as a PipelineDocument through an index pipeline.
 */
@SuppressWarnings("serial")
public class LocalPipelineRelation extends BaseRelation implements InsertableRelation, Serializable {

  private static final Logger LOG = LoggerFactory.getLogger(LocalPipelineRelation.class);

  public static final String PIPELINE_PARAM = "pipeline";
  public static final String COLLECTION_PARAM = "collection";
  public static final String ZKHOST_PARAM = "zkhost";
  public static final String NAMESPACE_PARAM = "namespace";
  public static final String BATCH_SIZE_PARAM = "batchSize";

  /**
   * Marked transient because the partition function in insert captures this relation and is
   * serialized; on executors this field is null.
   */
  protected transient SQLContext sqlContext;
  protected String collectionName;
  protected String pipelineId;
  protected String zkhost;
  protected String namespace;
  /**
   * Taken from the data at construction, and null when no data is given.
   */
  protected StructType schema;

  public LocalPipelineRelation(SQLContext sqlContext, scala.collection.immutable.Map<String,String> config, Dataset<Row> data) {
    if (sqlContext == null) {
        throw new IllegalArgumentException("SQLContext cannot be null!");
    }
    this.sqlContext = sqlContext;

    if (data != null) {
      this.schema = data.schema();
    }

    this.collectionName = requiredParam(config, COLLECTION_PARAM);
    this.zkhost = requiredParam(config, ZKHOST_PARAM);
    // Missing or blank options fall back to defaults: collection "logs" with no pipeline gives
    // pipeline "logs-default", and namespace defaults to "core".
    this.pipelineId = optionalParam(config, PIPELINE_PARAM, this.collectionName+"-default");
    this.namespace = optionalParam(config, NAMESPACE_PARAM, "core");

    int batchSize = 1000;
    // A value that is not an integer, such as "abc", logs a warning and keeps 1000.
    String sizeParam = optionalParam(config, BATCH_SIZE_PARAM, "1000");
    try {
        batchSize = Integer.parseInt(sizeParam);
    } catch (Exception exc) {
        DefaultSource.LOG.warn("Invalid batchSize parameter, using default "+batchSize);
    }
  }

  /**
   * An absent key, a null Option or a value that is empty after trimming all yield defaultValue;
   * any other value is returned untrimmed.
   */
  protected String optionalParam(scala.collection.immutable.Map<String,String> config, String param, String defaultValue) {
    Option<String> opt = config.get(param);
    String val = (opt != null && !opt.isEmpty()) ? opt.get() : null;
    return (val != null && !val.trim().isEmpty()) ? val : defaultValue;
  }

  protected String requiredParam(scala.collection.immutable.Map<String,String> config, String param) {
    // With null as the default, a missing value and a blank value both fail here.
    String val = optionalParam(config, param, null);
    if (val == null)
      throw new IllegalArgumentException(param+" parameter is required!");
    return val;
  }

  @Override
  public SQLContext sqlContext() {
      return sqlContext;
  }

  @Override
  public StructType schema() {
    return schema;
  }

  /*
   * Sends the rows of each partition through the index pipeline, followed by a commit.
   */
  @Override
  public void insert(Dataset<Row> data, boolean overwrite) {
    // Runs on the executors once per partition, reading zkhost, namespace, pipelineId and
    // collectionName from the serialized relation.
    data.javaRDD().foreachPartition(new VoidFunction<Iterator<Row>>() {
        @Override
        public void call(Iterator<Row> rowIterator) throws Exception {
          // These are set on the process-wide configuration before the injector is fetched, so
          // they are present when LocalFusionInjector first builds the system in this JVM. Later
          // partitions reuse the cached injector.
          ConfigurationManager.getConfigInstance().setProperty("curator.zk.connect", zkhost);
          ConfigurationManager.getConfigInstance().setProperty("curator.namespace", namespace);

          Injector injector = null;
          try {
              injector = LocalFusionInjector.get();
          } catch (Exception exc) {
              throw new IllegalStateException("Could not create injector", exc);
          }

          IndexPipelineManager pipelineManager = injector.getInstance(IndexPipelineManager.class);
          Pipeline pipeline = pipelineManager.getOrCreatePipeline(pipelineId, Collections.emptyMap());
          pipeline.start();

          Context ctx = DefaultContext.newContext();
          java.util.Map<String,Object> requestParams = new HashMap<>();
          requestParams.put(PIPELINE_PARAM, pipelineId);
          requestParams.put(COLLECTION_PARAM, collectionName);
          // These entries live in the parent context, and each document gets its own child context
          // from it.
          requestParams.put("async", Boolean.TRUE);
          ctx.putAll(requestParams);

          while (rowIterator.hasNext()) {
              Row row = rowIterator.next();
              PipelineDocument doc = new PipelineDocument();
              EventAggregatorUtils.toAggregatable(row, doc);

              try {
                  pipeline.send(doc, ctx.newChildContext());
              } catch (Exception exc) {
                  LOG.warn("Exception processing pipeline document in pipeline " + pipelineId, exc);
              }
          }

          try {
              // The commit is sent after the loop even if some documents failed, and an empty
              // partition still sends one commit.
              pipeline.send(PipelineDocument.newCommit(), ctx.newChildContext());
          } catch (Exception exc) {
              LOG.warn("Exception processing pipeline document in pipeline " + pipelineId, exc);
          }
        }
    });
  }
}
