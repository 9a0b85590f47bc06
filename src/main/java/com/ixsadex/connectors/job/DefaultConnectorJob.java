/*
 * Runs one crawl of a datasource on behalf of the connector. init builds the status, pipeline
 * context, events and database handle from the datasource, so it must come before start. start
 * then loads the configured fetcher class and takes one of two paths. A classic fetcher is handed
 * to a wrapped classic job, and that job's outcome is copied back once start returns. Any other
 * fetcher is instantiated here and started with the stored checkpoint. The checkpoint map is
 * shared with whichever fetcher runs.
 */
package com.ixsadex.connectors.job;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.events.ConnectorEvents;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.metrics.ConnectorMetrics;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.ConnectorsCallback;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.pipeline.PipelineUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The job of a connector that names no job class of its own: it starts the pipeline, creates the
 * connector's fetcher (the config's fetcher class, through the injector so it gets its
 * dependencies), hands it the checkpoint the last crawl left and lets it send documents through
 * the pipeline, which is closed with the job. The fetcher ends the job status; stop and abort are
 * passed on to it.
 */
public class DefaultConnectorJob implements ConnectorJob {

  /**
   * Job id. init takes the datasource id only when setId has not already set one, so an id chosen
   * by the caller survives init.
   */
  private String id;
  private Connector connector;
  private DataSource dataSource;
  private PipelineProcessor pipeline;
  private Context pipelineContext;
  private JobStatus jobStatus;
  private ConnectorDb db;
  /**
   * Each job has its own registry, so buildPipelineStats reports only this job's counters. The
   * pipeline callback created in init counts into these same metrics.
   */
  private final ConnectorMetrics metrics = new ConnectorMetrics(new MetricRegistry());
  private final ConnectorEvents events = new ConnectorEvents();
  private volatile boolean restricted;
  /**
   * Volatile because start assigns it, while stop, abort and close may run on other threads. It
   * stays null on the classic path.
   */
  private volatile Fetcher fetcher;
  /**
   * Set only when the fetcher class is a classic one. stop and abort check it to route their calls
   * to the classic job.
   */
  private volatile com.ixsadex.connectors.ConnectorJob classicJob;
  /**
   * Insertion-ordered checkpoint, read and written through the synchronized checkpoint methods.
   * The classic path passes this same map instance to the classic job.
   */
  private final Map<String, Object> checkpoint = new LinkedHashMap<>();

  @Override
  public void init(Connector controller, DataSource ds, PipelineProcessor pipelineProcessor) throws Exception {
    this.connector = controller;
    this.dataSource = ds;
    this.pipeline = pipelineProcessor;
    if (id == null) {
      id = ds.getId();
    }
    // A new batch id on every init, so each run gets its own pipeline context.
    String batchId = UUID.randomUUID().toString();
    events.setDataSourceId(ds.getId());
    this.jobStatus = new JobStatus(id, ds.getId());
    // The callback reports into this job's metrics and events, which buildPipelineStats and
    // getEvents later expose.
    this.pipelineContext = PipelineUtils.createContext(batchId, ds, new ConnectorsCallback(ds.getId(), metrics, events));
    this.db = controller.getConnectorDb(ds.getId());
  }

