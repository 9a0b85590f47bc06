package com.ixsadex.connectors;

import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.datasource.DataSourceListener;

/**
 * Receives the datasource events of one connector: {@link #processEvent} drops the events of
 * other connectors' datasources and passes the rest on to both forms of filteredEvent (the
 * current datasource model, and the legacy one classic plugins use); a listener overrides the one
 * it needs. {@link #cc} is the connector the listener was added to.
 */
public abstract class ConnectorListener implements DataSourceListener {

  protected Connector cc;

  public void setConnector(Connector connector) {
    this.cc = connector;
  }

  public Connector getConnector() {
    return cc;
  }

  @Override
  public void processEvent(com.ixsadex.connectors.datasource.DataSourceEvent event) {
    com.ixsadex.connectors.models.DataSource ds = event.getDataSource();
    if (ds == null || cc == null || cc.getConfig() == null || !cc.getConfig().getName().equals(ds.getConnector())) {
      return;
    }
    filteredEvent(event);
    filteredEvent(new DataSourceEvent(event.getType(), event.getStatus(), event.getMessage(), toLegacy(ds)));
  }

  public void filteredEvent(com.ixsadex.connectors.datasource.DataSourceEvent event) {
  }

  public void filteredEvent(DataSourceEvent event) {
  }

  private static DataSource toLegacy(com.ixsadex.connectors.models.DataSource ds) {
    DataSource legacy = new DataSource(ds.getId(), ds.getConnector(), ds.getType());
    legacy.setPipeline(ds.getPipeline());
    legacy.setCollection(ds.getCollection());
    legacy.getProperties().putAll(ds.getProperties());
    return legacy;
  }
}
