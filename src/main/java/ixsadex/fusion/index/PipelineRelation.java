/*
 * Spark SQL relation that sends DataFrame rows to a Fusion index pipeline or index profile. The
 * constructor resolves the ZooKeeper host and namespace, either from options or from the
 * solr.zkhost system property. It then publishes them as process-wide properties, gets the shared
 * injector from FusionInjector, and builds a SparkPipelineWriter over its service cache. insert()
 * runs on executors: each partition's rows pass through convert() into PipelineDocuments for the
 * writer. An application-end listener, or close(), finishes the writer.
 */
package ixsadex.fusion.index;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.inject.Injector;
import com.ixsadex.apollo.client.ServiceCache;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ServiceProviderCacheComponent;
import com.ixsadex.spark.job.SparkPipelineWriter;
import com.netflix.config.ConfigurationManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Collection;
import java.util.Iterator;

import javax.annotation.Nullable;

import org.apache.spark.Accumulator;
import org.apache.spark.SparkFirehoseListener;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.scheduler.SparkListenerApplicationEnd;
import org.apache.spark.scheduler.SparkListenerEvent;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.InsertableRelation;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

import scala.Option;
import scala.collection.immutable.Map;

public class PipelineRelation extends BaseRelation
  implements InsertableRelation, Serializable, Closeable, AutoCloseable
{
  /**
   * Option keys. When profile is set, the collection and pipeline keys are never read.
   */
  public static final String PIPELINE_PARAM = "pipeline";
  public static final String COLLECTION_PARAM = "collection";
  public static final String ZKHOST_PARAM = "zkhost";
  public static final String NAMESPACE_PARAM = "namespace";
  public static final String BATCH_SIZE_PARAM = "batch_size";
  public static final String INDEX_PROFILE_PARAM = "profile";

  protected transient SQLContext sqlContext;
  protected String profile;
  protected String collectionName;
  protected String pipelineId;
  protected String zkhost;
  protected String namespace;
  protected SparkPipelineWriter writer;
  protected StructType schema;
  /**
   * Created on the driver and passed to writer.write in each task; its driver-side value is what
   * insert logs.
   */
  protected Accumulator<Integer> totalDocs;
  /** Driver-side only; removed from the SparkContext by close(). */
  protected transient SparkFirehoseListener listener;

  public PipelineRelation(SQLContext sqlContext, Map<String, String> config, Dataset<Row> data) {
    if (sqlContext == null)
      throw new IllegalArgumentException("SQLContext cannot be null!");

    this.sqlContext = sqlContext;

    // With null data, schema stays null and schema() returns null.
    if (data != null)
      schema = data.schema();

    // is there a value hint for zkhost in the config?
    String zk = optionalParam(config, ZKHOST_PARAM, null);
    if (zk == null) {
      String solrZk = System.getProperty("solr.zkhost");

      // Example: "zk1:2181/lwfusion/abc/solr" gives lwAt 8, zkhost "zk1:2181", and namespace
      // "lwfusion/abc/core" unless a namespace option is given.
      if (solrZk != null && solrZk.endsWith("/solr") && solrZk.contains("/lwfusion/")) {
        int lwAt = solrZk.indexOf("/lwfusion/");
        zkhost = solrZk.substring(0, lwAt);
        // compute the namespace for this Fusion instance in embedded mode; will be <namespace>/core
        namespace = optionalParam(config, NAMESPACE_PARAM,
                solrZk.substring(lwAt+1, solrZk.length()-5)+"/core");
        DefaultSource.LOG.info("Computed zkhost={} and namespace={} from solr.zkhost={}", zkhost, namespace, solrZk);
      }
    }

    // Reached when no embedded solr.zkhost matched, including when the zkhost option was given; in
    // that case zkhost is read here and the namespace defaults to "core".
    if (zkhost == null || zkhost.isEmpty()) {
      zkhost = requiredParam(config, ZKHOST_PARAM);
      namespace = optionalParam(config, NAMESPACE_PARAM, "core");
    }

    profile = optionalParam(config, INDEX_PROFILE_PARAM, null);

    // Without a profile, collection is required and pipeline falls back to it, so collection
    // "logs" alone writes through pipeline "logs"; with a profile both stay null.
    if (profile == null) {
      // need to know the index pipeline to send docs through
      // if there is a collectionName, but no pipelineId, then we
      // use the collectionName as the pipelineId
      collectionName = requiredParam(config, COLLECTION_PARAM);
      pipelineId = optionalParam(config, PIPELINE_PARAM, collectionName);
    }

    // batch size is optional (default is 500)
    String sizeParam = optionalParam(config, BATCH_SIZE_PARAM, "500");
    // Text such as "abc" makes parseInt throw, leaving 500. A blank option already became "500" in
    // optionalParam, and zero or negative numbers pass through unchecked.
    int batchSize = 500;
    try {
      batchSize = Integer.parseInt(sizeParam);
    } catch (Exception e) {
      DefaultSource.LOG.warn("Invalid batchSize parameter, using default "+batchSize);
    }

    if (profile != null) {
      DefaultSource.LOG.info("Creating index profile writer using: zkhost={}, namespace={}, profile={}, batch_size={}",
              zkhost, namespace, profile, batchSize);
    } else {
      DefaultSource.LOG.info("Creating index pipeline writer using: zkhost={}, namespace={}, collection={}, pipeline={}, batch_size={}",
              zkhost, namespace, collectionName, pipelineId, batchSize);
    }

    // These are process-wide properties set before FusionInjector.get(), which returns the
    // injector built for this zkhost and namespace.
    ConfigurationManager.getConfigInstance().setProperty("curator.zk.connect", zkhost);
    // FusionInjector keys its cache on these two properties, so they must be set before get() for
    // this relation to get the injector for its own cluster.
    ConfigurationManager.getConfigInstance().setProperty("curator.namespace", namespace);
    Injector injector = FusionInjector.get();
    ServiceProviderCacheComponent serviceProviderCacheComponent =
            injector.getInstance(ServiceProviderCacheComponent.class);
    ServiceCache serviceCache = serviceProviderCacheComponent.get();

    // The profile constructor is used when a profile is set; otherwise the writer targets the
    // pipeline and collection.
    if (profile != null)
      writer = new SparkPipelineWriter(serviceCache, profile, batchSize);
    else
      writer = new SparkPipelineWriter(serviceCache, pipelineId, collectionName, batchSize);

    // Each relation gets its own counter, which is never reset, so a second insert on the same
    // relation logs the running total.
    totalDocs =
      JavaSparkContext
        .fromSparkContext(sqlContext.sparkContext())
          .accumulator(0, "total docs");

    // Each relation adds its own listener. At application end it closes the writer and shuts down
    // Curator, and it swallows errors so shutdown is not interrupted. close() removes it.
    listener = new SparkFirehoseListener() {
      public void onEvent(SparkListenerEvent e) {
        // Every other event is ignored.
        if (e instanceof SparkListenerApplicationEnd) {
          // important bit here - make sure all docs written in the app are committed
          if (writer != null) try { writer.close(); } catch (Exception e2) {}
          try {
            // clean up curator connections
            injector.getInstance(CuratorComponent.class).shutdown();
          } catch (Exception e4) {}
        }
      }
    };
    // Stays registered until close() removes it.
    sqlContext.sparkContext().addSparkListener(listener);
  }

  /**
   * Scala Map.get returns an Option, and both a missing key and a blank value give the default;
   * for example, batch_size "  " yields "500".
   */
  protected String optionalParam(Map<String, String> config, String param, String defaultValue) {
    Option opt = config.get(param);
    String val = opt != null && !opt.isEmpty() ? (String)opt.get() : null;
    return (val != null && !val.trim().isEmpty())  ? val : defaultValue;
  }

  /**
   * A missing or blank value fails with, for example, "collection parameter is required!".
   */
  protected String requiredParam(Map<String, String> config, String param) {
    String val = optionalParam(config, param, null);
    if (val == null)
      throw new IllegalArgumentException(param+" parameter is required!");
    return val;
  }

  public SQLContext sqlContext() {
    return sqlContext;
  }

  @Override
  public StructType schema() { return schema; }

  @Override
  public void insert(Dataset<Row> data, boolean overwrite) {

    // The lambda reads writer and totalDocs through this, so the whole relation is serialized into
    // each task; sqlContext and listener are transient and arrive as null.
    data.javaRDD().foreachPartition( (VoidFunction<Iterator<Row>> & Serializable) (itr) -> {
      writer.write(
              Iterators.transform(itr, new Function<Row,PipelineDocument>() {
                @Nullable
                @Override
                public PipelineDocument apply(Row row) {
                  PipelineDocument doc = new PipelineDocument();
                  // A null prefix keeps top-level column names unchanged.
                  convert(row, doc, null);
                  return doc;
                }
              })
              , totalDocs);
    });

    DefaultSource.LOG.info("Wrote "+totalDocs.value()+" to Fusion index "+
            ((profile != null) ? "profile "+profile : "pipeline "+pipelineId));
  }

  /**
   * Flattens a row into document fields, where a nested struct "user" with child "name" becomes
   * field "user.name". "_version_" is skipped at every depth because it is checked before the
   * prefix is added, and null values add nothing.
   */
  public static void convert(Row row, PipelineDocument doc, String prefix) {
    StructType schema = row.schema();
    StructField[] fields = schema.fields();
    for (StructField f : fields) {
      String fname = f.name();
      if (fname.equals("_version_")) continue;
      int fieldIndex = row.fieldIndex(fname);
      Object val = row.isNullAt(fieldIndex) ? null : row.get(fieldIndex);
      if (val == null) continue;

      if (prefix != null)
        fname = prefix+"."+fname;

      if (val instanceof Row) {
        convert((Row)val, doc, fname);
      } else {
        // java.util.Collection is tested before java.lang.Iterable, and Spark returns array
        // columns as Scala collections. In every case each non-null element becomes another value
        // of the same field, and nested Rows inside arrays are added as they are.
        if (val instanceof Collection) {
          for (Object v : (Collection) val)
            if (v != null)
              doc.addField(fname, v);
        }
        else if (val instanceof scala.collection.Iterable) {
          scala.collection.Iterator iter = ((scala.collection.Iterable) val).iterator();
          while (iter.hasNext()) {
            Object next = iter.next();
            if (next != null)
              doc.addField(fname, next);
          }
        } else if (val instanceof Iterable) {
          for (Object next : (Iterable)val)
            if (next != null)
              doc.addField(fname, next);
        } else if (val instanceof BigDecimal) {
          // Spark decimals arrive as java.math.BigDecimal and are sent as double, so digits beyond
          // double precision are lost.
          doc.addField(fname, ((BigDecimal)val).doubleValue());
        } else if (val instanceof java.sql.Date) {
          // Only java.sql.Date is formatted here; java.sql.Timestamp is not a java.sql.Date and
          // falls through to the raw value.
          doc.addField(fname, DateUtils.solrFormat((Date)val));
        } else {
          doc.addField(fname, val);
        }
      }
    }
  }

  /**
   * Commits, removes the application-end listener and closes the writer.
   */
  @Override
  public void close() throws IOException {
    // Commit runs on every call, but listener removal and writer close happen only while the
    // listener is set. A second call, or a call on a deserialized copy, therefore only commits.
    writer.commit();
    if (listener != null && sqlContext != null) {
      sqlContext.sparkContext().removeSparkListener(listener);
      listener = null;
      // Failures from close are rethrown as IOException to fit the Closeable signature.
      try { writer.close(); } catch (Exception e) { throw new IOException(e); }
    }
  }
}