  @Override
  public void start() throws ConnectorException {
    jobStatus.starting();
    try {
      pipeline.start(pipelineContext);
    } catch (Exception e) {
      throw new ConnectorException("Cannot start the pipeline of datasource " + dataSource.getId(), e);
    }
    // A missing config and a config without a fetcher class both end in the exception below.
    String fetcherClass = connector.getConfig() == null ? null : connector.getConfig().getFetcherClass();
    if (fetcherClass == null) {
      throw new ConnectorException("Connector has no fetcher class for datasource " + dataSource.getId());
    }
    try {
      // The connector's own loader is preferred so that classes from its plugin directory resolve.
      // The job's class loader is the fallback.
      ClassLoader cl = connector.getConnectorLoader() != null ? connector.getConnectorLoader() : getClass().getClassLoader();
      Class<?> loaded = Class.forName(fetcherClass, true, cl);
      // The classic interface is tested first. Such a class is not instantiated here, and start
      // returns as soon as runClassic does.
      if (com.ixsadex.connectors.Fetcher.class.isAssignableFrom(loaded)) {
        runClassic();
        return;
      }
      // asSubclass throws ClassCastException for a class that implements neither interface, and
      // that is reported as a failure to create the fetcher.
      Class<? extends Fetcher> cls = loaded.asSubclass(Fetcher.class);
      // The injector is used when present so the fetcher gets its dependencies. Otherwise the
      // class's no-argument constructor is invoked.
      fetcher = connector.getInjector() != null ? connector.getInjector().getInstance(cls) : cls.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new ConnectorException("Cannot create fetcher " + fetcherClass, e);
    }
    // init comes before start so the fetcher can already reach this job's pipeline and checkpoint
    // when it begins.
    fetcher.init(this);
    jobStatus.running();
    Checkpoint last = getCurrentCheckpoint();
    // An empty checkpoint is passed as null, so the fetcher gets null rather than an empty
    // Checkpoint. This happens, for example, on a first run or after setCheckpoint(null).
    fetcher.start(last.getParams().isEmpty() ? null : last);
  }

  /**
   * A fetcher of the classic connectors runs in their own job; its end, message and counters are
   * copied to this job's status when it returns.
   */
  private void runClassic() throws ConnectorException {
    classicJob = new com.ixsadex.connectors.ConnectorJob();
    // The classic job runs on a classic-model datasource built from this one, and on the same
    // pipeline.
    classicJob.init(connector, new com.ixsadex.common.models.DataSource(dataSource), pipeline, null);
    classicJob.setDb(db);
    classicJob.setCheckpoint(checkpoint);
    jobStatus.running();
    try {
      classicJob.start();
    } catch (com.ixsadex.connectors.ConnectorException e) {
      classicJob.getJobStatus().failed(e);
    } finally {
      // The classic fetcher's checkpoint goes on to the next crawl of the datasource.
      setCheckpoint(classicJob.getCheckpoint());
      com.ixsadex.common.models.JobStatus classic = classicJob.getJobStatus();
      // Counters are copied by their value at this moment. Later changes on the classic side do
      // not reach this status.
      classic.getCounters().forEach((name, value) -> jobStatus.setCounter(name, value.get()));
      if (classic.getException() != null) {
        jobStatus.setException(new ConnectorException(classic.getException()));
      }
      jobStatus.setMessage(classic.getMessage());
      // A terminal classic state maps by name onto this job's enum. A non-terminal one, such as a
      // state still running when start returned, ends this job as FINISHED.
      jobStatus.end(classic.getState().isTerminal() ? JobStatus.State.valueOf(classic.getState().name())
          : JobStatus.State.FINISHED);
    }
  }

  @Override
  public void stop() throws ConnectorException {
    // Each branch acts only while the status is running. At most one of classicJob and fetcher is
    // set by start, so only one branch applies.
    if (classicJob != null && jobStatus.isRunning()) {
      jobStatus.stopping();
      stopClassic(false);
    }
    if (fetcher != null && jobStatus.isRunning()) {
      jobStatus.stopping();
      fetcher.stop();
    }
  }

  @Override
  public void abort() throws ConnectorException {
    // Unlike stop, abort does not check the running state, so it is passed on in any state once a
    // fetcher or classic job exists.
    if (classicJob != null) {
      jobStatus.setState(JobStatus.State.ABORTING);
      stopClassic(true);
    }
    if (fetcher != null) {
      jobStatus.setState(JobStatus.State.ABORTING);
      fetcher.abort();
    }
  }

