/*
 * Serves a single named connector. It fetches that connector from the registry on every call and
 * throws InvalidDataSourceException when the connector is not registered. Datasources are written
 * through the datasource manager but read through the connector. Job control goes to the
 * connector, history queries go to the history store, and plugin bookkeeping goes to the registry.
 * Many per-datasource calls first look the datasource up and fail when it is not found. Stopping,
 * finishing and removal wait for jobs by polling the connector until a deadline passes.
 */
package com.ixsadex.connectors.manager;

import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.rest.ServiceStatus;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorListener;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.datasource.DataSourceManager;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.exception.InvalidDataSourceException;
import com.ixsadex.connectors.exception.JobStateException;
import com.ixsadex.connectors.history.DataSourceHistory;
import com.ixsadex.connectors.loader.ConnectorLoader;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.connectors.registry.ConnectorRegistry;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The manager of one connector (plugin name): the {@link ConnectorManagerController} routes every
 * request about that connector or its datasources here. Datasources live in the
 * {@link DataSourceManager}, jobs in the connector, finished jobs in the {@link DataSourceHistory};
 * plugin bookkeeping is the {@link ConnectorRegistry}'s.
 */
public class DefaultConnectorManager implements ConnectorManager {

  private static final Logger LOG = LoggerFactory.getLogger(DefaultConnectorManager.class);
  /**
   * Field that holds the datasource id on each indexed document. deleteOutputData deletes by this
   * field.
   */
  private static final String DATA_SOURCE_FIELD = "_lw_data_source_s";
  /**
   * Poll interval of the waits in stopJob and finishAllJobs. A wait can run past its deadline by
   * up to one interval.
   */
  private static final long POLL_MS = 100L;

  private final String connectorName;
  private final ConnectorRegistry registry;
  private final DataSourceManager dsMgr;
  private final DataSourceHistory history;
  /**
   * A fixed ok status; nothing in this class changes it.
   */
  private final ServiceStatus serviceStatus = new ServiceStatus(ServiceStatus.Status.ok, "", null);

  public DefaultConnectorManager(String connectorName, ConnectorRegistry registry, DataSourceManager dsMgr,
                                 DataSourceHistory history) {
    this.connectorName = connectorName;
    this.registry = registry;
    this.dsMgr = dsMgr;
    this.history = history;
  }

  /**
   * Looked up on every call rather than cached, so the manager follows registrations and removals
   * in the registry.
   */
  private Connector connector() {
    Connector connector = registry.get(connectorName);
    if (connector == null) {
      throw new InvalidDataSourceException("Connector '" + connectorName + "' is not initialized.");
    }
    return connector;
  }

  private DataSource requireDataSource(String dsId) throws Exception {
    DataSource ds = getDataSource(dsId);
    if (ds == null) {
      throw new InvalidDataSourceException("Data source id='" + dsId + "' not found.");
    }
    return ds;
  }

  @Override
  public ServiceStatus getServiceStatus() {
    return serviceStatus;
  }

  @Override
  public Set<String> getConnectorTypes() {
    // The set has at most one name: this manager's connector name, and only while that connector
    // is registered.
    return getControllers().keySet();
  }

  @Override
  public ConnectorConfig getConnectorConfig(String controller) {
    // Lookups that take a name use the given name, not the managed one, so any registered
    // connector can be queried.
    return registry.getConfig(controller);
  }

  @Override
  public Connector getConnector(String controller) {
    return registry.get(controller);
  }

  @Override
  public Collection<Connector> getConnectorsValues() {
    return getConnectors();
  }

  @Override
  public Connector initConnector(ConnectorConfig controller, ConnectorLoader loader) throws Exception {
    return registry.initConnector(controller, loader);
  }

  @Override
  public Map<String, DataSourceType> getConnectorSchemaTypes(String connectorId) throws Exception {
    Connector connector = registry.get(connectorId);
    if (connector == null) {
      throw new InvalidDataSourceException("Connector '" + connectorId + "' not found.");
    }
    return connector.getDataSourceTypes();
  }

  @Override
  public DataSourceType getConnectorSchemaType(String connectorId, String dataSourceType) throws Exception {
    return getConnectorSchemaTypes(connectorId).get(dataSourceType);
  }

