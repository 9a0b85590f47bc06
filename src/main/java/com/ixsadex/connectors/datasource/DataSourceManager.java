/*
 * Abstract base for managing data sources and notifying listeners of their events. The public add,
 * update and get methods pass straight to the abstract doAdd, doUpdate and doGet hooks, so
 * subclasses put their storage logic in those hooks. Listing, removal and listener registration
 * are left wholly to subclasses. The four-argument fireListeners builds an event and hands it to
 * the abstract single-event overload.
 */
package com.ixsadex.connectors.datasource;

import com.ixsadex.connectors.models.DataSource;

import java.util.List;

public abstract class DataSourceManager {

  public boolean addDataSource(DataSource ds) throws Exception {
    return doAddDataSource(ds);
  }

  public boolean updateDataSource(DataSource ds) throws Exception {
    return doUpdateDataSource(ds);
  }

  public DataSource getDataSource(String dsId) throws Exception {
    return doGetDataSource(dsId);
  }

  /**
   * Converts type and status with toString() so the event carries their text form rather than the
   * values themselves.
   */
  public void fireListeners(DataSourceEvent.Type type, DataSourceEvent.Status status, String msg, DataSource ds) throws Exception {
    fireListeners(new DataSourceEvent(type.toString(), status.toString(), msg, ds));
  }

  public abstract void addListener(DataSourceListener listener);

  public abstract void removeListener(DataSourceListener listener);

  public abstract List<DataSource> getDataSources() throws Exception;

  public abstract List<DataSource> getDataSources(String type) throws Exception;

  public abstract List<String> listDataSources(String type) throws Exception;

  public abstract boolean removeDataSource(String dsId) throws Exception;

  public abstract boolean doUpdateDataSource(DataSource ds) throws Exception;

  public abstract DataSource doGetDataSource(String dsId) throws Exception;

  public abstract List<String> removeDataSources(String type) throws Exception;

  public abstract boolean doAddDataSource(DataSource ds) throws Exception;

  public abstract void fireListeners(DataSourceEvent event);
}
