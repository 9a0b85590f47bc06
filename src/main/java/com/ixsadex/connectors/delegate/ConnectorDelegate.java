package com.ixsadex.connectors.delegate;

import com.google.inject.Injector;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.ConnectorListener;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.exception.JobStateException;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.loader.ConnectorLoader;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * What a classic connector does, behind the {@link com.ixsadex.connectors.Connector} facade: its
 * datasource types and datasources, and the crawl jobs of those datasources (one per datasource,
 * keyed by datasource id).
 */
public interface ConnectorDelegate {

  void init();

  ConnectorConfig getConfig();

  void setConfig(ConnectorConfig config);

  ConnectorLoader getConnectorLoader();

  void setConnectorLoader(ConnectorLoader loader);

  Injector getInjector();

  PipelineProcessor getPipeline();

  void setPipeline(PipelineProcessor pipeline);

  void registerDataSourceType(String type, DataSourceType dsType);

  Map<String, DataSourceType> getDataSourceTypes();

  DataSource validate(DataSource dataSource, boolean verifyAccess) throws DatasourceValidationException;

  DataSource getDataSource(String dsId) throws Exception;

  /** The connector's datasources, of one collection or (null) of all. */
  List<DataSource> getDataSources(String collection) throws Exception;

  void updateDataSource(DataSource ds) throws Exception;

  void addListener(ConnectorListener listener);

  SecurityFilter buildSecurityFilter(DataSource ds, Subject subject) throws Exception;

  ConnectorJob createConnectorJob(DataSource ds, PipelineProcessor pipeline) throws Exception;

  /** Starts a crawl of the datasource; returns the job id. */
  String startJob(String dsId, PipelineProcessor pipeline) throws Exception;

  void stopJob(String id) throws Exception;

  void abortJob(String id) throws Exception;

  JobStatus getJobStatus(String id) throws Exception;

  boolean removeJob(String id) throws ConnectorException;

  List<JobStatus> listJobs() throws Exception;

  ConnectorJob getConnectorJob(String id);

  ConnectorJob getJob(String dsId);

  boolean jobExists(String id);

  boolean jobIsActive(String id);

  boolean jobHasStarted(String id) throws Exception;

  void waitJobStarted(String id) throws Exception;

  void waitJobStarted(String id, long startTimeLimit) throws Exception;

  void assureJobNotRunning(ConnectorJob job) throws JobStateException;

  ConnectorDb getConnectorDb(String dsId) throws ExecutionException;

  void setClosing(String collection, boolean closing);

  /** Forgets what the datasource's crawls recorded (crawl DB, history), so the next crawl starts over. */
  void reset(String dsId) throws Exception;

  void resetAll(String collection) throws Exception;

  void close() throws Exception;

  /** Stops the jobs of the collection's datasources (only lists them when dryRun); returns their ids. */
  List<String> close(String collection, boolean dryRun) throws Exception;
}
