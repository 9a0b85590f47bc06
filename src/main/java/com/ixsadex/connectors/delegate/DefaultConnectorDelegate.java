/*
 * Runs and tracks a connector's crawl jobs, one per datasource, in three concurrent maps keyed by
 * datasource id: the job, its thread and its crawl DB. startJob checks that the previous job is
 * not running, removes it (recording its status in the history), has the connector build a new
 * job, carries the old checkpoint over, then records the job, its DB and its thread and starts the
 * thread. reset clears all three entries, drops the DB's items table and deletes the history;
 * close aborts running jobs. createConnector sets config and loader before calling the connector's
 * init, because init reads both.
 */
package com.ixsadex.connectors.delegate;

import com.google.inject.Injector;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorListener;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.datasource.DataSourceManager;
import com.ixsadex.connectors.datasource.DataSourceTypeValidator;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.exception.InvalidDataSourceException;
import com.ixsadex.connectors.exception.JobStateException;
import com.ixsadex.connectors.history.DataSourceHistory;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.job.DefaultConnectorJob;
import com.ixsadex.connectors.job.RunnableJob;
import com.ixsadex.connectors.loader.ConnectorLoader;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.DataSourceConstants;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.ApolloPipelineWrapper;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The standard connector behaviour. Datasources live in the {@link DataSourceManager}; a crawl
 * job is made by the connector's {@link Connector#createConnectorJob} (by default an instance of
 * the configured job class) and run on its own {@link RunnableJob} thread; finished jobs are kept
 * until removed, when their status goes to the {@link DataSourceHistory}. A datasource's crawl DB
 * is an instance of the class named by the "type" of the connector's dbConfig.
 */
public class DefaultConnectorDelegate implements ConnectorDelegate {

  private static final Logger LOG = LoggerFactory.getLogger(DefaultConnectorDelegate.class);
  /**
   * One minute, the limit waitJobStarted(id) uses when no limit is given.
   */
  private static final long DEFAULT_START_WAIT_MS = 60000L;

  private final Connector connector;
  private final Injector injector;
  private final DataSourceManager dataSourceManager;
  private final DataSourceHistory history;
  private final DataSourceTypeValidator validator = new DataSourceTypeValidator();
  /**
   * Keyed by datasource id, and each job's id is set to that same id, so the "id" the job methods
   * take is the datasource id.
   */
  private final Map<String, ConnectorJob> jobs = new ConcurrentHashMap<>();
  /**
   * The thread running each job; abortJob interrupts it.
   */
  private final Map<String, RunnableJob> threads = new ConcurrentHashMap<>();
  /**
   * Crawl DBs, filled by startJob from the job's own DB or lazily by getConnectorDb; reset removes
   * an entry and drops its items table.
   */
  private final Map<String, ConnectorDb> dbs = new ConcurrentHashMap<>();
  /**
   * Kept so that close can unregister each listener from the datasource manager.
   */
  private final List<ConnectorListener> listeners = Collections.synchronizedList(new ArrayList<>());
  /**
   * Volatile because these three are set after construction, by createConnector or the setters,
   * and read from job and request threads.
   */
  private volatile ConnectorConfig config;
  private volatile ConnectorLoader loader;
  private volatile PipelineProcessor pipeline;

  public DefaultConnectorDelegate(Connector connector, Injector injector, DataSourceManager dataSourceManager,
                                  DataSourceHistory history) {
    this.connector = connector;
    this.injector = injector;
    this.dataSourceManager = dataSourceManager;
    this.history = history;
  }