  /**
   * Checked against the connector's type; removeInvalid also drops the properties its schema does
   * not know.
   */
  @Override
  public DataSource validateDataSource(DataSource ds, boolean removeInvalid, boolean verifyAccess)
      throws DatasourceValidationException {
    // Validates with the connector named by the datasource itself, which may differ from the one
    // this manager serves.
    Connector connector = registry.get(ds.getConnector());
    if (connector == null) {
      throw new DatasourceValidationException("Connector '" + ds.getConnector() + "' not found.",
          new com.ixsadex.apollo.pipeline.schema.validation.ValidationError("connector", ds.getConnector(), "value.not.allowed"));
    }
    // Validation runs first, so the connector can reject the datasource before any property is
    // dropped.
    DataSource valid = connector.validate(ds, verifyAccess);
    // The type is looked up by its lower-cased name. A missing or unknown type skips pruning.
    DataSourceType type = ds.getType() == null ? null : connector.getDataSourceTypes().get(ds.getType().toLowerCase());
    // Pruning needs the schema to describe "properties" as an object. For example, with known keys
    // {url, depth}, the properties {url, depth, foo} become {url, depth} on the validated
    // datasource.
    if (removeInvalid && type != null && type.getSchema().getProperties().get("properties") instanceof ObjectType) {
      Set<String> known = ((ObjectType) type.getSchema().getProperties().get("properties")).getProperties().keySet();
      valid.getProperties().keySet().retainAll(known);
    }
    return valid;
  }

  @Override
  public void setClosing(String connectorController, String collection, boolean closing) throws Exception {
    connector().setClosing(collection, closing);
  }

  /** Resets one datasource (dsId) or, without one, every datasource of the collection. */
  @Override
  public Map<String, Object> reset(String connectorController, String collection, String dsId) throws Exception {
    if (dsId == null) {
      return resetAll(connectorController, collection);
    }
    // Checked first so that an unknown id fails with "not found" instead of reaching the
    // connector.
    requireDataSource(dsId);
    connector().reset(dsId);
    Map<String, Object> res = new LinkedHashMap<>();
    res.put("reset", Collections.singletonList(dsId));
    return res;
  }

  @Override
  public Map<String, Object> resetAll(String connectorController, String collection) throws Exception {
    // Resets in list order and stops at the first reset that throws. Earlier datasources stay
    // reset and no result map is returned.
    List<String> ids = new ArrayList<>();
    for (DataSource ds : getDataSources(collection)) {
      connector().reset(ds.getId());
      ids.add(ds.getId());
    }
    Map<String, Object> res = new LinkedHashMap<>();
    res.put("reset", ids);
    return res;
  }

  @Override
  public List<String> close(String connectorController, String collection, boolean abort) throws Exception {
    Connector connector = connector();
    // Abort calls the connector's close with false and returns its ids as they are. A normal close
    // passes true and then asks each returned job to stop. finishAllJobs waits on these same ids.
    if (abort) {
      return connector.close(collection, false);
    }
    List<String> ids = connector.close(collection, true);
    for (String id : ids) {
      connector.stopJob(id);
    }
    return ids;
  }

  @Override
  public Map<String, Object> startJob(DataSource ds, Connector connector, @Nullable PipelineProcessor pipeline) throws Exception {
    // An explicit connector takes precedence over the managed one. A null pipeline is passed on to
    // the connector unchanged.
    Connector target = connector != null ? connector : connector();
    String jobId = target.startJob(ds.getId(), pipeline);
    // Returns once the job runs (or has already ended), so callers watching it see it started.
    target.waitJobStarted(jobId);
    // Read after the wait, so the map shows the job as started or already ended.
    return target.getJobStatus(jobId).toMap();
  }

  @Override
  public Map<String, Object> startJob(String dsId) throws Exception {
    // Passes no pipeline. The lookup makes an unknown id fail before any job is created.
    return startJob(requireDataSource(dsId), connector(), null);
  }

  @Override
  public List<Map<String, Object>> listJobs(String controller) throws Exception {
    // Collects the jobs of every connector returned by getConnectors, which holds at most this
    // manager's one. The controller argument is not used.
    List<Map<String, Object>> res = new ArrayList<>();
    for (Connector connector : getConnectors()) {
      for (JobStatus status : connector.listJobs()) {
        res.add(status.toMap());
      }
    }
    return res;
  }

