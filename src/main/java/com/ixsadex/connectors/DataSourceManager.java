package com.ixsadex.connectors;

import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.delegate.ConnectorDelegate;

/**
 * The datasources of one connector as the classic connectors read them: the connector's
 * datasource from the datasource store, in the classic model.
 */
public class DataSourceManager {

  private final ConnectorDelegate delegate;

  public DataSourceManager(ConnectorDelegate delegate) {
    this.delegate = delegate;
  }

  /** The connector's datasource, or null when it has none with the id. */
  public DataSource getDataSource(String dsId) throws Exception {
    com.ixsadex.connectors.models.DataSource ds = delegate.getDataSource(dsId);
    return ds == null ? null : new DataSource(ds);
  }
}
