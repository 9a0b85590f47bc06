/*
 * Routes connector-management calls to the ConnectorManager registered for each connector ID,
 * running every call with that manager's ConnectorLoader as the thread's context class loader and
 * restoring the previous loader afterwards. Calls taking a datasource ID first search the
 * datasources of all managers to learn which connector owns it, then route by that datasource's
 * connector. Calls taking a connector ID route directly. Listing calls fan out over every
 * registered manager and concatenate the results. Managers must be added through registerManager
 * before any call names their connector, or get raises a not-found error.
 */
package com.ixsadex.connectors.manager;

import com.google.common.collect.Maps;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.rest.ServiceStatus;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.loader.ConnectorLoader;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.plugin.exceptions.PluginManagerExceptions;
import com.ixsadex.fusion.plugin.exceptions.SystemException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper Class of the ConnectorManager.
 * This Class is in Classloader Scope.
 * Figures out which ConnectorManager to use for Controller Id if multiple ConnectorManagers are used.
 */
public class ConnectorManagerController {

  private static final Logger logger = LoggerFactory.getLogger(ConnectorManagerController.class);

  /**
   * Created once in the constructor with status ok and the message "started"; nothing in this
   * class changes it afterwards.
   */
  private final ServiceStatus serviceStatus;

  /**
   * Interface needed to support checked exceptions inside a functional interface.
   */
  @FunctionalInterface
  interface VoidFunction<X extends Throwable> {
    /**
     * The type parameter X lets a lambda throw a checked exception that run rethrows to its
     * caller; when the lambda throws none, X is inferred as an unchecked type and the caller needs
     * no throws clause.
     */
    void apply(ConnectorManager connectorManager) throws X;
  }

  /**
   * Interface needed to support checked exceptions inside a functional interface.
   */
  @FunctionalInterface
  interface Function<O, X extends Throwable> {
    /**
     * Same as VoidFunction but returning a value; through this inference getConnector declares no
     * checked exception while startJob declares Exception.
     */
    O apply(ConnectorManager connectorManager) throws X;
  }

  /**
   * Wrapper class for a ConnectorManager.
   */
  public static class ConnectorManagerWrapper {
    /**
     * The manager and the loader are paired so that request and run can make this loader the
     * context class loader for the duration of each call on the manager.
     */
    ConnectorManager connectorManager;
    ConnectorLoader loader;

    private ConnectorManagerWrapper(ConnectorManager connectorManager, ConnectorLoader loader) {
      this.connectorManager = connectorManager;
      this.loader = loader;
    }

    public static ConnectorManagerWrapper build(ConnectorManager connectorManager, ConnectorLoader classLoader) {
      return new ConnectorManagerWrapper(connectorManager, classLoader);
    }
  }

  /**
   * Keyed by connector ID; a concurrent map, so registrations and lookups may happen on different
   * threads. Iteration order over the values is unspecified, so aggregated lists have no fixed
   * order.
   */
  private final Map<String, ConnectorManagerWrapper> managers = Maps.newConcurrentMap();

  public ConnectorManagerController() {
    serviceStatus = new ServiceStatus(ServiceStatus.Status.ok, "", null);
    serviceStatus.addMessage("started");
  }

  /**
   * Returns the live map itself, so callers see later registrations and can change it directly.
   */
  public Map<String, ConnectorManagerWrapper> getManagers() {
    return managers;
  }

  public void registerManager(String connectorId, ConnectorManagerWrapper connectorManagerWrapper) {
    // A second registration under the same ID replaces the earlier wrapper.
    managers.put(connectorId, connectorManagerWrapper);
  }

  public ServiceStatus getServiceStatus() {
    return serviceStatus;
  }

  /**
   * get the ConnectorManagerWrapper for this connectorId.
   *
   * @param connectorId the connector ID.
   * @return ConnectorManagerWrapper wrapper around registered ConnectorManager.
   */
  private ConnectorManagerWrapper get(String connectorId) {
    // An unknown ID fails here, before any class loader is switched.
    if (!managers.containsKey(connectorId)) {
      throw PluginManagerExceptions.notFoundError("Connector '" + connectorId + "' not found.");
    }

    return managers.get(connectorId);
  }

