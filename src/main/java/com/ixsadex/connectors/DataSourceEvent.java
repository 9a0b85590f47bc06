package com.ixsadex.connectors;

import com.ixsadex.common.models.DataSource;

/**
 * A change to a datasource of a classic connector plugin, as passed to a {@link ConnectorListener}:
 * the datasource event of {@link com.ixsadex.connectors.datasource.DataSourceEvent}, carrying the
 * classic plugins' {@link DataSource}.
 */
public class DataSourceEvent extends com.ixsadex.connectors.datasource.DataSourceEvent {

  public DataSourceEvent(String type, String status, String message, DataSource dataSource) {
    super(type, status, message, dataSource);
  }

  @Override
  public DataSource getDataSource() {
    return (DataSource) super.getDataSource();
  }
}
