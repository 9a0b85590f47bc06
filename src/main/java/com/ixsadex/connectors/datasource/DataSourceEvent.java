package com.ixsadex.connectors.datasource;

import com.ixsadex.connectors.models.DataSource;

/**
 * A change to a datasource (added, updated, removed) and whether it succeeded, as passed to
 * {@link DataSourceListener}s. Type and status are carried as their names.
 */
public class DataSourceEvent {

  public enum Type {
    ADD,
    UPDATE,
    REMOVE
  }

  public enum Status {
    OK,
    EXCEPTION
  }

  private final String type;
  private final String status;
  private final String message;
  private final DataSource dataSource;

  public DataSourceEvent(String type, String status, String message, DataSource dataSource) {
    this.type = type;
    this.status = status;
    this.message = message;
    this.dataSource = dataSource;
  }

  public DataSourceEvent(String type, String status, DataSource dataSource) {
    this(type, status, null, dataSource);
  }

  public String getType() {
    return type;
  }

  public String getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  @Override
  public String toString() {
    return "DataSourceEvent{type=" + type + ", status=" + status + (message != null ? ", message=" + message : "")
        + ", dataSource=" + (dataSource != null ? dataSource.getId() : null) + "}";
  }
}