  /**
   * Invoke the ConnectorManager request for this connector ID.
   * This invokes the ConnectorManager Function within the scope of the the ConnectorLoader.
   *
   * @param connectorId the connector ID.
   * @param function the function to call within the scope of the ConnectorLoader for the ConnectorManager.
   * @param <O> The return type of the function.
   * @param <X> A Checked Exception that may be thrown by the Function..
   * @return the value of the Function.
   * @throws X if the function throws any exceptions.
   */
  private <O, X extends Throwable> O request(String connectorId,
                                             Function<O, X> function) throws X {
    return request(get(connectorId), function);
  }

  /**
   * Invoke the ConnectorManager request for this connector ID.
   * This invokes the ConnectorManager Function within the scope of the the ConnectorLoader.
   *
   * @param wrapper the wrapper containing the ConnectorManager and associated ConnectorLoader
   * @param function the function to call within the scope of the ConnectorLoader for the ConnectorManager.
   * @param <O> The return type of the function.
   * @param <X> A Checked Exception that may be thrown by the Function..
   * @return the value of the Function.
   * @throws X if the function throws any exceptions.
   */
  private <O, X extends Throwable> O request(ConnectorManagerWrapper wrapper, Function<O, X> function) throws X {
    // The caller's loader is saved so the finally block can put it back even when the function
    // throws; without the restore the thread would keep the connector's loader after this method
    // returns.
    ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(wrapper.loader);
      return function.apply(wrapper.connectorManager);
    } finally {
      Thread.currentThread().setContextClassLoader(currentClassLoader);
    }
  }

  /**
   * Run a ConnectorManager action without result for this connector ID.
   *
   * @param connectorId the connector ID.
   * @param function the action to run within the scope of the ConnectorLoader.
   * @param <X> A Checked Exception that may be thrown by the action.
   * @throws X if the action throws any exceptions.
   */
  private <X extends Throwable> void run(String connectorId,
                                             VoidFunction<X> function) throws X {
    run(get(connectorId), function);
  }

  /**
   * Run a ConnectorManager action without result within the scope of the wrapper's ConnectorLoader.
   *
   * @param wrapper the wrapper containing the ConnectorManager and associated ConnectorLoader
   * @param function the action to run within the scope of the ConnectorLoader.
   * @param <X> A Checked Exception that may be thrown by the action.
   * @throws X if the action throws any exceptions.
   */
  private <X extends Throwable> void run(ConnectorManagerWrapper wrapper,
                                         VoidFunction<X> function) throws X {
    // Same save, switch and restore as request, for actions with no result.
    ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(wrapper.loader);
      function.apply(wrapper.connectorManager);
    } finally {
      Thread.currentThread().setContextClassLoader(currentClassLoader);
    }
  }

  public DataSource addDataSource(DataSource ds, boolean validate) throws Exception {
    // Routing uses the connector ID stored on the datasource itself, so ds.getConnector() must
    // name a registered connector.
    return request(ds.getConnector(), connectorManager -> {
      return connectorManager.addDataSource(ds, validate);
    });
  }

  /**
   * A manager whose listing throws is logged and contributes nothing, so one failing manager does
   * not fail the whole call; with no managers registered the result is an empty list.
   */
  public List<DataSource> getDataSources() {
    return managers.values()
      .stream()
      .map(wrapper -> {
        return request(wrapper, connectorManager -> {
          // The try sits inside the lambda so the lambda throws no checked exception, which is
          // what lets this method drop the throws clause.
          try {
            return connectorManager.getDataSources();
          } catch (Exception e) {
            logger.warn("Could not list data sources of a connector manager; its data sources are omitted.", e);
            return Collections.<DataSource>emptyList();
          }
        });
      }).flatMap(ds -> ds.stream())
      .collect(Collectors.toList());
  }

  public List<DataSource> getDataSources(String collection) throws Exception {
    return managers.values()
      .stream()
      .map(wrapper -> {
        try {
          // Here the try wraps the whole request, so a failure from the manager's call is logged
          // and that manager's datasources are skipped.
          return request(wrapper, connectorManager -> connectorManager.getDataSources(collection));
        } catch (Exception e) {
          logger.warn("Could not list data sources of a connector manager; its data sources are omitted.", e);
          return Collections.<DataSource>emptyList();
        }
      }).flatMap(ds -> ds.stream())
      .collect(Collectors.toList());
  }

  /**
   * Each call lists every datasource of every manager and scans for the ID, so cost grows with the
   * total datasource count; if two managers report the same ID, the one met first in iteration
   * wins.
   */
  public Optional<DataSource> getDataSource(String dsId) {
    return getDataSources()
      .stream()
      .filter(ds -> ds.getId().equals(dsId))
      .findFirst();
  }

  /**
   * Pattern shared by the datasource-ID methods below: resolve the datasource to learn its
   * connector, throw an IOException naming the ID if it is absent, then run the call on that
   * connector's manager.
   */
  public void removeDataSource(String dsId, boolean force) throws Exception {
    Optional<DataSource> dataSource = getDataSource(dsId);
    if (!dataSource.isPresent()) {
      throw new IOException("Data source id='" + dsId + "' not found.");
    }

    run(dataSource.get().getConnector(), connectorManager -> {
      connectorManager.removeDataSource(dsId, force);
    });
  }

  public List<String> removeDataSources(String collection, boolean force) throws Exception {
    return getDataSources(collection)
      .stream()
      .map(ds -> {
        // Any exception from a single removal is swallowed and turned into null, which the filter
        // drops, so the result lists only IDs actually removed and the loop continues past
        // failures. Example: datasources a, b and c where removing b throws yields [a, c].
        try {
          String id = ds.getId();
          // removeDataSource lists all datasources again to find this one's connector, so removing
          // n datasources lists them n+1 times.
          removeDataSource(id, force);
          return id;
        } catch (Exception e) {
          return null;
        }
      })
      .filter(id -> id != null)
      .collect(Collectors.toList());
  }

  public void remove(String connectorName) throws Exception {
    // The connector name is both the routing key and the argument; the wrapper stays in managers
    // after this call.
    run(connectorName, connectorManager -> {
        connectorManager.remove(connectorName);
      });
  }

  public Set<String> getConnectorTypes() {
    // Collecting into a set merges type names reported by more than one manager.
    return managers.values()
      .stream()
      .map(wrapper -> request(wrapper, connectorManager -> connectorManager.getConnectorTypes()))
      .flatMap(ds -> ds.stream())
      .collect(Collectors.toSet());
  }

  /**
   * @return all connector types grouped by category, then by connector name.
   */
  public Map<String, Map<String, Collection<Map<String, String>>>> getConnectorTypesByCategory() {
    // Gathers every Connector from every manager first; unlike getDataSources, an exception from
    // any manager here reaches the caller.
    List<Connector> list = managers.values()
      .stream()
      .map(wrapper -> request(wrapper, connectorManager -> connectorManager.getConnectors()))
      .flatMap(l -> l.stream())
      .collect(Collectors.toList());

    Map<String, Map<String, Collection<Map<String, String>>>> ret = new HashMap<>();
    for (Connector connector : list) {
      Map<String, DataSourceType> dsts = connector.getDataSourceTypes();
      for (Map.Entry<String, DataSourceType> entry : dsts.entrySet()) {
        // Each datasource type's schema must define a "category" property with a default value,
        // whose string form becomes the outer key; a type without it leaves key null and the call
        // fails.
        AnyType key = entry.getValue().getSchema().getProperties().get("category");
        Map<String, Collection<Map<String, String>>> connNameColl = ret.get(key.getDefaultValue().toString());
        if (connNameColl == null) {
          connNameColl = new HashMap<>();
          ret.put(key.getDefaultValue().toString(), connNameColl);
        }
        // The middle key is the connector's configured name, while the type key becomes the
        // entry's "name". Example: connector "web" with type "web-v1", category default "Web" and
        // title "Web crawler" gives {"Web": {"web": [{"name": "web-v1", "title": "Web
        // crawler"}]}}.
        String name = connector.getConfig().getName();
        Collection<Map<String, String>> types = connNameColl.get(name);
        if (types == null) {
          types = new ArrayList<>();
          connNameColl.put(name, types);
        }
        Map<String, String> connectorType = new HashMap<>();
        connectorType.put("name", entry.getKey());
        connectorType.put("title", entry.getValue().getTitle());
        types.add(connectorType);
      }
    }
    return ret;
  }

  public Map<String, DataSourceType> getConnectorSchemaTypes(String controller) throws Exception {
    // controller both picks the manager and is passed to it as the argument.
    return request(controller, connectorManager -> {
      return connectorManager.getConnectorSchemaTypes(controller);
    });
  }

  public DataSourceType getConnectorSchemaType(String controller, String type) throws Exception {
    return request(controller, connectorManager -> connectorManager.getConnectorSchemaType(controller, type));
  }

  public Connector getConnector(String controller) {
    // No checked exception is declared, so an unknown controller surfaces only as the unchecked
    // not-found error from get.
    return request(controller, connectorManager -> {
      return connectorManager.getConnector(controller);
    });
  }

  public SecurityFilter buildSecurityFilter(String dataSourceId, Subject subject) throws Exception {
    // Resolves the datasource and delegates to the DataSource overload, which routes by that
    // datasource's connector.
    Optional<DataSource> dataSource = getDataSource(dataSourceId);
    if (!dataSource.isPresent()) {
      throw new IOException("Data source id='" + dataSourceId + "' not found.");
    }

    return buildSecurityFilter(dataSource.get(), subject);
  }

  public SecurityFilter buildSecurityFilter(DataSource ds, Subject subject) throws Exception {
    return request(ds.getConnector(), connectorManager -> {
      return connectorManager.buildSecurityFilter(ds, subject);
    });
  }

  public void setClosing(String connectorController, String collection, boolean closing) throws Exception {
    run(connectorController, connectorManager -> {
      connectorManager.setClosing(connectorController, collection, closing);
    });
  }

  public Map<String, Object> resetAll(final String connectorController, final String collection) throws Exception {
    // Unlike reset below, this passes the controller and collection through to the manager.
    return request(connectorController, connectorManager -> {
      return connectorManager.resetAll(connectorController, collection);
    });
  }

  public Map<String, Object> startJob(String dsId) throws Exception {
    Optional<DataSource> dataSource = getDataSource(dsId);
    if (!dataSource.isPresent()) {
      throw new IOException("Data source id='" + dsId + "' not found.");
    }

    // The manager is chosen by the datasource's connector and receives only the ID.
    return request(dataSource.get().getConnector(), connectorManager -> {
      return connectorManager.startJob(dsId);

    });
  }

  public Map<String, Object> startJob(DataSource ds, Connector controller, PipelineProcessor pp) throws Exception {
    // Routing follows ds.getConnector(); the controller argument is only passed on and plays no
    // part in choosing the manager.
    return request(ds.getConnector(), connectorManager -> {
      return connectorManager.startJob(ds, controller, pp);
    });
  }

  public List<Map<String, Object>> listJobs(String connectorController) throws Exception {
    // A non-null controller routes to one manager and its exceptions propagate; null asks every
    // manager for all its jobs.
    if (connectorController != null) {
      return request(connectorController, connectorManager -> {
        return connectorManager.listJobs(connectorController);
      });
    }
    return managers.values()
      .stream()
      .map(wrapper -> {
        return request(wrapper, connectorManager -> {
          try {
            return connectorManager.listJobs(null);
          } catch (Exception e) {
            return Collections.<Map<String, Object>>emptyList();
          }
        });
      })
      .flatMap(l -> l.stream())
      .collect(Collectors.toList());
  }

  public JobStatus getStatus(String jobId) throws Exception {
    // jobId is looked up as a datasource ID; an unknown ID returns null instead of throwing,
    // unlike stopJob and the history methods.
    Optional<DataSource> dataSource = getDataSource(jobId);
    if (dataSource.isPresent()) {
      return request(dataSource.get().getConnector(), connectorManager -> {
          return connectorManager.getStatus(jobId);
      });
    }
    return null;
  }

  public Map<String, Object> getPipelineStats(String jobId) throws Exception {
    // Finds the first connector, across all managers, that reports a job with this ID.
    Optional<Connector> controller = managers.values()
      .stream()
        .map(wrapper -> request(wrapper, connectorManager -> connectorManager.getConnectors()))
      .flatMap(l -> l.stream())
      .filter(con -> con.getConnectorJob(jobId) != null)
      .findFirst();

    if (controller.isPresent()) {
      // Routing uses the connector's configured name, so that name must be the key it was
      // registered under, or get raises not-found; when no connector has the job the method
      // returns null.
      return request(controller.get().getConfig().getName(),  connectorManager -> connectorManager.getPipelineStats(jobId));
    }

    return null;
  }

  public boolean stopJob(String jobId, boolean abort, long waitTime) throws Exception {
    Optional<DataSource> dataSource = getDataSource(jobId);
    if (!dataSource.isPresent()) {
      throw new IOException("Data source id='" + jobId + "' not found.");
    }

    // jobId is resolved as a datasource ID and the call goes to that datasource's connector, with
    // abort and waitTime passed on unchanged.
    return request(dataSource.get().getConnector(), connectorManager -> {
          return connectorManager.stopJob(jobId, abort, waitTime);
      });
  }

  public void deleteOutputData(String dsId) throws Exception {
    Optional<DataSource> dataSource = getDataSource(dsId);
    if (!dataSource.isPresent()) {
      throw new IOException("Data source id='" + dsId + "' not found.");
    }

    run(dataSource.get().getConnector(),
        connectorManager -> {
          connectorManager.deleteOutputData(dsId);
        });
  }

  public boolean updateDataSource(DataSource datasource, boolean validate) throws Exception {
    // No existence check is made here; routing depends only on the connector named by the given
    // datasource.
    return request(datasource.getConnector(), connectorManager -> {
      return connectorManager.updateDataSource(datasource, validate);
    });
  }

  public Collection<Connector> getConnectorsValues() {
    // Same fan-out as getConnectorTypesByCategory; results go into a list, so nothing is merged.
    return managers.values()
      .stream()
      .map(wrapper -> request(wrapper, connectorManager -> connectorManager.getConnectors()))
      .flatMap(l -> l.stream())
      .collect(Collectors.toList());
  }

  public ConnectorDb getConnectorDb(String dsId) throws Exception {
    Optional<DataSource> dataSource = getDataSource(dsId);
    if (!dataSource.isPresent()) {
      throw new IOException("Data source id='" + dsId + "' not found.");
    }

    return request(dataSource.get().getConnector(), connectorManager -> {
      return connectorManager.getConnectorDb(dsId);

    });
  }

  public void reset(String dsId) throws Exception {
    Optional<DataSource> dataSource = getDataSource(dsId);
    if (!dataSource.isPresent()) {
      throw new IOException("Data source id='" + dsId + "' not found.");
    }

    run(dataSource.get().getConnector(), connectorManager -> {
      // Controller and collection are passed as null, so only the datasource ID selects what the
      // manager resets.
      connectorManager.reset(null, null, dsId);
    });
  }

  public DataSource validateDataSource(DataSource ds, boolean removeUnknownProps, boolean verifyAccess)
    throws DatasourceValidationException {
    ConnectorManagerWrapper wrapper = null;

    try {
      // If get throws a SystemException, it is reported as a DatasourceValidationException whose
      // ValidationError names the "connector" field and the value given.
      wrapper = get(ds.getConnector());
    } catch (SystemException e) {
      throw new DatasourceValidationException("Connector '" + ds.getConnector() + "' not found.",
        new ValidationError("connector", ds.getConnector(), "value.not.allowed"));
    }

    return request(wrapper, connectorManager -> {
      return connectorManager.validateDataSource(ds, removeUnknownProps, verifyAccess);
    });
  }

  public Map<String, Object> getCumulativeHistory(String dsId) throws Exception {
    Optional<DataSource> dataSource = getDataSource(dsId);
    if (!dataSource.isPresent()) {
      throw new IOException("Data source id='" + dsId + "' not found.");
    }

    // Same resolve-then-route pattern as removeDataSource; the history methods all fail with
    // IOException for unknown IDs.
    return request(dataSource.get().getConnector(), connectorManager -> {
      return connectorManager.getCumulativeHistory(dsId);
    });
  }

  public List<Map<String, Object>> getHistory(String dsId) throws Exception {
    Optional<DataSource> dataSource = getDataSource(dsId);
    if (!dataSource.isPresent()) {
      throw new IOException("Data source id='" + dsId + "' not found.");
    }

    return request(dataSource.get().getConnector(), connectorManager -> {
      return connectorManager.getHistory(dsId);
    });
  }

  public void removeHistory(String dsId) throws Exception {
    Optional<DataSource> dataSource = getDataSource(dsId);
    if (!dataSource.isPresent()) {
      throw new IOException("Data source id='" + dsId + "' not found.");
    }

    run(dataSource.get().getConnector(), connectorManager -> {
      connectorManager.removeHistory(dsId);
    });
  }

  public List<com.ixsadex.connectors.Error> finishAllJobs(String connectorController,
                                                             String collection,
                                                             boolean abort, long wait) {
    // Declares no checked exception; the manager's list is returned as it is, and an unknown
    // controller raises get's unchecked not-found error.
    return request(connectorController, connectorManager -> {
        return connectorManager.finishAllJobs(connectorController, collection, abort, wait);
      });
  }

  public boolean exists(String dsId) {
    // Lists every datasource of every manager; a manager that fails to list is skipped, so its
    // datasources read as absent.
    return getDataSources().stream()
      .filter((ds) -> ds.getId().equals(dsId))
      .findFirst()
      .isPresent();
  }
}