  /** The status of the datasource's job; an idle status when it has not run since start-up. */
  @Override
  public JobStatus getStatus(String jobId) throws Exception {
    JobStatus status = connector().getJobStatus(jobId);
    // Jobs here are keyed by datasource id, so the fallback status uses the job id as both its job
    // id and its datasource id.
    return status != null ? status : new JobStatus(jobId, jobId);
  }

  @Override
  public Map<String, Object> getPipelineStats(String jobId) throws Exception {
    com.ixsadex.connectors.job.ConnectorJob job = connector().getConnectorJob(jobId);
    // An unknown job gives an empty immutable map rather than null.
    return job == null ? Collections.emptyMap() : job.getPipelineStats();
  }

  /** Stops (or aborts) the collection's jobs and waits up to wait ms; the jobs still running are errors. */
  @Override
  public List<com.ixsadex.connectors.Error> finishAllJobs(String connectorController, String collection, boolean abort, long wait) {
    List<com.ixsadex.connectors.Error> errors = new ArrayList<>();
    try {
      // Jobs are ended through close, and the ids it returns are the only ones waited on.
      List<String> ids = close(connectorController, collection, abort);
      // One deadline covers all jobs, not one per job. With wait 5000 ms and three jobs, the later
      // jobs get only the time the earlier ones left.
      long deadline = System.currentTimeMillis() + wait;
      for (String id : ids) {
        while (connector().jobIsActive(id) && System.currentTimeMillis() < deadline) {
          Thread.sleep(POLL_MS);
        }
        // Checked again after the loop, so a job that ended right at the deadline is not reported.
        if (connector().jobIsActive(id)) {
          errors.add(new com.ixsadex.connectors.Error(id, "Job still running after " + wait + " ms"));
        }
      }
    } catch (InterruptedException e) {
      // The interrupt flag is restored so callers still see it. Errors gathered before the
      // interrupt are kept.
      Thread.currentThread().interrupt();
      errors.add(new com.ixsadex.connectors.Error(connectorController, "Interrupted"));
    } catch (Exception e) {
      // Any other failure becomes a single error under the controller name instead of being
      // thrown. Errors gathered earlier are kept.
      errors.add(new com.ixsadex.connectors.Error(connectorController, e.toString()));
    }
    return errors;
  }

  @Override
  public DataSource addDataSource(DataSource ds, boolean validate) throws Exception {
    // Validated without pruning. The caller's validate flag controls the access check, and the
    // duplicate test uses the id of the validated datasource.
    DataSource toAdd = validateDataSource(ds, false, validate);
    // The duplicate test reads the datasource manager directly, whereas getDataSource asks the
    // connector.
    if (dsMgr.getDataSource(toAdd.getId()) != null) {
      throw new InvalidDataSourceException("Data source id='" + toAdd.getId() + "' already exists.");
    }
    dsMgr.addDataSource(toAdd);
    return toAdd;
  }

  @Override
  public boolean exists(String dsId) throws Exception {
    return getDataSource(dsId) != null;
  }

  @Override
  public DataSource getDataSource(String dsId) throws Exception {
    return connector().getDataSource(dsId);
  }

  @Override
  public List<DataSource> getDataSources() throws Exception {
    return getDataSources(null);
  }

  @Override
  public List<DataSource> getDataSources(String collectionIdFilter) throws Exception {
    return connector().getDataSources(collectionIdFilter);
  }

  /** A running job refuses the removal unless force, which aborts it first. */
  @Override
  public void removeDataSource(String dsId, boolean force) throws Exception {
    requireDataSource(dsId);
    Connector connector = connector();
    if (connector.jobIsActive(dsId)) {
      if (!force) {
        throw new JobStateException("Job is running", dsId);
      }
      // With force, the job is aborted and the call waits up to 10000 ms for it to end before
      // removal continues.
      stopJob(dsId, true, 10000L);
    }
    // The job is dropped from the connector before the stored datasource is removed.
    connector.removeJob(dsId);
    dsMgr.removeDataSource(dsId);
  }

  @Override
  public List<String> removeDataSources(String collection, boolean force) throws Exception {
    List<String> ids = new ArrayList<>();
    // Stops at the first removal that throws, for example a running job without force. Datasources
    // removed before that stay removed.
    for (DataSource ds : getDataSources(collection)) {
      removeDataSource(ds.getId(), force);
      ids.add(ds.getId());
    }
    return ids;
  }

