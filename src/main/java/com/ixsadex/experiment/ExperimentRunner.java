/*
 * Runs one experiment's lifecycle. init loads the variants, creates one recompute lock per
 * variant, and then does one of two things: it restores variant values, timestamps, message and
 * status from the state store, or it seeds zero-valued variant states. The final public methods
 * apply the running or not-running checks and keep the timestamps and status up to date, then
 * delegate to protected do* hooks that subclasses override. The running-time limit comes from the
 * start time, and init, update, recompute and getCurrentState stop the run once it has passed.
 * init must run before the other methods, since they read the experiment.
 */
package com.ixsadex.experiment;

import com.ixsadex.apollo.common.CloseableRegistry;
import com.ixsadex.apollo.common.models.Experiment;
import com.ixsadex.apollo.common.models.ExperimentState;
import com.ixsadex.apollo.common.models.ExperimentState.Status;
import com.ixsadex.apollo.common.models.ExperimentVariant;
import com.ixsadex.apollo.common.models.ExperimentVariantState;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExperimentRunner implements Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(ExperimentRunner.class);

  protected Experiment experiment;
  protected List<String> allVariantIds;
  protected ExperimentStateStore experimentStateStore;
  protected String blobId;
  /**
   * Last state read from or written to the store; null when nothing was stored or after clear.
   */
  protected ExperimentState storedState;
  /**
   * Keyed by variant id; holds the live values that getCurrentState reports and recompute saves.
   */
  protected Map<String,ExperimentVariantState> currentValues = new HashMap<>();
  protected Date experimentStarted = null;
  protected Date experimentStopped = null;
  /**
   * Deadline in epoch milliseconds; -1 means no limit, which is the case whenever the running time
   * is not positive.
   */
  protected long experimentTimeLimit = -1L;
  protected String message = null;
  protected Status status = Status.IDLE;

  /**
   * One lock per variant id, with keys fixed in init; recompute holds them and getStatus reports
   * the held ones.
   */
  protected Map<String,ReentrantLock> recomputeLocks = new HashMap<>();

  protected ExperimentRunner(ExperimentStateStore experimentStateStore) {
    this.experimentStateStore = experimentStateStore;
    CloseableRegistry.register(this);
  }

  protected void init(Experiment experiment) throws Exception {
    // On an empty variant list the status becomes ERROR before experiment and blobId are assigned,
    // so both stay unset.
    if (experiment.getVariants().size() == 0) {
      message = "Experiment has 0 variants and cannot be executed.";
      status = Status.ERROR;
      throw new Exception(message);
    }

    this.experiment = experiment;
    this.blobId = "experiment-" + experiment.getId();
    allVariantIds = new ArrayList<>(experiment.getVariants().size());
    for (ExperimentVariant ev : experiment.getVariants()) {
      allVariantIds.add(ev.getId());
      recomputeLocks.put(ev.getId(), new ReentrantLock());
    }

    storedState = experimentStateStore.getState(experiment.getId());
    if (storedState != null) {
      for (ExperimentVariantState ev : storedState.getVariantStates()) {
        // Stores clones rather than the objects held in storedState's list.
        currentValues.put(ev.getId(), (ExperimentVariantState)ev.clone());
      }
      experimentStarted = storedState.getExperimentStarted();
      experimentStopped = storedState.getExperimentStopped();
      message = storedState.getMessage();
      if (experimentStarted != null && experiment.getRunningTime() > 0) {
        // Running time is in seconds: started at 1,000,000 ms with a running time of 60 gives a
        // limit of 1,060,000 ms.
        experimentTimeLimit = experimentStarted.getTime() + experiment.getRunningTime() * 1000L;
      }
      if (Status.RUNNING.equals(storedState.getStatus())) {
        // A stored RUNNING state is resumed through start, which keeps the restored start time; if
        // the limit has already passed, checkRunningTime throws and init fails.
        start();
      } else {
        status = storedState.getStatus();
      }
    } else {
      for (ExperimentVariant ev : experiment.getVariants()) {
        // No stored state: each variant starts from zeros plus its definition's additional
        // properties, and status stays IDLE.
        ExperimentVariantState v = new ExperimentVariantState(ev.getId(), 0L, 0.0);
        v.getAdditionalProperties().putAll(ev.getAdditionalProperties());
        currentValues.put(ev.getId(), v);
      }
    }

    // Only acts while the experiment is running.
    stopIfTimeExceeded();
  }

  public Experiment getExperiment() {
    return experiment;
  }

  protected void saveCurrentState(ExperimentState values) throws Exception {
    experimentStateStore.saveState(experiment.getId(), values);
    // Assigned only after saveState returns, so a failed save leaves storedState as it was.
    storedState = (ExperimentState)values.clone();
  }

  public final boolean isRunning() {
    return Status.RUNNING == status;
  }

  protected void checkNotRunning() throws Exception {
    if (Status.RUNNING == status) {
      throw new Exception("Experiment " + experiment.getId() + " is running.");
    }
  }

  protected void checkRunning() throws Exception {
    if (Status.RUNNING != status) {
      throw new Exception("Experiment " + experiment.getId() + " is NOT running.");
    }
  }

  protected boolean isRunningTimeExceeded() {
    if (experimentTimeLimit < 0L) {
      return false;
    }
    return System.currentTimeMillis() > experimentTimeLimit;
  }

  protected void stopIfTimeExceeded() throws Exception {
    if (isRunning() && isRunningTimeExceeded()) {
      stop();
      // Set after stop(), which writes its own "user action" message; reversing the order would
      // lose this one.
      message = "Running time exceeded, stopped.";
      LOG.info(message);
    }
  }

  /**
   * Unlike stopIfTimeExceeded, this throws instead of stopping, and it ignores status; an expired
   * run cannot be restarted until clear resets the limit to -1.
   */
  protected void checkRunningTime() throws Exception {
    if (isRunningTimeExceeded()) {
      throw new Exception("Running time exceeded.");
    }
  }

  public final void start() throws Exception {
    checkNotRunning();
    checkRunningTime();
    // The hook runs before any field changes, so if doStart throws, status and timestamps are
    // untouched.
    doStart();
    // A restart keeps the first start time, so the limit is still measured from it, not from now.
    if (experimentStarted == null) {
      experimentStarted = new Date();
    }
    if (experiment.getRunningTime() > 0) {
      experimentTimeLimit = experimentStarted.getTime() + experiment.getRunningTime() * 1000L;
    }
    experimentStopped = null;
    message = null;
    status = Status.RUNNING;
  }

  protected void doStart() throws Exception {

  }

  /**
   * There is no running check: stopping an idle runner still marks it STOPPED. If doStop throws,
   * the status is not changed.
   */
  public final void stop() throws Exception {
    doStop();
    experimentStopped = new Date();
    status = Status.STOPPED;
    message = "Experiment stopped by user action.";
  }

  @Override
  public void close() throws IOException {
    try {
      stop();
    } catch (Exception e) {
      // Closeable only allows IOException, so the stop failure is wrapped as its cause.
      throw new IOException("Error stopping", e);
    }
  }

  protected void doStop() throws Exception {
  }

  /**
   * The base class changes no fields here; timestamps, status and values stay as they are unless
   * doReset alters them.
   */
  public final void reset() throws Exception {
    checkNotRunning();
    doReset();
  }

  protected void doReset() throws Exception {

  }

  /**
   * Resets timing and status and deletes the persisted blob; currentValues and message are left as
   * they are.
   */
  public final void clear() throws Exception {
    checkNotRunning();
    doReset();
    doClear();
    experimentStarted = null;
    experimentStopped = null;
    experimentTimeLimit = -1L;
    status = Status.IDLE;
    storedState = null;
    experimentStateStore.deleteState(experiment.getId());
  }

  protected void doClear() throws Exception {

  }

  public final ExperimentVariantState getVariant() throws Exception {
    return getVariant(null);
  }

  /**
   * getVariant() passes a null id; how doGetVariant treats null is up to the subclass. A clone is
   * returned, not the runner's own object.
   */
  public final ExperimentVariantState getVariant(String id) throws Exception {
    checkRunning();
    ExperimentVariantState res = doGetVariant(id);
    if (res == null) {
      return null;
    }
    return (ExperimentVariantState)res.clone();
  }

  protected abstract ExperimentVariantState doGetVariant(String id) throws Exception;

  public final void update(String variant, Map<String, Object> value) throws Exception {
    checkRunning();
    doUpdate(variant, value);
    // The time check comes after the update, so the update that crosses the limit is still applied
    // before the run stops.
    stopIfTimeExceeded();
  }

  protected abstract void doUpdate(String variant, Map<String, Object> value) throws Exception;

  public final void recompute() throws Exception {
    recompute(allVariantIds);
  }

  /**
   * Unlike update, this needs no running status. A null list means all variants. Every id is
   * validated and checked before any lock is taken, so an unknown or busy id throws without
   * locking anything.
   */
  public final synchronized void recompute(List<String> variants) throws Exception {
    stopIfTimeExceeded();
    if (variants == null) {
      variants = allVariantIds;
    }
    List<String> running = new ArrayList<>();
    for (String v : variants) {
      ReentrantLock lock = recomputeLocks.get(v);
      if (lock == null) {
        throw new Exception("Unknown variant " + v);
      }

      if (lock.isLocked()) {
        running.add(v);
      }
    }
    if (!running.isEmpty()) {
      throw new Exception("Recompute is already running for some variants: " + running);
    }

    // A duplicated id is locked twice; the reentrant lock is released twice in the finally loop,
    // so the counts match.
    for (String v : variants) {
      recomputeLocks.get(v).lock();
    }
    try {
      doRecompute(variants);
      // The state is saved while the locks are still held, and the finally block releases them
      // even if the hook or the save throws.
      saveCurrentState(getCurrentState());
    } finally {
      for (String v : variants)
        recomputeLocks.get(v).unlock();
    }
  }

  protected void doRecompute(List<String> variants) throws Exception {

  }

  public ExperimentState getCurrentState() throws Exception {
    // Reading the state may stop an expired run as a side effect, so the snapshot can already show
    // STOPPED.
    stopIfTimeExceeded();
    // The list is new, but its elements are the same objects held in currentValues.
    return new ExperimentState(this.experimentStarted, this.experimentStopped, new Date(), new ArrayList<>(
        this.currentValues.values()), this.status, this.message);
  }

  public ExperimentState getSavedState() throws Exception {
    return this.storedState;
  }

  public Map<String,Object> getStatus() throws Exception {
    // LinkedHashMap keeps the keys in insertion order for the output.
    Map<String,Object> res = new LinkedHashMap<>();

    List<String> runningRecompute = new ArrayList<>();
    for (String v : allVariantIds) {
      if (this.recomputeLocks.get(v).isLocked()) {
        runningRecompute.add(v);
      }
    }

    res.put("id", getExperiment().getId());
    res.put("type", getExperiment().getType());
    res.put("runner_class", getClass().getSimpleName());
    res.put("running", isRunning());
    res.put("experiment", getExperiment());
    res.put("running_recompute", runningRecompute);
    // getCurrentState may stop an expired run, so building the status can change it.
    res.put("current_state", getCurrentState());
    res.put("saved_state", getSavedState());
    return res;
  }
}
