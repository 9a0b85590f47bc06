package com.ixsadex.connectors.manager;

import com.ixsadex.apollo.rest.ServiceStatus;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorListener;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.loader.ConnectorLoader;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * ConnectorManagerController calls every method here with the matching ConnectorLoader set as the
 * thread's context class loader and restores the previous loader afterwards.
 */
public interface ConnectorManager {

  ServiceStatus getServiceStatus();

  Set<String> getConnectorTypes();

  ConnectorConfig getConnectorConfig(String controller);

  Connector getConnector(String controller);

  Collection<Connector> getConnectorsValues();

  /**
   * Pairs a ConnectorConfig with the loader it is read through.
   */
  Connector initConnector(ConnectorConfig controller, ConnectorLoader loader) throws Exception;

  Map<String, DataSourceType> getConnectorSchemaTypes(String connectorId) throws Exception;

  DataSourceType getConnectorSchemaType(String connectorId, String dataSourceType) throws Exception;

  /**
   * removeInvalid and verifyAccess are passed through unchanged from the controller's
   * removeUnknownProps and verifyAccess.
   */
  DataSource validateDataSource(DataSource ds, boolean removeInvalid, boolean verifyAccess)
    throws DatasourceValidationException;

  void setClosing(String connectorController, String collection, boolean closing) throws Exception;

  /**
   * The controller calls this with null connectorController and collection, so a call naming only
   * dsId must be accepted.
   */
  Map<String, Object> reset(final String connectorController, final String collection, final String dsId) throws Exception;

  Map<String, Object> resetAll(final String connectorController, final String collection) throws Exception;

  /**
   * abort selects aborting over a normal stop for the jobs being closed.
   */
  List<String> close(String connectorController, String collection, boolean abort) throws Exception;

  Map<String, Object> startJob(DataSource ds, Connector connector, @Nullable PipelineProcessor pipeline) throws Exception;

  Map<String, Object> startJob(String dsId) throws Exception;

  /**
   * The controller passes null when no connector is given and merges the results from every
   * manager.
   */
  List<Map<String, Object>> listJobs(String controller) throws Exception;

  JobStatus getStatus(String jobId) throws Exception;

  Map<String, Object> getPipelineStats(String jobId) throws Exception;

  /**
   * No checked exception is declared, so failures are returned as Error entries.
   */
  List<com.ixsadex.connectors.Error> finishAllJobs(String connectorController, String collection, boolean abort, long wait);

  DataSource addDataSource(DataSource ds, boolean validate) throws Exception;

  boolean exists(String dsId) throws Exception;
  /**
   * get a datasource by datasource id.
   *
   * @param dsId the datasource ID
   * @return the datasource.
   * @throws Exception on any issue.
   */
  DataSource getDataSource(String dsId) throws Exception;

  /**
   * The controller turns an exception from this into an empty list, so a failing manager leaves
   * its data sources out of any combined listing.
   */
  List<DataSource> getDataSources() throws Exception;

  /**
   * Same rule: an exception here adds nothing to the controller's combined result.
   */
  List<DataSource> getDataSources(String collectionIdFilter) throws Exception;

  void removeDataSource(String dsId, boolean force) throws Exception;

  /**
   * remove all datasources in this collection.
   *
   * @param collection the collection
   * @param force the force flag passed on for each datasource
   * @return the IDs of the removed datasources.
   * @throws Exception on any issue.
   */
  List<String> removeDataSources(String collection, boolean force) throws Exception;

  /**
   * update the datasource.
   *
   * @param ds the datasource
   * @param validate whether to validate the datasource.
   * @return true if the update was successful.
   * @throws Exception on any issue.
   */
  boolean updateDataSource(DataSource ds, boolean validate) throws Exception;

  /**
   * stop this job and wait for time ms.
   *
   * @param dsId the job ID
   * @param abort if true, abort the job.
   * @param waitTime max time in ms to wait.
   * @return true if job has stopped.
   * @throws Exception on any issue.
   */
  boolean stopJob(String dsId, boolean abort, long waitTime) throws Exception;

  /**
   * get the job history.
   *
   * @param datasourceId the datasource ID
   * @return Attributes containing job history.
   */
  List<Map<String, Object>> getHistory(String datasourceId);

  /**
   * Get any additional cumulative history.
   *
   * @param datasourceId the datasource ID.
   * @return a map of additional job history.
   */
  Map<String, Object> getCumulativeHistory(String datasourceId);

  /**
   * Clear all the job history.
   *
   * @param datasourceId the datasource ID.
   */
  void removeHistory(String datasourceId);

  /**
   * build a security filter for this subject and datasource id.
   *
   * @param dsId the datasource ID
   * @param subject the Subject
   * @return SecurityFilter
   * @throws Exception on any issue.
   */
  SecurityFilter buildSecurityFilter(String dsId, Subject subject) throws Exception;

  /**
   * build a security filter for this subject and datasource.
   *
   * @param ds the datasource
   * @param subject the Subject
   * @return SecurityFilter
   * @throws Exception on any issue.
   */
  SecurityFilter buildSecurityFilter(DataSource ds, Subject subject) throws Exception;

  /**
   * Delete the output data of the datasource.
   *
   * @param dsId the datasource ID
   */
  void deleteOutputData(String dsId) throws UnsupportedOperationException, Exception;

  /**
   * get the datasource Connector Database.
   *
   * @param dsid the datasource iD
   * @return ConnectorDb output datastore.
   * @throws Exception on any issue.
   */
  ConnectorDb getConnectorDb(String dsid) throws Exception;

  /**
   * Delete the datasource checkpoint.
   *
   * @param dsId the datasource ID
   */
  void removeCheckpoint(String dsId);

  /**
   * Registers a listener on this manager.
   */
  void addListener(ConnectorListener bootstrap);

  File getPluginsDir();

  void initRegistryForPluginDir(String pluginsDir, ConnectorLoader loader);

  ConnectorConfig getConfig(String connectorName);

  ConnectorLoader getConnectorLoader(String connectorName);

  /**
   * The controller sends the connector name as both the routing key and this argument.
   */
  boolean remove(String connectorName) throws Exception;

  /**
   * The controller searches these connectors for a job id and groups their data source types by
   * the schema property "category".
   */
  List<Connector> getConnectors();

  /**
   * Keyed by controller name.
   */
  Map<String, Connector> getControllers();
}