  /**
   * Creates the connector class of the config with the plugin's loader, wires it to a new
   * delegate and initialises it.
   */
  public static Connector createConnector(Injector injector, ConnectorConfig config, ConnectorLoader loader,
                                          DataSourceManager dataSourceManager, DataSourceHistory history) throws Exception {
    // With no class configured, the base Connector class is instantiated.
    String connectorClass = config.getConnectorClass() != null ? config.getConnectorClass() : Connector.class.getName();
    // The plugin loader is made the context loader so that classes looked up while the connector
    // is built and initialised resolve from the plugin; the finally block restores it even when
    // init throws.
    ClassLoader previous = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(loader);
      Connector connector = (Connector) Class.forName(connectorClass, true, loader).getDeclaredConstructor().newInstance();
      DefaultConnectorDelegate delegate = new DefaultConnectorDelegate(connector, injector, dataSourceManager, history);
      delegate.config = config;
      delegate.loader = loader;
      // The connector's own pipeline (its listeners' and resets' deletes) is started for the
      // collection of each document's context and closed once the document is sent.
      delegate.pipeline = new ApolloPipelineWrapper(injector.getInstance(ClientComponent.class),
          injector.getInstance(ConfigurationComponent.class)) {
        // Synchronized because each call opens and then closes the pipeline; two documents
        // processed at once would close each other's pipeline.
        @Override
        public synchronized void process(PipelineDocument document, Context context) throws Exception {
          start(context);
          try {
            super.process(document, context);
          } finally {
            close();
          }
        }
      };
      // The delegate and injected members must be in place before init, which may use both.
      connector.setDelegate(delegate);
      injector.injectMembers(connector);
      connector.init();
      return connector;
    } finally {
      Thread.currentThread().setContextClassLoader(previous);
    }
  }

  /** Adds the listeners the config names and registers the datasource types of its "types" (name to class). */
  @Override
  public void init() {
    // Without a config there are no types or listeners to load.
    if (config == null) {
      return;
    }
    // A type whose class cannot be created is logged and skipped; the remaining types are still
    // registered.
    for (Map.Entry<String, String> type : config.getTypes().entrySet()) {
      try {
        ClassLoader cl = loader != null ? loader : getClass().getClassLoader();
        registerDataSourceType(type.getKey(),
            (DataSourceType) injector.getInstance(Class.forName(type.getValue(), true, cl)));
      } catch (ReflectiveOperationException | ClassCastException e) {
        LOG.error("Cannot create datasource type {} of connector {}", type.getValue(), config.getName(), e);
      }
    }
    // Types are registered even when no listeners are configured.
    if (config.getListeners() == null) {
      return;
    }
    for (String listenerClass : config.getListeners()) {
      try {
        ClassLoader cl = loader != null ? loader : getClass().getClassLoader();
        ConnectorListener listener = (ConnectorListener) Class.forName(listenerClass, true, cl)
            .getDeclaredConstructor().newInstance();
        injector.injectMembers(listener);
        addListener(listener);
      } catch (ReflectiveOperationException | ClassCastException e) {
        LOG.error("Cannot create listener {} of connector {}", listenerClass, config.getName(), e);
      }
    }
  }

  @Override
  public ConnectorConfig getConfig() {
    return config;
  }

  @Override
  public void setConfig(ConnectorConfig config) {
    this.config = config;
  }

  @Override
  public ConnectorLoader getConnectorLoader() {
    return loader;
  }

  @Override
  public void setConnectorLoader(ConnectorLoader loader) {
    this.loader = loader;
  }

  @Override
  public Injector getInjector() {
    return injector;
  }

  @Override
  public PipelineProcessor getPipeline() {
    return pipeline;
  }

  @Override
  public void setPipeline(PipelineProcessor pipeline) {
    this.pipeline = pipeline;
  }

  @Override
  public void registerDataSourceType(String type, DataSourceType dsType) {
    // Members are injected before registration, so the validator only ever receives a fully wired
    // type.
    injector.injectMembers(dsType);
    validator.registerDataSourceType(type, dsType);
  }

  @Override
  public Map<String, DataSourceType> getDataSourceTypes() {
    // Read-only view; types are added only through registerDataSourceType.
    return Collections.unmodifiableMap(validator.getDataSourceTypes());
  }

  @Override
  public DataSource validate(DataSource dataSource, boolean verifyAccess) throws DatasourceValidationException {
    return validator.validate(dataSource, verifyAccess);
  }

  @Override
  public DataSource getDataSource(String dsId) throws Exception {
    DataSource ds = dataSourceManager.getDataSource(dsId);
    // A datasource that belongs to another connector is reported as null, just like a missing one,
    // and so is every datasource while config is null.
    return ds != null && config != null && config.getName().equals(ds.getConnector()) ? ds : null;
  }

  @Override
  public List<DataSource> getDataSources(String collection) throws Exception {
    List<DataSource> res = new ArrayList<>();
    for (DataSource ds : dataSourceManager.getDataSources()) {
      // A null collection matches every collection; datasources of other connectors are always
      // left out.
      if (config != null && config.getName().equals(ds.getConnector())
          && (collection == null || collection.equals(ds.getCollection()))) {
        res.add(ds);
      }
    }
    return res;
  }

  @Override
  public void updateDataSource(DataSource ds) throws Exception {
    dataSourceManager.updateDataSource(ds);
  }

  @Override
  public void addListener(ConnectorListener listener) {
    // The listener is given the facade connector and is registered both here and on the manager,
    // which delivers the datasource events.
    listener.setConnector(connector);
    listeners.add(listener);
    dataSourceManager.addListener(listener);
  }

  /** No trimming by default; connectors that index ACLs override this on the connector. */
  @Override
  public SecurityFilter buildSecurityFilter(DataSource ds, Subject subject) throws Exception {
    return null;
  }

  /**
   * An instance of the configured job class (a {@link DefaultConnectorJob} running the
   * connector's fetcher when none is configured), initialised for the datasource.
   */
  @Override
  public ConnectorJob createConnectorJob(DataSource ds, PipelineProcessor pipeline) throws Exception {
    ConnectorJob job;
    if (config == null || config.getJobClass() == null) {
      job = new DefaultConnectorJob();
    } else {
      ClassLoader cl = loader != null ? loader : getClass().getClassLoader();
      job = (ConnectorJob) Class.forName(config.getJobClass(), true, cl).getDeclaredConstructor().newInstance();
    }
    injector.injectMembers(job);
    // The job's id is set to the datasource id, which keeps it in line with the keys of the maps.
    job.setId(ds.getId());
    job.init(connector, ds, pipeline);
    return job;
  }

  @Override
  public synchronized String startJob(String dsId, PipelineProcessor pipeline) throws Exception {
    DataSource ds = getDataSource(dsId);
    if (ds == null) {
      throw new InvalidDataSourceException("Datasource '" + dsId + "' not found for connector " + config.getName());
    }
    // The previous job is read before removeJob drops it from the map, because its checkpoint is
    // needed afterwards.
    ConnectorJob previous = jobs.get(dsId);
    // A running job raises JobStateException before anything has changed.
    assureJobNotRunning(previous);
    // A finished previous job has its status added to the history and is closed here.
    removeJob(dsId);
    // Without a pipeline of the caller's, the job gets its own: a pipeline sends to the collection it was started for.
    ConnectorJob job = connector.createConnectorJob(ds, pipeline != null ? pipeline : injector.getInstance(PipelineProcessor.class));
    // The checkpoint the last crawl left goes on to the next one; a reset forgets the job and so the checkpoint.
    if (previous != null && previous.getCurrentCheckpoint() != null) {
      job.setCheckpoint(previous.getCurrentCheckpoint().getParams());
    }
    // The connector's own createConnectorJob may leave the id unset.
    if (job.getId() == null) {
      job.setId(dsId);
    }
    // Recording the job's DB means getConnectorDb returns this instance instead of creating
    // another one.
    if (job.getDb() != null) {
      dbs.put(dsId, job.getDb());
    }
    jobs.put(dsId, job);
    RunnableJob thread = new RunnableJob(job);
    threads.put(dsId, thread);
    thread.start();
    return job.getId();
  }

  @Override
  public void stopJob(String id) throws Exception {
    ConnectorJob job = jobs.get(id);
    // Unknown or finished jobs are ignored.
    if (job != null && job.getJobStatus().isRunning()) {
      job.stop();
    }
  }

  @Override
  public void abortJob(String id) throws Exception {
    // Interrupting the thread is preferred; job.abort is called only when no thread is recorded
    // for the id.
    RunnableJob thread = threads.get(id);
    if (thread != null) {
      thread.interrupt();
    } else {
      ConnectorJob job = jobs.get(id);
      if (job != null) {
        job.abort();
      }
    }
  }

  @Override
  public JobStatus getJobStatus(String id) throws Exception {
    ConnectorJob job = jobs.get(id);
    return job == null ? null : job.getJobStatus();
  }

  /** Forgets a finished job, recording its status in the history; a running job is refused. */
  @Override
  public boolean removeJob(String id) throws ConnectorException {
    ConnectorJob job = jobs.get(id);
    // An unknown id returns false, not an exception.
    if (job == null) {
      return false;
    }
    assureJobNotRunning(job);
    // The job is dropped from the maps before it is closed, so even when close fails (the failure
    // is only logged) the job stays forgotten.
    jobs.remove(id);
    threads.remove(id);
    if (history != null) {
      history.add(id, job.getJobStatus());
    }
    try {
      job.close();
    } catch (ConnectorException e) {
      LOG.warn("Closing job {} failed", id, e);
    }
    return true;
  }

  @Override
  public List<JobStatus> listJobs() throws Exception {
    List<JobStatus> res = new ArrayList<>();
    for (ConnectorJob job : jobs.values()) {
      res.add(job.getJobStatus());
    }
    return res;
  }

  @Override
  public ConnectorJob getConnectorJob(String id) {
    return jobs.get(id);
  }

  @Override
  public ConnectorJob getJob(String dsId) {
    return jobs.get(dsId);
  }

  @Override
  public boolean jobExists(String id) {
    return jobs.containsKey(id);
  }

  @Override
  public boolean jobIsActive(String id) {
    ConnectorJob job = jobs.get(id);
    return job != null && job.getJobStatus().isRunning();
  }

  @Override
  public boolean jobHasStarted(String id) throws Exception {
    ConnectorJob job = jobs.get(id);
    // Every state other than IDLE or STARTING counts as started, finished states included; an
    // unknown id counts as not started.
    return job != null && !job.getJobStatus().isOneOf(JobStatus.State.IDLE, JobStatus.State.STARTING);
  }

  @Override
  public void waitJobStarted(String id) throws Exception {
    waitJobStarted(id, DEFAULT_START_WAIT_MS);
  }

  @Override
  public void waitJobStarted(String id, long startTimeLimit) throws Exception {
    // Polls every 100 ms. With the 60000 ms default that is about 600 checks before the
    // ConnectorException; an id with no job always waits out the full limit.
    long deadline = System.currentTimeMillis() + startTimeLimit;
    while (!jobHasStarted(id)) {
      if (System.currentTimeMillis() > deadline) {
        throw new ConnectorException("Job " + id + " did not start within " + startTimeLimit + " ms");
      }
      Thread.sleep(100);
    }
  }

  @Override
  public void assureJobNotRunning(ConnectorJob job) throws JobStateException {
    // A null job passes, so callers can pass a plain map lookup.
    if (job != null && job.getJobStatus().isRunning()) {
      throw new JobStateException("Job is running", job.getId());
    }
  }

  /**
   * The datasource's crawl DB, made on first use from the dbConfig "type" class (given the
   * datasource id when it takes one); null without one.
   */
  @Override
  public ConnectorDb getConnectorDb(String dsId) throws ExecutionException {
    ConnectorDb db = dbs.get(dsId);
    if (db != null) {
      return db;
    }
    Object type = config == null || config.getDbConfig() == null ? null : config.getDbConfig().get("type");
    // With no dbConfig or no "type" entry, the class named by DataSourceConstants.DEF_FOR_DB_TYPE
    // is used.
    String dbClass = type != null ? type.toString() : DataSourceConstants.DEF_FOR_DB_TYPE;
    try {
      ClassLoader cl = loader != null ? loader : getClass().getClassLoader();
      Class<?> cls = Class.forName(dbClass, true, cl);
      // A constructor taking the datasource id is preferred; the no-argument constructor is the
      // fallback.
      try {
        db = (ConnectorDb) cls.getDeclaredConstructor(String.class).newInstance(dsId);
      } catch (NoSuchMethodException e) {
        db = (ConnectorDb) cls.getDeclaredConstructor().newInstance();
      }
    } catch (ClassNotFoundException e) {
      // A missing class yields null, and nothing is cached, so every later call tries to load it
      // again.
      LOG.debug("No crawl DB class {} for datasource {}", dbClass, dsId);
      return null;
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new ExecutionException("Cannot create crawl DB " + dbClass + " for datasource " + dsId, e);
    }
    // putIfAbsent ensures that two callers racing here get the same instance; the DB built by the
    // caller that lost the race is dropped.
    ConnectorDb previous = dbs.putIfAbsent(dsId, db);
    return previous != null ? previous : db;
  }

  @Override
  public void setClosing(String collection, boolean closing) {
    for (Map.Entry<String, ConnectorJob> e : jobs.entrySet()) {
      DataSource ds = e.getValue().getDataSource();
      // Jobs without a datasource are skipped even for a null collection, unlike in close, and
      // jobs without a DB are skipped too.
      if (ds != null && (collection == null || collection.equals(ds.getCollection())) && e.getValue().getDb() != null) {
        e.getValue().getDb().setClosing(closing);
      }
    }
  }

  @Override
  public void reset(String dsId) throws Exception {
    // A running job makes reset fail before any state is touched; unlike removeJob, no status is
    // added to the history, and the existing history is deleted.
    assureJobNotRunning(jobs.get(dsId));
    ConnectorJob job = jobs.remove(dsId);
    threads.remove(dsId);
    ConnectorDb db = dbs.remove(dsId);
    if (db != null) {
      db.dropTable(ConnectorDb.ITEMS_TABLE);
    }
    if (job != null) {
      try {
        job.close();
      } catch (ConnectorException e) {
        LOG.warn("Closing job {} failed", dsId, e);
      }
    }
    if (history != null) {
      history.removeHistory(dsId);
    }
  }

  @Override
  public void resetAll(String collection) throws Exception {
    // Stops at the first running job, which raises JobStateException; the datasources reset before
    // it stay reset.
    for (DataSource ds : getDataSources(collection)) {
      reset(ds.getId());
    }
  }

  @Override
  public void close() throws Exception {
    // Aborts running jobs in every collection; the jobs remain in the map and can still be
    // queried.
    close(null, false);
    for (ConnectorListener listener : listeners) {
      dataSourceManager.removeListener(listener);
    }
    listeners.clear();
    dbs.clear();
  }

  @Override
  public List<String> close(String collection, boolean dryRun) throws Exception {
    List<String> ids = new ArrayList<>();
    // Returned ids include finished jobs; only running ones are aborted, and dryRun returns the
    // same ids without aborting anything.
    for (Map.Entry<String, ConnectorJob> e : jobs.entrySet()) {
      DataSource ds = e.getValue().getDataSource();
      // A null collection matches every job, including jobs without a datasource.
      if (collection == null || (ds != null && Objects.equals(collection, ds.getCollection()))) {
        ids.add(e.getKey());
        if (!dryRun && e.getValue().getJobStatus().isRunning()) {
          e.getValue().abort();
        }
      }
    }
    return ids;
  }
}
