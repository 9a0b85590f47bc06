/*
 * Runs each experiment variant as a Spark job and turns one number from the job's result into the
 * variant's value. init resolves each variant's OEC path and calls readConfig to gather an inline
 * config, a config_id and extra params. doStart fetches the Spark client once; doRecompute then
 * submits one task per variant to a fixed pool, each task calls runRecompute, and a callback
 * writes status, raw result and the OEC value into the shared currentValues states. doGetVariant
 * hands out variants round-robin when no id is given, and doUpdate ignores outside updates.
 */
package com.ixsadex.experiment.spark;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.SparkClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Experiment;
import com.ixsadex.apollo.common.models.ExperimentVariant;
import com.ixsadex.apollo.common.models.ExperimentVariantState;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.spark.SparkJobStatus;
import com.ixsadex.experiment.ExperimentRunner;
import com.ixsadex.experiment.ExperimentStateStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkExperimentRunner extends ExperimentRunner {
  private static final Logger LOG = LoggerFactory.getLogger(SparkExperimentRunner.class);

  public static final String NAME = "spark";

  public static final String CONFIGURATION = "config";
  public static final String CONFIGURATION_ID = "config_id";
  public static final String CONFIGURATION_PARAMS = "config_params";

  /**
   * Keyed by variant id; these maps are filled during init and read later by runRecompute and the
   * completion callback.
   */
  protected final Map<String, String> oecFields = new HashMap<>();
  protected final Map<String, SparkJobConfig> configs = new HashMap<>();
  protected final Map<String, String> configIds = new HashMap<>();
  protected final Map<String, Map<String, Object>> configParams = new HashMap<>();

  protected final ClientComponent clientComponent;
  protected final ExecutorComponent executorComponent;

  protected ObjectMapper mapper;

  protected SparkClientResource sparkClientResource;

  /**
   * Index into allVariantIds of the next variant that doGetVariant hands out for a null id.
   */
  protected int lastSelected = 0;
  /**
   * JXPath expression used when neither the experiment nor the variant sets oec_field; subclasses
   * replace it in their constructor, before init reads it.
   */
  protected String defaultOecField = "/summaryStats/weight_d/mean";

  /**
   * Incremented on each doRecompute so that each pool's thread names are distinct.
   */
  protected int recomputeCounter = 0;

  @Inject
  public SparkExperimentRunner(ExperimentStateStore experimentStateStore,
                               ObjectMapper mapper, ClientComponent clientComponent,
                               ExecutorComponent executorComponent) {
    super(experimentStateStore);
    this.clientComponent = clientComponent;
    this.executorComponent = executorComponent;
    this.mapper = mapper;
  }

  @Override
  protected void init(Experiment experiment) throws Exception {
    super.init(experiment);
    // Lookup order is variant oec_field, then experiment oec_field, then defaultOecField; with
    // experiment /a/b and one variant setting /c, that variant uses /c and the rest use /a/b.
    String oecField = (String)experiment.getAdditionalProperties().get("oec_field");
    if (oecField == null) {
      oecField = defaultOecField;
    }
    for (ExperimentVariant ev : experiment.getVariants()) {
      String oec = (String)ev.getAdditionalProperties().get("oec_field");
      if (oec == null) {
        oec = oecField;
      }
      oecFields.put(ev.getId(), oec);
      readConfig(ev);
    }
  }

  protected void readConfig(ExperimentVariant ev) throws Exception {
    String defaultConfigId = (String) experiment.getAdditionalProperties().get(CONFIGURATION_ID);
    String configId = (String)ev.getAdditionalProperties().get(CONFIGURATION_ID);
    // The experiment-level config_id applies only when a variant gives neither its own config_id
    // nor an inline config, so a variant with only an inline config keeps configId null and
    // runRecompute starts it ad hoc.
    if (configId == null && ev.getAdditionalProperties().get(CONFIGURATION) == null) {
      configId = defaultConfigId;
    }
    if (configId != null) {
      configIds.put(ev.getId(), configId);
    }
    Object cfg = ev.getAdditionalProperties().get(CONFIGURATION);
    if (cfg != null) {
      // An inline config may already be a SparkJobConfig or a Map, which the mapper converts; any
      // other type aborts init.
      if (cfg instanceof SparkJobConfig) {
        configs.put(ev.getId(), (SparkJobConfig)cfg);
      } else if (cfg instanceof Map) {
        SparkJobConfig config = mapper.convertValue(cfg, SparkJobConfig.class);
        configs.put(ev.getId(), config);
      } else {
        throw new IllegalArgumentException("Experiment " + experiment.getId() + "/" + ev.getId() + "/" +
            CONFIGURATION + " value unrecognized type " + cfg.getClass().getName());
      }
    }
    // A config_params value that is not a Map fails this cast with ClassCastException.
    Map<String, Object> params = (Map<String, Object>)ev.getAdditionalProperties().get(CONFIGURATION_PARAMS);
    if (params != null) {
      configParams.put(ev.getId(), params);
    }
  }

  @Override
  protected synchronized void doStart() throws Exception {
    // The method is synchronized and the null check lets the client be fetched only once, so later
    // starts reuse it.
    if (sparkClientResource == null) {
      Optional<SparkClientResource> maybeResource = clientComponent.getResourceClient(SparkClientResource.class);
      if (!maybeResource.isPresent()) {
        throw new Exception("Spark service not available.");
      }
      sparkClientResource = maybeResource.get();
    }
  }

  @Override
  protected void doReset() throws Exception {
    // reset all variant values to initial state
    for (ExperimentVariantState ev : currentValues.values()) {
      // States are cleared in place, so currentValues keeps the same objects.
      ev.clear();
    }
  }

  @Override
  protected void doClear() throws Exception {
    super.doClear();
  }

  @Override
  protected ExperimentVariantState doGetVariant(String id) throws Exception {
    // With no id, this walks allVariantIds in order and wraps; with three variants, successive
    // calls use indices 0, 1, 2, 0. An unknown id gets null from the map.
    if (id == null) {
      // round-robin
      id = allVariantIds.get(lastSelected);
      lastSelected++;
      if (lastSelected >= allVariantIds.size()) {
        lastSelected = 0;
      }
    }
    return currentValues.get(id);
  }

  @Override
  protected void doUpdate(String variant, Map<String, Object> value) throws Exception {
    // ignore external updates - the values are set after Spark job completes
  }

  /**
   * Carries one variant's job outcome from the pool task to the callback; the parent's
   * runRecompute sets status on success or error on failure.
   */
  public static final class RecomputeResult {
    public String id;
    public SparkJobStatus status;
    public Throwable error;
    @Override
    public String toString() {
      return "RecomputeResult{" +
          "id='" + id + '\'' +
          ", status=" + status +
          ", error=" + error +
          '}';
    }
  }

  @Override
  protected void doRecompute(List<String> variants) throws Exception {
    // Null or empty means recompute every variant.
    if (variants == null || variants.isEmpty()) {
      variants = allVariantIds;
    }
    recomputeCounter++;

    // The pool is sized to all variants, so even a full recompute runs every job at once; thread
    // names include the experiment id and the counter.
    ListeningExecutorService executor = executorComponent.newFixedThreadPool(
        allVariantIds.size(), "exp-" + experiment.getId() + "-recompute-" + recomputeCounter + "-%d");
    for (String id : variants) {
      ListenableFuture<RecomputeResult> future = executor.submit(new Callable<RecomputeResult>() {
        @Override
        public RecomputeResult call() throws Exception {
          RecomputeResult res = new RecomputeResult();
          // Requires a state in currentValues for every requested id; the variant is marked
          // running before its job starts.
          ExperimentVariantState ev = currentValues.get(id);
          ev.getAdditionalProperties().put("recompute_status", "running");
          res.id = id;
          runRecompute(res);
          return res;
        }
      });

      // set a callback on this future so that we know when the particular job is done
      Futures.addCallback(future, new FutureCallback<RecomputeResult>() {
        @Override
        public void onSuccess(@Nullable RecomputeResult res) {
          // runRecompute stores job failures on res rather than throwing, so they arrive here with
          // error set, not in onFailure.
          ExperimentVariantState ev = currentValues.get(res.id);
          if (res.error != null) {
            ev.getAdditionalProperties().put("recompute_status", "error");
            ev.getAdditionalProperties().put("recompute_error_details", res.error);
          } else {
            ev.getAdditionalProperties().put("recompute_status", "finished");
            // get the OEC value from job status
            // navigate deeply using the oecField jxpath expression
            @SuppressWarnings("unchecked")
            Map<String, Object> result = mapper.convertValue(res.status.getResult(), Map.class);
            ev.getAdditionalProperties().put("recompute_result", result);

            String oecField = oecFields.get(ev.getId());
            Object o = null;
            try {
              Pointer p = JXPathContext.newContext(result).getPointer(oecField);
              // A missing path marks the variant as errored and leaves o null, so ev.value is not
              // changed.
              if (p == null) {
                String msg = "OEC field " + oecField + " not found in result for variant " + ev.getId();
                LOG.warn(msg);
                ev.addAdditionalProperty("recompute_status", "error");
                ev.addAdditionalProperty("recompute_error_details", msg);
              }
              o = p != null ? p.getValue() : null;
            } catch (Exception e) {
              ev.addAdditionalProperty("recompute_status", "error");
              ev.addAdditionalProperty("recompute_error_details", e);
            }
            if (o != null) {
              // String values are parsed, so "0.5" gives 0.5; an unparsable string or a
              // non-numeric type sets the value to 0.0 and logs a warning.
              if (o instanceof String) {
                try {
                  double val = Double.parseDouble(String.valueOf(o));
                  ev.value = val;
                } catch (Exception e) {
                  ev.value = 0.0;
                  LOG.warn("OEC field " + oecFields.get(ev.getId()) + " for variant " + ev.getId() +
                      " ignored - not a number: '" + o + "'");
                }
              } else if (o instanceof Number) {
                ev.value = ((Number)o).doubleValue();
              } else {
                ev.value = 0.0;
                LOG.warn("OEC field " + oecFields.get(ev.getId()) + " for variant " + ev.getId() +
                    " ignored - unsupported value: " + o.getClass().getName() + "='" + o + "'");
              }
            }
          }
        }

        // This is reached only when the task itself throws; it only logs, and recompute_status is
        // not updated here.
        public void onFailure(Throwable t) {
          LOG.warn("Exception executing job.", t);
        }
      });
    }
    // shutdown lets the submitted tasks finish, and awaitTermination blocks for up to two hours;
    // its result is not checked, so jobs may still run after this returns.
    executor.shutdown();
    executor.awaitTermination(2, TimeUnit.HOURS);
  }

  protected void runRecompute(RecomputeResult res) {
    String id = res.id;
    // An inline config is used if present, otherwise one is fetched by config_id; missing both, or
    // an unknown id, is recorded as an error on res.
    SparkJobConfig config = configs.get(id);
    Map<String, Object> params = configParams.get(id);
    String configId = configIds.get(id);
    try {
      if (config == null) {
        if (configId == null) {
          throw new Exception("Configuration error - neither config_id nor config was specified!");
        }
        config = sparkClientResource.getConfiguration(configId);
        if (config == null) {
          throw new Exception("Configuration error - unknown config_id: " + configId);
        }
      }
      // Non-empty params are added to the config as extra properties, changing the config held in
      // configs in place, and clearing configId makes the job start from the changed config via
      // startUndefinedJob.
      if (params != null && !params.isEmpty()) {
        configId = null; // job config will be ad hoc
        for (Map.Entry<String, Object> e : params.entrySet()) {
          config.addAdditionalProperty(e.getKey(), e.getValue());
        }
      }
      // Only a config_id with no params starts a stored job by id; this includes a variant that
      // has both a config_id and an inline config.
      if (configId != null) {
        res.status = sparkClientResource.startJob(configId, true, null);
      } else {
        res.status = sparkClientResource.startUndefinedJob(true, config, null);
      }
    } catch (Exception | RESTError error) {
      res.error = error;
    }
  }
}
