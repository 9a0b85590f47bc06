/*
 * Runs one pipeline document through a whole index pipeline as a Spark function and returns the
 * documents the final stage emits. The constructors record the pipeline id, the coordination host
 * and the context arguments on the driver, and create three named accumulators. The collaborators
 * are transient, so after the function is shipped to an executor the first call rebuilds them in
 * order: the injector, then the definition store and pipeline manager, then the definition. Each
 * call builds a fresh context holding the context arguments, sends the document, and adds to the
 * input, output and error counters, which the driver reads through the getters.
 */
package ixsadex.fusion.index.local;

import com.google.common.base.Optional;
import com.google.inject.Injector;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.impl.DelegatingStageCallback;
import com.ixsadex.apollo.pipeline.index.IndexPipelineDefinitionStore;
import com.ixsadex.apollo.pipeline.index.IndexPipelineManager;
import com.ixsadex.spark.LocalFusionInjector;
import com.netflix.config.ConfigurationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.Accumulator;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineFunction<T> extends AbstractPipelineFunction<T> implements Serializable {

  private static final Logger LOG = LoggerFactory.getLogger(PipelineFunction.class);

  // transient, so they are not serialized; the getOrCreate methods rebuild them lazily
  private transient Injector _injector;
  private transient IndexPipelineDefinitionStore _store;
  private transient IndexPipelineManager _manager;
  private transient PipelineDefinition _pipeline;

  private final String pipelineId;
  private final String zkHost;
  /**
   * This is the instance's own copy of the caller's arguments, filled by each constructor. A null
   * map leaves it empty, and later changes to the caller's map are not seen here.
   */
  private final Map<String, Object> contextArgs = new HashMap<String, Object>();

  /**
   * With only an id, the definition is looked up from the store on first use.
   */
  public PipelineFunction(String pipelineId, String zkHost, Map<String, Object> contextArgs, JavaSparkContext jsc) {
    this.pipelineId = pipelineId;
    this.zkHost = zkHost;
    if (contextArgs != null) {
      this.contextArgs.putAll(contextArgs);
    }
    initCounters(jsc);
  }

  public PipelineFunction(String pipelineId, String zkHost, Map<String, Object> contextArgs, SparkContext sc) {
    this.pipelineId = pipelineId;
    this.zkHost = zkHost;
    JavaSparkContext jsc = JavaSparkContext.fromSparkContext(sc);
    initCounters(jsc);

    if (contextArgs != null) {
      this.contextArgs.putAll(contextArgs);
    }
  }

  /**
   * The definition is kept in a transient field, so only this process uses it. The id taken from
   * it lets getOrCreatePipeline reload the definition from the store after deserialization.
   */
  public PipelineFunction(PipelineDefinition pipeline, String zkHost, Map<String, Object> contextArgs, JavaSparkContext jsc) {
    this._pipeline = pipeline;
    this.pipelineId = pipeline.getId();
    this.zkHost = zkHost;
    initCounters(jsc);
    if (contextArgs != null) {
      this.contextArgs.putAll(contextArgs);
    }
  }

  public PipelineFunction(PipelineDefinition pipeline, String zkHost, Map<String, Object> contextArgs, SparkContext sc) {
    this._pipeline = pipeline;
    this.pipelineId = pipeline.getId();
    this.zkHost = zkHost;
    JavaSparkContext jsc = JavaSparkContext.fromSparkContext(sc);
    initCounters(jsc);
    if (contextArgs != null) {
      this.contextArgs.putAll(contextArgs);
    }
  }

  /**
   * Creates named integer accumulators starting at zero. They need the Spark context, so they are
   * made in the constructors and not lazily.
   */
  private void initCounters(JavaSparkContext jsc) {
    this.inputCount = jsc.accumulator(0, "inputCount");
    this.outputCount = jsc.accumulator(0, "outputCount");
    this.errorCount = jsc.accumulator(0, "errorCount");
  }

  /**
   * These are not transient, so they travel with the function and adds made on executors are
   * merged back for the driver to read.
   */
  private Accumulator<Integer> inputCount;
  private Accumulator<Integer> outputCount;
  private Accumulator<Integer> errorCount;

  public Accumulator<Integer> getInputCount() {
    return inputCount;
  }

  public Accumulator<Integer> getOutputCount() {
    return outputCount;
  }

  public Accumulator<Integer> getErrorCount() {
    return errorCount;
  }

  private Injector getOrCreateInjector() throws Exception {
    if (this._injector == null) {
      // The host and namespace are set before the injector is obtained, so they are in place for
      // whatever it builds from that configuration.
      ConfigurationManager.getConfigInstance().setProperty("curator.zk.connect", zkHost);
      ConfigurationManager.getConfigInstance().setProperty("curator.namespace", "core");
      _injector = LocalFusionInjector.get();
    }
    return _injector;
  }

  private IndexPipelineDefinitionStore getOrCreatePipelineStore() throws Exception {
    if (this._store == null) {
      _store = getOrCreateInjector().getInstance(IndexPipelineDefinitionStore.class);
    }
    return this._store;
  }

  private IndexPipelineManager getOrCreatePipelineManager() throws Exception {
    if (this._manager == null) {
      _manager = getOrCreateInjector().getInstance(IndexPipelineManager.class);
    }
    return this._manager;
  }

  /**
   * Returns the definition still held by this instance, if any. Otherwise it fetches the
   * definition from the store's cache by id once and keeps it. It throws if the id is null or no
   * definition with that id is cached.
   */
  public PipelineDefinition getOrCreatePipeline() throws Exception {
    if (this._pipeline != null)
      return this._pipeline;

    IndexPipelineDefinitionStore store = getOrCreatePipelineStore();

    if (pipelineId == null) {
      throw new Exception("Missing pipelineId parameter");
    }

    if (store == null) {
      throw new IllegalStateException("IndexPipelineStore not yet available.");
    }

    Optional<IndexPipelineDefinition> indexPipelineDefinition = store.getCached(pipelineId);
    if (!indexPipelineDefinition.isPresent())
      throw new Exception("pipelineId='" + pipelineId + "' not found.");

    _pipeline = indexPipelineDefinition.get();
    return _pipeline;
  }

  public Iterable<PipelineDocument> call(final PipelineDocument pipelineDocument) throws Exception {
    PipelineDefinition p = this.getOrCreatePipeline();
    final List<PipelineDocument> docsOut = new ArrayList<PipelineDocument>();
    // The callback keeps only emits flagged last, which are the outputs of the final stage, and
    // counts stage errors instead of throwing them.
    Context context = DefaultContext.newContext(new DelegatingStageCallback<PipelineDocument>() {
      @Override
      public void onStageEmit(PipelineDocument message, Context context, String stageId, StageConfig stageConfig, boolean last) {
        if (last)
          docsOut.add(message);
      }

      @Override
      public void onStageError(PipelineDocument message, Context context, String stageId, StageConfig stageConfig, Throwable throwable) {
        errorCount.add(1);
      }
    });
    // A new context is made for each document, so values set during one call do not carry into the
    // next.
    context.putAll(contextArgs);
    IndexPipelineManager manager = getOrCreatePipelineManager();
    // The pipeline is looked up by id on every call with no extra parameters, and start is called
    // each time.
    Pipeline pipeline = manager.getOrCreatePipeline(p.getId(), Collections.<String,String>emptyMap());
    pipeline.start();
    inputCount.add(1);
    pipeline.send(pipelineDocument, context);
    // Counts what the final stage emitted by the time send returns. One input split into three
    // documents adds 1 to inputCount and 3 to outputCount.
    outputCount.add(docsOut.size());
    return docsOut;
  }
}
