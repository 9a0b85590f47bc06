/*
 * Declares what a connector job exposes: a lifecycle of init, start, stop, abort and close,
 * setting and updating of checkpoints, handling of single pipeline documents through process, and
 * read access to its connector, datasource, pipeline, status, metrics, events and statistics.
 * Lifecycle methods other than init report failure with ConnectorException, while init and process
 * may throw any Exception.
 */
package com.ixsadex.connectors.job;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.events.ConnectorEvents;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.metrics.ConnectorMetrics;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import java.util.Map;

/**
 * Interface of a Connector Job.
 */
public interface ConnectorJob {

  /**
   * A constant for implementations; nothing in this interface reads it.
   */
  int HISTORY_SIZE = 50;

  void close() throws ConnectorException;

  void setId(String id);

  String getId();

  Connector getConnector();

  boolean getRestricted();

  void setRestricted(boolean restricted);

  void start() throws ConnectorException;

  void setCheckpoint(Map<String, Object> checkpoint);

  void updateCheckpoint(Object... updates);

  void stop() throws ConnectorException;

  void abort() throws ConnectorException;

  JobStatus getJobStatus();

  ConnectorDb getDb();

  Map<String, Object> getPipelineStats();

  Map<String, Object> getAllStatus();

  PipelineProcessor getPipeline();

  Map<String, Object> buildPipelineStats();

  ConnectorMetrics getMetrics();
  ConnectorEvents getEvents();
  /**
   * Declared to throw any Exception, so callers must handle checked failures beyond
   * ConnectorException.
   */
  void process(PipelineDocument pdoc) throws Exception;

  void init(Connector controller, DataSource ds, PipelineProcessor pipelineProcessor) throws Exception;

  Context getPipelineContext();

  DataSource getDataSource();

  Checkpoint getCurrentCheckpoint();
}