  /**
   * Classic exceptions are rethrown as this package's ConnectorException, keeping the message and
   * the cause.
   */
  private void stopClassic(boolean abort) throws ConnectorException {
    try {
      if (abort) {
        classicJob.abort();
      } else {
        classicJob.stop();
      }
    } catch (com.ixsadex.connectors.ConnectorException e) {
      throw new ConnectorException(e.getMessage(), e);
    }
  }

  @Override
  public void close() throws ConnectorException {
    // A fetcher that is still running is asked to stop before the pipeline it sends documents into
    // is closed.
    if (fetcher != null && fetcher.isRunning()) {
      fetcher.stop();
    }
    // Cleared so that later stop and abort calls skip the direct-fetcher branch.
    fetcher = null;
    try {
      pipeline.close();
    } catch (Exception e) {
      throw new ConnectorException("Cannot close the pipeline of datasource " + dataSource.getId(), e);
    }
  }

  @Override
  public void process(PipelineDocument pdoc) throws Exception {
    // Fetchers send documents through here. Running under the context from init makes each
    // document count in this job's metrics.
    pipeline.process(pdoc, pipelineContext);
  }

  @Override
  public synchronized void setCheckpoint(Map<String, Object> newCheckpoint) {
    // Replaces rather than merges. A null argument leaves the map empty, which start then passes
    // on to the fetcher as null.
    checkpoint.clear();
    if (newCheckpoint != null) {
      checkpoint.putAll(newCheckpoint);
    }
  }

  /** Sets key/value pairs of the checkpoint: updateCheckpoint("k1", v1, "k2", v2). */
  @Override
  public synchronized void updateCheckpoint(Object... updates) {
    // Reads the arguments as key, value pairs in order and ignores a trailing key with no value.
    // For example, ("a", 1, "b") sets only a. String.valueOf turns a null key into the string
    // "null".
    for (int i = 0; i + 1 < updates.length; i += 2) {
      checkpoint.put(String.valueOf(updates[i]), updates[i + 1]);
    }
  }

  @Override
  public synchronized Checkpoint getCurrentCheckpoint() {
    // Keyed by the datasource id, or by the job id before init has run. No copy of the map is made
    // here.
    return new Checkpoint(dataSource == null ? id : dataSource.getId(), checkpoint);
  }

  /** The pipeline counters of the job by name. */
  @Override
  public Map<String, Object> buildPipelineStats() {
    // Counts are read at call time, so each call returns a fresh snapshot map.
    Map<String, Object> stats = new LinkedHashMap<>();
    for (Map.Entry<String, Counter> e : metrics.getCounters().entrySet()) {
      stats.put(e.getKey(), e.getValue().getCount());
    }
    return stats;
  }

  @Override
  public Map<String, Object> getPipelineStats() {
    return buildPipelineStats();
  }

  @Override
  public Map<String, Object> getAllStatus() {
    // The status fields go in first, then a "pipeline" entry holding the counters. A status key
    // named "pipeline" would be replaced by it.
    Map<String, Object> all = new LinkedHashMap<>(jobStatus.toMap());
    all.put("pipeline", buildPipelineStats());
    return all;
  }

  @Override
  public void setId(String id) {
    this.id = id;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public Connector getConnector() {
    return connector;
  }

  @Override
  public boolean getRestricted() {
    return restricted;
  }

  @Override
  public void setRestricted(boolean restricted) {
    this.restricted = restricted;
  }

  @Override
  public JobStatus getJobStatus() {
    return jobStatus;
  }

  @Override
  public ConnectorDb getDb() {
    return db;
  }

  @Override
  public PipelineProcessor getPipeline() {
    return pipeline;
  }

  @Override
  public ConnectorMetrics getMetrics() {
    return metrics;
  }

  @Override
  public ConnectorEvents getEvents() {
    return events;
  }

  @Override
  public Context getPipelineContext() {
    return pipelineContext;
  }

  @Override
  public DataSource getDataSource() {
    return dataSource;
  }
}
