/*
 * Holds the mutable status of one job run: state, start and end times, message, source, exception,
 * named counters and finish listeners. Callers move it along through starting() or running(),
 * which reset the record and stamp the start time. They finish it with end() or failed(), which
 * set finished, compute the duration, log a summary and notify listeners while holding the
 * instance lock. Counters are AtomicLong values in a concurrent map, created on first write and
 * updated without the instance lock. toMap and fromMap convert to and from a plain map keyed by
 * the constants below.
 */
package com.ixsadex.connectors.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.ixsadex.connectors.utils.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobStatus implements Serializable {
  private static final long serialVersionUID = 6607330651314242012L;
  private static Logger log = LoggerFactory.getLogger(JobStatus.class);

  /**
   * Run by end() on the thread calling it, while that thread holds this status's lock.
   */
  public static interface FinishListener {

    public void finished();
  }

  /**
   * isRunning counts STARTING, RUNNING, FINISHING, ABORTING and STOPPING as running; pause and
   * terminal states are not.
   */
  public static enum State {
    IDLE,STARTING,RUNNING,FINISHING,FINISHED,STOPPING,STOPPED,ABORTING,ABORTED,EXCEPTION,UNKNOWN,PAUSING,PAUSED,RESUMING
  }

  private String id = null;
  private String dsId = null;
  private State state = State.IDLE;
  private String message;
  /**
   * Times use -1 for not set, and toMap writes null for any time that is not positive.
   */
  private long startTimeMs = -1;
  private long endTimeMs = -1;
  private long tookMs = -1;
  private boolean finished = false;
  private String source = null;
  /**
   * getCounters returns this live map, so changes made through it and through the counter methods
   * are visible to both.
   */
  private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();
  private Throwable exception = null;
  /**
   * Skipped by Java serialization and recreated in readObject; as a HashSet it keeps one copy of
   * equal listeners.
   */
  private transient Set<FinishListener> finishListeners = new HashSet<>();

  public static final String CRAWL_STARTED = "crawl_started";
  public static final String CRAWL_STOPPED = "crawl_stopped";
  public static final String CRAWL_STATE = "crawl_state";
  public static final String CRAWL_JOB_ID = "job_id";
  public static final String BATCH_JOB = "batch_job";
  public static final String DATASOURCE_ID = "id";
  public static final String MESSAGE = "message";
  public static final String EXCEPTION = "exception";
  public static final String COUNTERS = "counters";
  public static final String SOURCE = "source";
  public static final String SYSTEM_HISTORY = "system_history";

  private JobStatus() {

  }

  public JobStatus(String id, String dsId) {
    this();
    this.id = id;
    this.dsId = dsId;
  }

  /**
   * Its property names (dataSourceId, startTime, endTime) differ from the toMap keys. Counter
   * entries are copied into the final map, but the AtomicLong objects stay shared with the
   * caller's map. tookMs stays -1.
   */
  @JsonCreator
  public JobStatus(@JsonProperty("id") String id,
                   @JsonProperty("dataSourceId") String dsId,
                   @JsonProperty("state") State state,
                   @JsonProperty("message") String message,
                   @JsonProperty("startTime") long startTimeMs,
                   @JsonProperty("endTime") long endTimeMs,
                   @JsonProperty("finished") boolean finished,
                   @JsonProperty("counters") Map<String, AtomicLong> counters,
                   @JsonProperty("exception") Throwable exception,
                   @JsonProperty("source") String source) {
    this(id, dsId);
    this.state = state;
    this.message = message;
    this.startTimeMs = startTimeMs;
    this.endTimeMs = endTimeMs;
    this.finished = finished;
    if (counters != null) {
      this.counters.clear();
      this.counters.putAll(counters);
    }
    this.exception = exception;
    this.source = source;
  }

  /**
   * Zeroes counters rather than removing them, so counter names survive a restart; listeners are
   * kept too.
   */
  public synchronized void reset() {
    startTimeMs = -1;
    endTimeMs = -1;
    tookMs = -1;
    exception = null;
    finished = false;
    source = null;
    setMessage(null);
    for (AtomicLong c : counters.values()) {
      c.set(0);
    }
    setState(State.IDLE);
  }

  public synchronized void addFinishListener(FinishListener fl) {
    finishListeners.add(fl);
  }

  /**
   * A missing counter reads as 0 and is not created.
   */
  public long getCounter(String c) {
    AtomicLong cnt = counters.get(c);
    if (cnt == null) {
      return 0;
    }
    return cnt.get();
  }

  public Map<String, AtomicLong> getCounters() {
    return counters;
  }

  /**
   * The first lookup takes no lock; on a miss it locks the map and looks again, so two threads
   * racing on a new name share one AtomicLong and no write lands in a discarded one.
   */
  public void setCounter(String c, long val) {
    AtomicLong cnt = counters.get(c);
    if (cnt == null) {
      synchronized (counters) {
        cnt = counters.get(c);
        if (cnt == null) {
          cnt = new AtomicLong();
          counters.put(c, cnt);
        }
      }
    }
    cnt.set(val);
  }

  public long incrementCounter(String c) {
    return incrementCounter(c, 1);
  }

  /**
   * Returns the value after adding: a counter at 5 with val 3 returns 8, and a negative val
   * subtracts.
   */
  public long incrementCounter(String c, long val) {
    AtomicLong cnt = counters.get(c);
    if (cnt == null) {
      synchronized (counters) {
        cnt = counters.get(c);
        if (cnt == null) {
          cnt = new AtomicLong();
          counters.put(c, cnt);
        }
      }
    }
    return cnt.addAndGet(val);
  }

  /**
   * Not synchronized, so it can interleave with the synchronized lifecycle methods.
   */
  public void setState(State state) {
    this.state = state;
  }

  public synchronized void starting() {
    reset();
    startTimeMs = System.currentTimeMillis();
    setState(State.STARTING);
  }

  public void stopping() {
    if (this.state == State.STOPPING)
      log.debug("status already set to STOPPING");
    setState(State.STOPPING);
  }

  /**
   * Any state but STARTING goes through starting() first; calling this while already RUNNING
   * therefore zeroes every counter and stamps a new start time before setting RUNNING again.
   */
  public void running() {
    if (this.state == State.RUNNING) log.debug("status already set to RUNNING");
    if (this.state != State.STARTING) starting();
    setState(State.RUNNING);
  }

  public boolean isRunning() {
    return state == State.RUNNING || state == State.STARTING || state == State.FINISHING || state == State.ABORTING || state == State.STOPPING;
  }

  public boolean isOneOf(State... states) {
    for (State s : states) {
      if (state == s) return true;
    }
    return false;
  }

  /**
   * A second call is logged as an error but still runs, recomputing the end time and firing
   * listeners again.
   */
  public synchronized void end(State status) {
    if (finished) log.error("Called end(" + status + ") but already called end(" + state + ")");
    if (status == State.EXCEPTION) {
      log.warn("Job ended with exception", exception);
    }
    finished = true;
    // Any status but FINISHED replaces the state; FINISHED keeps an earlier ABORTED, EXCEPTION or
    // STOPPED, so an aborted job ended with FINISHED stays ABORTED while marked finished.
    State oldState = state;
    // set state to finished only if not already aborted (eg: by timeout)
    if (status != State.FINISHED || (oldState != State.ABORTED && oldState != State.EXCEPTION && oldState != State.STOPPED)) {
      state = status;
    }
    endTimeMs = System.currentTimeMillis();
    // A job ended without starting gets a duration of 0.
    if (startTimeMs == -1) {
      startTimeMs = endTimeMs;
    }

    SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    isoDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    // A duration of 3723045 ms splits into 1 h, 2 min, 3 s and 45 ms and prints as 01:02:03.045;
    // hours past 99 print more digits.
    tookMs = endTimeMs -startTimeMs;
    long tookHours = tookMs/3600000L;
    long tookMinutes = (tookMs%3600000L)/60000L;
    long tookSeconds = (tookMs%60000L)/1000L;
    long tookMilliseconds = tookMs%1000L;
    String took = (tookHours<10L?"0":"")+tookHours+":"+(tookMinutes<10L?"0":"")+tookMinutes+":"+(tookSeconds<10L?"0":"")+tookSeconds+"."+(tookMilliseconds<100L?"0":"")+(tookMilliseconds<10L?"0":"")+tookMilliseconds;
    log.info("end job id: "+this.id+" took "+took+" counters: "+countersString() +
      " state: " + status.toString() +
      ((message != null) ? " message: " + message : "") +
      ((exception != null) ? " exception: " + exception.toString() : ""));
    // The message is taken from the exception only after the summary is logged, and only when none
    // was set.
    if (message == null && exception != null) {
      message = exception.toString();
    }
    // Listeners run inside this synchronized method, and one that throws stops the rest and
    // propagates out of end().
    fireFinishListeners();
  }

  private String countersString() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, AtomicLong> e : counters.entrySet()) {
      if (sb.length() > 0) sb.append(", ");
      sb.append(e.getKey() + "=" + e.getValue());
    }
    return sb.toString();
  }

  /**
   * The exception is stored first so the warning in end() prints it.
   */
  public synchronized void failed(Throwable throwable) {
    exception = throwable;
    end(State.EXCEPTION);
  }

  public synchronized void setException(Throwable throwable) {
    exception = throwable;
  }

  public String toString() {
    return "id=" + id + ",dsId=" + dsId + ",state=" + state + ",startTime=" + startTimeMs + ",endTime=" + endTimeMs + ",message=" + message + ",counters=" + counters;
  }

  public boolean getFinished() {
    return finished;
  }

  public State getState() {
    return state;
  }

  public Throwable getException() {
    return exception;
  }

  public long getStartTime() {
    return startTimeMs;
  }

  public long getEndTime() {
    return endTimeMs;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getId() {
    return id;
  }
  
  public void setSource(String source) {
	this.source = source;
  }
  
  public String getSource() {
	return source;
  }

  public String getDataSourceId() {
    return dsId;
  }

  /**
   * Counters are copied as plain long values, so later increments do not alter the returned map. A
   * null job id or data source id is left out, while message, start and stop are always present,
   * possibly as null.
   */
  public synchronized HashMap<String, Object> toMap() {
    HashMap<String, Object> map = new HashMap<String, Object>();

    if (getId() != null) map.put(CRAWL_JOB_ID, getId());
    if (getDataSourceId() != null) map.put(DATASOURCE_ID, getDataSourceId());
    map.put(MESSAGE, message);

    Map<String, Object> m = new HashMap<String, Object>();
    map.put(COUNTERS, m);

    for (Map.Entry<String, AtomicLong> e : counters.entrySet()) {
      m.put(e.getKey().toString(), e.getValue().get());
    }
    map.put(CRAWL_STATE, getState().toString());
    if (startTimeMs > 0) {
      map.put(CRAWL_STARTED, StringUtils.formatDate(new Date(startTimeMs)));
    } else {
      map.put(CRAWL_STARTED, null);
    }
    if (endTimeMs > 0) {
      map.put(CRAWL_STOPPED, StringUtils.formatDate(new Date(endTimeMs)));
    } else {
      map.put(CRAWL_STOPPED, null);
    }

    // Flattens the cause chain outermost first, each level holding its message, prefixed with
    // "Caused by: " after the first, and its stack frames as strings.
    if (exception != null) {
      Throwable t = exception;
      List<Map<String, Object>> stack = new LinkedList<Map<String, Object>>();
      while (t != null) {
        Map<String, Object> tm = new HashMap<String, Object>();
        if (stack.size() > 0) {
          tm.put(MESSAGE, "Caused by: " + t.getMessage());
        } else {
          tm.put(MESSAGE, t.getMessage());
        }
        List<String> stm = new LinkedList<String>();
        for (StackTraceElement ste : t.getStackTrace()) {
          stm.add(ste.toString());
        }
        tm.put("stack", stm);
        stack.add(tm);

        t = t.getCause();
      }
      map.put(EXCEPTION, stack);
    }
    if (!Strings.isNullOrEmpty(source)) {
    	map.put(SOURCE, source);
    }
    return map;
  }

  /**
   * Exception, finished and duration are not restored. A missing job id or data source id becomes
   * "?", and the data source id may be of any type since it goes through String.valueOf.
   */
  public static JobStatus fromMap(Map<String, Object> map) {
    JobStatus res = new JobStatus();

    String id = (String) map.get(CRAWL_JOB_ID);
    if (id == null) id = "?";
    res.id = id;

    Object o = map.get(DATASOURCE_ID);
    if (o == null) o = "?";
    res.dsId = String.valueOf(o);

    res.message = (String) map.get(MESSAGE);

    Map<String, Object> m = (Map<String, Object>) map.get(COUNTERS);

    if (m != null) {
      // Each value goes through String.valueOf and Long.parseLong, so numbers and numeric strings
      // work and anything else throws NumberFormatException.
      for (Map.Entry<String, Object> e : m.entrySet()) {
        res.counters.put(e.getKey(), new AtomicLong(Long.parseLong(String.valueOf(e.getValue()))));
      }
    }

    String state = (String) map.get(CRAWL_STATE);
    if (state != null) {
      // An unknown state name is ignored and the state stays IDLE.
      try {
        State s = State.valueOf(state);
        res.state = s;
      } catch (Exception e) {
      }
    }
    String time = (String) map.get(CRAWL_STARTED);
    if (time != null) {
      // A date StringUtils.parseDate cannot read leaves the time at -1.
      try {
        Date d = StringUtils.parseDate(time);
        res.startTimeMs = d.getTime();
      } catch (Exception e) {
        res.startTimeMs = -1;
      }
    }
    time = (String) map.get(CRAWL_STOPPED);
    if (time != null) {
      try {
        Date d = StringUtils.parseDate(time);
        res.endTimeMs = d.getTime();
      } catch (Exception e) {
        res.endTimeMs = -1;
      }
    }
    String source = (String) map.get(SOURCE);
    if (!Strings.isNullOrEmpty(source)) {
      res.source = source;
    }

    return res;
  }

  /**
   * Deserialization skips this class's field initializers, so without this the listener set would
   * be null and end() would fail.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    finishListeners = new HashSet<>();
  }

  private void fireFinishListeners() {
    for (FinishListener fl : finishListeners) {
      fl.finished();
    }
  }

  /**
   * Expects stats.stages as a list of maps with a stage name and a counters map, and stats.other
   * as groups of counter maps. Stage parse with docs=12 becomes stage.parse.docs=12, and group
   * index with failed=2 becomes other.index.failed=2. Unnamed stages are skipped. A missing stats
   * or stages level logs a warning and returns early, so other is then not read.
   */
  public JobStatus addPipelineStats(final Map<String, Object> pipelineStats) {
    if (pipelineStats == null) {
      log.warn("Empty pipeline stats");
      return this;
    }
    final Map<String, Object> stats = (Map<String, Object>) pipelineStats.get("stats");
    if (stats == null) {
      log.warn("Empty pipeline stats");
      return this;
    }

    List<Map<String, Object>> stages = (List<Map<String, Object>>) stats.get("stages");
    if (stages == null) {
      log.warn("Empty pipeline stage counters");
      return this;
    }

    for (Map<String, Object> currentStage : stages) {
      final String stageName = (String) currentStage.get("stage");
      if (Strings.isNullOrEmpty(stageName)) continue;

      final String counterStageName = "stage." + stageName + ".";
      final Map<String, Object> stageCounters = (Map<String, Object>) currentStage.get("counters");
      for (Map.Entry<String, Object> currentCounter : stageCounters.entrySet()) {
        final String counterName = counterStageName + currentCounter.getKey();
        setCounter(counterName, currentCounter.getValue());
      }
    }

    Map<String, Map<String, Object>> otherCounters = (Map<String, Map<String, Object>>) stats.get("other");
    if (otherCounters == null) {
      log.warn("Empty pipeline other counters");
      return this;
    }

    for (Map.Entry<String, Map<String, Object>> currentOtherCounter : otherCounters.entrySet()) {
      final Map<String, Object> counter = currentOtherCounter.getValue();
      for (Map.Entry<String, Object> subCounter : counter.entrySet()) {
        final String counterName = "other." + currentOtherCounter.getKey() + "." + subCounter.getKey();
        setCounter(counterName, subCounter.getValue());
      }
    }

    return this;
  }

  /**
   * Only Long and Integer values are widened and stored; others, such as Double or String, are
   * logged and skipped.
   */
  private void setCounter(final String counterName, final Object counterValue) {
    if (counterValue instanceof Long) {
      setCounter(counterName, ((Long) counterValue).longValue());
    } else if (counterValue instanceof Integer) {
      setCounter(counterName, ((Integer) counterValue).longValue());
    } else {
      log.warn("Invalid counter value: {}", counterValue);
    }
  }
}