  @Override
  public boolean updateDataSource(DataSource ds, boolean validate) throws Exception {
    // The existence check means update never creates a datasource. Validation here does not prune
    // properties.
    requireDataSource(ds.getId());
    return dsMgr.updateDataSource(validateDataSource(ds, false, validate));
  }

  @Override
  public boolean stopJob(String dsId, boolean abort, long waitTime) throws Exception {
    Connector connector = connector();
    if (abort) {
      connector.abortJob(dsId);
    } else {
      connector.stopJob(dsId);
    }
    // The result tells whether the job ended within waitTime. A waitTime of 0 checks once right
    // away without sleeping.
    long deadline = System.currentTimeMillis() + waitTime;
    while (connector.jobIsActive(dsId) && System.currentTimeMillis() < deadline) {
      Thread.sleep(POLL_MS);
    }
    return !connector.jobIsActive(dsId);
  }

  @Override
  public List<Map<String, Object>> getHistory(String datasourceId) {
    return history.getHistory(datasourceId);
  }

  @Override
  public Map<String, Object> getCumulativeHistory(String datasourceId) {
    return history.getCumulativeHistory(datasourceId);
  }

  @Override
  public void removeHistory(String datasourceId) {
    history.removeHistory(datasourceId);
  }

  @Override
  public SecurityFilter buildSecurityFilter(String dsId, Subject subject) throws Exception {
    // The lookup makes an unknown id fail before the connector builds any filter.
    return buildSecurityFilter(requireDataSource(dsId), subject);
  }

  @Override
  public SecurityFilter buildSecurityFilter(DataSource ds, Subject subject) throws Exception {
    return connector().buildSecurityFilter(ds, subject);
  }

  /** Deletes the datasource's documents from its collection. */
  @Override
  public void deleteOutputData(String dsId) throws Exception {
    DataSource ds = requireDataSource(dsId);
    // Without a collection there is no index to delete from.
    if (ds.getCollection() == null) {
      throw new UnsupportedOperationException("Data source id='" + dsId + "' has no collection.");
    }
    SearchClusterComponent solr = connector().getInjector().getInstance(SearchClusterComponent.class);
    // The id is escaped so characters special to the query syntax match literally; for example, id
    // a:b gives the query _lw_data_source_s:a\:b. Commits follow the collection's commitWithin
    // setting.
    solr.getSolrServer(ds.getCollection()).deleteByQuery(DATA_SOURCE_FIELD + ":" + ClientUtils.escapeQueryChars(dsId),
        solr.getCommitWithin(ds.getCollection()));
    LOG.info("Deleted the output of datasource {} from collection {}", dsId, ds.getCollection());
  }

  @Override
  public ConnectorDb getConnectorDb(String dsid) throws Exception {
    requireDataSource(dsid);
    // The existence check comes first, so an unknown id fails with "not found" instead of
    // returning a database handle.
    return connector().getConnectorDb(dsid);
  }

  /** The checkpoint is the job's: resetting the datasource's job forgets it. */
  @Override
  public void removeCheckpoint(String dsId) {
    // A failing reset is only logged, and the method returns normally either way.
    try {
      connector().reset(dsId);
    } catch (Exception e) {
      LOG.warn("Could not remove the checkpoint of datasource {}", dsId, e);
    }
  }

  @Override
  public void addListener(ConnectorListener bootstrap) {
    connector().addListener(bootstrap);
  }

  @Override
  public File getPluginsDir() {
    return registry.getPluginsDir();
  }

  @Override
  public void initRegistryForPluginDir(String pluginsDir, ConnectorLoader loader) {
    registry.initRegistryForPluginDir(pluginsDir, loader);
  }

  @Override
  public ConnectorConfig getConfig(String connectorName) {
    return registry.getConfig(connectorName);
  }

  @Override
  public ConnectorLoader getConnectorLoader(String connectorName) {
    return registry.getConnectorLoader(connectorName);
  }

  @Override
  public boolean remove(String connectorName) throws Exception {
    return registry.remove(connectorName);
  }

  @Override
  public List<Connector> getConnectors() {
    // A new list on every call; changes to it do not reach the registry.
    return new ArrayList<>(getControllers().values());
  }

  @Override
  public Map<String, Connector> getControllers() {
    // A new map on every call, holding at most the managed connector under its name.
    Map<String, Connector> res = new HashMap<>();
    Connector connector = registry.get(connectorName);
    if (connector != null) {
      res.put(connectorName, connector);
    }
    return res;
  }
}
