package com.ixsadex.connectors;

import com.google.inject.ConfigurationException;
import com.google.inject.Injector;
import com.google.inject.ProvisionException;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.datasource.DataSourceUtils;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.history.DataSourceHistory;
import com.ixsadex.connectors.pipeline.ConnectorsCallback;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A crawl of one datasource by a classic connector plugin. {@link #start()} creates the plugin's
 * fetcher (the fetcher class of the connector's config, loaded with the connector's class loader),
 * hands it this job and the last checkpoint and lets it run; the fetcher sends documents through
 * {@link #getPipeline()} with {@link #getPipelineContext()} and reports on {@link #getJobStatus()}.
 */
public class ConnectorJob {

  protected Connector connector;
  protected DataSource dataSource;
  protected PipelineProcessor pipeline;
  protected Context pipelineContext;
  protected DataSourceHistory history;
  protected JobStatus jobStatus = new JobStatus();
  protected ConnectorDb db;
  protected Fetcher fetcher;
  private volatile Map<String, Object> checkpoint;

  public void init(Connector connector, DataSource dataSource, PipelineProcessor pipeline, DataSourceHistory history) {
    this.connector = connector;
    this.dataSource = dataSource;
    this.pipeline = pipeline;
    this.history = history;
    this.jobStatus = new JobStatus(dataSource.getId());
    this.pipelineContext = DataSourceUtils.createContext(null, dataSource, new ConnectorsCallback(dataSource.getId()));
  }

  public void start() throws ConnectorException {
    if (fetcher == null) {
      fetcher = createFetcher();
    }
    // Fetchers whose init does not call the base's still report to this job.
    fetcher.job = this;
    jobStatus.start();
    fetcher.init(this);
    Map<String, Object> last = checkpoint;
    // An empty checkpoint is no checkpoint: the fetcher starts from the beginning.
    fetcher.start(last == null || last.isEmpty() ? null : new Checkpoint(last));
  }

  public void stop() throws ConnectorException {
    if (fetcher != null) {
      fetcher.stop();
    }
  }

  public void abort() throws ConnectorException {
    if (fetcher != null) {
      fetcher.abort();
    }
  }

  /**
   * An instance of the fetcher class named by the connector's config, made by the connector's
   * injector when it has one, so fetchers get their dependencies (e.g. the HTTP client component).
   */
  protected Fetcher createFetcher() throws ConnectorException {
    String fetcherClass = connector == null || connector.getConfig() == null ? null : connector.getConfig().getFetcherClass();
    if (fetcherClass == null) {
      throw new ConnectorException("No fetcher class configured for datasource " + dataSource.getId());
    }
    try {
      ClassLoader loader = connector.getClass().getClassLoader();
      Class<?> cls = Class.forName(fetcherClass, true, loader);
      Injector injector = connector.getInjector();
      return (Fetcher) (injector != null ? injector.getInstance(cls) : cls.getDeclaredConstructor().newInstance());
    } catch (ReflectiveOperationException | ClassCastException | ConfigurationException | ProvisionException e) {
      throw new ConnectorException("Cannot create fetcher " + fetcherClass, e);
    }
  }

  public Connector getConnector() {
    return connector;
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  public PipelineProcessor getPipeline() {
    return pipeline;
  }

  public Context getPipelineContext() {
    return pipelineContext;
  }

  public JobStatus getJobStatus() {
    return jobStatus;
  }

  public DataSourceHistory getHistory() {
    return history;
  }

  public ConnectorDb getDb() {
    return db;
  }

  public void setDb(ConnectorDb db) {
    this.db = db;
  }

  public Fetcher getFetcher() {
    return fetcher;
  }

  /** Replaces the checkpoint the next crawl of the datasource starts from. */
  public void setCheckpoint(Map<String, Object> checkpoint) {
    this.checkpoint = checkpoint == null ? null : new LinkedHashMap<>(checkpoint);
  }

  public Map<String, Object> getCheckpoint() {
    return checkpoint;
  }
}
