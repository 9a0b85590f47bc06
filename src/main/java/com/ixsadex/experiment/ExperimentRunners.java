/*
 * Keeps one runner per experiment id. At startup, init reloads each stored experiment whose saved
 * status is RUNNING without starting it, because the runner's own init resumes it. load builds a
 * runner for the experiment's type through the Guice injector, registers it, initializes it and
 * can start it. recompute, reset and clear synchronize on the runner, while load and stop
 * synchronize on this registry.
 */
package com.ixsadex.experiment;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Experiment;
import com.ixsadex.apollo.common.models.ExperimentState;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.experiment.aggregation.AggregationExperimentRunner;
import com.ixsadex.experiment.bandits.BanditsExperimentRunner;
import com.ixsadex.experiment.quality.QualityExperimentRunner;
import com.ixsadex.experiment.spark.SparkExperimentRunner;
import com.ixsadex.experiment.trec.TrecExperimentRunner;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class ExperimentRunners {
  private static final Logger LOG = LoggerFactory.getLogger(ExperimentRunners.class);

  private ExperimentStore store;
  private ExperimentStateStore experimentStateStore;
  private final Injector injector;
  private ConcurrentHashMap<String, ExperimentRunner> runners = new ConcurrentHashMap<>();

  @Inject
  public ExperimentRunners(Injector injector, ExperimentStore store, ExperimentStateStore experimentStateStore) {
    this.store = store;
    this.experimentStateStore = experimentStateStore;
    this.injector = injector;
  }

  @WhenReady
  public void init(ExperimentStore store) {
    // The store passed when ready replaces the one from the constructor.
    this.store = store;
    for (String id : store.listItems()) {
      try {
        ExperimentState state = this.experimentStateStore.getState(id);
        // Loaded with start=false, since the runner's init calls start itself when it sees the
        // RUNNING state.
        if ((state != null) && (ExperimentState.Status.RUNNING == state.getStatus()))
          load(id, false);
      }
      catch (Exception e) {
        // Errors are logged per experiment, so one failing experiment does not keep the others
        // from loading.
        LOG.warn("Error restoring experiment status", e);
      }
    }
  }

  public ExperimentRunner getRunner(String experimentId) {
    return this.runners.get(experimentId);
  }

  public List<String> listRunners() {
    return new ArrayList<>(this.runners.keySet());
  }

  public List<ExperimentRunner> getRunners() {
    return new ArrayList<>(this.runners.values());
  }

  /**
   * Existing runner: with start, a running one throws and any other is reset and restarted;
   * without start, it is returned unchanged. Otherwise a new runner is created from the stored
   * definition.
   */
  public synchronized ExperimentRunner load(String id, boolean start) throws Exception {
    ExperimentRunner r = this.runners.get(id);
    if ((r != null) && (r.isRunning()) && (start)) {
      throw new Exception("Experiment job exists and is not finished");
    }
    if (r != null) {
      if (start) {
        // reset keeps experimentStarted, so start still measures the limit from the first start
        // and throws if that limit has passed.
        r.reset();
        r.start();
      }
      return r;
    }
    ItemReadStore.ItemAndVersion<Experiment> itemAndVersion = this.store.getItem(id);
    if (!itemAndVersion.isPresent()) {
      throw new Exception("Experiment id " + id + " doesn't exist.");
    }
    Experiment ex = itemAndVersion.get();
    // An unknown type throws before anything is registered.
    switch (ex.getType()) {
      case "bandits":
        r = (ExperimentRunner)this.injector.getInstance(BanditsExperimentRunner.class);
        break;
      case "trec":
        r = (ExperimentRunner)this.injector.getInstance(TrecExperimentRunner.class);
        break;
      case "aggregation":
        r = (ExperimentRunner)this.injector.getInstance(AggregationExperimentRunner.class);
        break;
      case "quality":
        r = (ExperimentRunner)this.injector.getInstance(QualityExperimentRunner.class);
        break;
      case "spark":
        r = (ExperimentRunner)this.injector.getInstance(SparkExperimentRunner.class);
        break;
      default:
        throw new IllegalArgumentException("Unsupported experiment type '" + ex.getType() + "'");
    }

    // Registered before init; a runner whose init throws is removed from the map again.
    this.runners.put(id, r);
    try {
      r.init(ex);
    } catch (Exception e) {
      // The two-argument remove only drops the entry if it still maps to this runner.
      this.runners.remove(id, r);
      throw e;
    }
    if (start) {
      // If start throws here, the runner stays registered in its initialized state.
      r.start();
    }
    return r;
  }

  public void recompute(String id) throws Exception {
    ExperimentRunner r = this.runners.get(id);
    if (r == null) {
      throw new Exception("Experiment job id " + id + " doesn't exist");
    }
    // Uses the same monitor as the runner's synchronized recompute.
    synchronized (r) {
      r.recompute();
    }
  }

  public void reset(String id) throws Exception {
    ExperimentRunner r = this.runners.get(id);
    if (r == null) {
      throw new Exception("Experiment job id " + id + " doesn't exist");
    }
    synchronized (r) {
      r.reset();
    }
  }

  public void clear(String id) throws Exception {
    ExperimentRunner r = this.runners.get(id);
    if (r == null) {
      throw new Exception("Experiment job id " + id + " doesn't exist");
    }
    synchronized (r) {
      r.clear();
    }
  }

  public synchronized void stop(String id) throws Exception {
    ExperimentRunner r = this.runners.get(id);
    if (r == null) {
      // Stopping an unknown id is only logged, not an error, and a stopped runner stays in the
      // map.
      LOG.warn("Experiment job id '" + id + "' doesn't exist, ignoring stop request...");
      return;
    }
    r.stop();
  }
}
