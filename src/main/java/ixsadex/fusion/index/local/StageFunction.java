/*
 * Runs one pipeline document through a single index stage as a Spark function and returns
 * everything the stage sends on. The stage config comes either directly from a constructor or, by
 * stage id, from the stage config store reached through the injector. The config survives
 * serialization, while the injector, factory, metric registry and stage itself are transient and
 * rebuilt on first use in each executor. getIndexStage asks the stage factory for a stage of the
 * config's type, wired with a metric view and a configuration component. call then feeds that
 * stage one document and counts inputs, outputs and errors in accumulators the driver can read.
 */
package ixsadex.fusion.index.local;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.MetricRegistryView;
import com.ixsadex.apollo.pipeline.Stage;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageFactory;
import com.ixsadex.apollo.pipeline.StageOutput;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.impl.DelegatingStageCallback;
import com.ixsadex.apollo.pipeline.index.IndexStageConfigStore;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.spark.LocalFusionInjector;
import com.netflix.config.ConfigurationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.Accumulator;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StageFunction<T> extends AbstractPipelineFunction<T> implements Serializable {

  private static final Logger LOG = LoggerFactory.getLogger(StageFunction.class);

  // transient, so they are not serialized; the getOrCreate methods rebuild them lazily
  private transient Injector _injector;
  private transient MetricRegistry _metricRegistry;
  private transient IndexStageConfigStore _store;
  private transient StageFactory<PipelineDocument> _stageFactory;
  /**
   * A component passed to a constructor is lost on serialization.
   * getOrCreateConfigurationComponent then takes one from the injector instead.
   */
  private transient ConfigurationComponent _configurationComponent;

  private transient Stage<PipelineDocument,? extends StageConfig> _stage;
  /**
   * This field is not transient, so a config given to a constructor travels to executors and they
   * can build the stage without a store lookup.
   */
  private StageConfig _config;

  private final String stageId;
  private final String zkHost;

  public StageFunction(String stageId, String zkHost, JavaSparkContext sc, ConfigurationComponent configurationComponent) {
    this.stageId = stageId;
    this.zkHost = zkHost;
    this._configurationComponent = configurationComponent;
    initCounters(sc);
  }

  public StageFunction(String stageId, String zkHost, SparkContext sc, ConfigurationComponent configurationComponent) {
    this.stageId = stageId;
    this.zkHost = zkHost;
    JavaSparkContext jsc = JavaSparkContext.fromSparkContext(sc);
    this._configurationComponent = configurationComponent;
    initCounters(jsc);
  }

  /**
   * Leaves stageId null, so the given config is the only source. getOrCreateStageConfig throws if
   * that config is null.
   */
  public StageFunction(StageConfig config, String zkHost, JavaSparkContext sc, ConfigurationComponent configurationComponent) {
    this.stageId = null;
    this.zkHost = zkHost;
    this._config = config;
    this._configurationComponent = configurationComponent;
    initCounters(sc);
  }

  public StageFunction(StageConfig config, String zkHost, SparkContext sc, ConfigurationComponent configurationComponent) {
    this.stageId = null;
    this.zkHost = zkHost;
    JavaSparkContext jsc = JavaSparkContext.fromSparkContext(sc);
    this._configurationComponent = configurationComponent;
    initCounters(jsc);
    this._config = config;
  }

  private void initCounters(JavaSparkContext sc) {
    this.inputCount = sc.accumulator(0, "inputCount");
    this.outputCount = sc.accumulator(0, "outputCount");
    this.errorCount = sc.accumulator(0, "errorCount");
  }

  /**
   * These are not transient, so they are serialized with the function and executor-side adds reach
   * the driver.
   */
  private Accumulator<Integer> inputCount;
  private Accumulator<Integer> outputCount;
  private Accumulator<Integer> errorCount;

  public Accumulator<Integer> getInputCount() { return inputCount; }
  public Accumulator<Integer> getOutputCount() { return outputCount; }
  public Accumulator<Integer> getErrorCount() { return errorCount; }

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

  private IndexStageConfigStore getOrCreateStageStore() throws Exception {
    if (this._store == null) {
      _store = getOrCreateInjector().getInstance(IndexStageConfigStore.class);
    }
    return this._store;
  }

  private StageFactory<PipelineDocument> getOrCreateStageFactory() throws Exception {
    if (this._stageFactory == null) {
      // The TypeLiteral keeps the PipelineDocument type argument, so the injector resolves the
      // generic StageFactory binding rather than the raw type.
      _stageFactory = getOrCreateInjector().getInstance(Key.get(new TypeLiteral<StageFactory<PipelineDocument>>() {
      }));
    }
    return this._stageFactory;
  }

  private MetricRegistry getOrCreateMetricRegistry() throws Exception {
    if (this._metricRegistry == null) {
      _metricRegistry = getOrCreateInjector().getInstance(MetricRegistry.class);
    }
    return this._metricRegistry;
  }

  private ConfigurationComponent getOrCreateConfigurationComponent() throws Exception {
    if (this._configurationComponent == null) {
      _configurationComponent = getOrCreateInjector().getInstance(ConfigurationComponent.class);
    }
    return this._configurationComponent;
  }

  /**
   * The stage is built once per instance and then reused for every document. The metric view
   * prefixes names with "stage." and the config id, so id parse gives stage.parse.
   */
  public Stage<PipelineDocument,? extends StageConfig> getIndexStage() throws Exception {
    if (this._stage == null) {
      StageConfig config = getOrCreateStageConfig();
      StageFactory<PipelineDocument> stageFactory = getOrCreateStageFactory();
      Stage<PipelineDocument,? extends StageConfig> stage = stageFactory.createStage(config.getType(), new StageAssistFactoryParams(config.getId(), DefaultContext.DEFAULT_CONTEXT_FACTORY, new MetricRegistryView(getOrCreateMetricRegistry(), "stage." + config.getId()), config, getOrCreateConfigurationComponent()));
      this._stage = stage;
    }
    return _stage;
  }

  /**
   * Prefers the config already held. Otherwise it reads the item stored under stageId and keeps
   * it. It throws when neither a config nor an id is set, or when no item exists for the id.
   */
  public StageConfig getOrCreateStageConfig() throws Exception {
    if (_config == null) {
      if (stageId == null)
        throw new IllegalStateException("Config is null and stageId is null!");

      ItemReadStore.ItemAndVersion<StageConfig> config = null;
      IndexStageConfigStore store = this.getOrCreateStageStore();
      config = store.getItem(stageId);
      if (!config.isPresent()) {
        throw new IllegalStateException("Pipeline stage id=" + stageId + " doesn't exist.");
      }
      _config = config.get();
    }
    return _config;
  }

  public Iterable<PipelineDocument> call(final PipelineDocument pipelineDocument) throws Exception {

    Exception e = null;

    // Errors the stage reports through the context callback are counted without failing the call.
    Context context = DefaultContext.newContext(new DelegatingStageCallback<PipelineDocument>() {
      @Override
      public void onStageError(PipelineDocument message, Context context, String stageId, StageConfig stageConfig, Throwable t) {
        errorCount.add(1);
      }
    });

    final List<PipelineDocument> docsOut = new ArrayList<PipelineDocument>();
    // Every document the stage sends is kept; there is no last-stage filter as in the pipeline
    // version.
    StageOutput<PipelineDocument> stageOutput = new StageOutput<PipelineDocument>() {
      public void send(PipelineDocument message, Context context) {
        docsOut.add(message);
      }
    };

    // The stage is obtained before inputCount is increased, so a failure to build it adds nothing
    // to any counter.
    Stage<PipelineDocument,? extends StageConfig> stage = getIndexStage();
    inputCount.add(1);
    // A thrown exception is logged, adds one to errorCount and is rethrown. outputCount is then
    // not increased, and the caller sees the failure.
    try {
      stage.process(pipelineDocument, context, stageOutput);
    } catch (Exception ex) {
      LOG.warn("Exception processing pipeline document in stage "+stage, ex);
      e = ex;
    }
    if (e != null) {
      errorCount.add(1);
      throw e;
    }
    // For example, one input that the stage splits into two documents adds 1 to inputCount and 2
    // to outputCount.
    outputCount.add(docsOut.size());
    return docsOut;
  }
}
