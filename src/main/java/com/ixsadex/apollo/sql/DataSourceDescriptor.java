package com.ixsadex.apollo.sql;

import java.util.Objects;

/**
 * What identifies a JDBC data source: driver class, connection URL, credentials and validation
 * query timeout (seconds). Used as a cache key, so equal descriptors share one pool.
 */
public class DataSourceDescriptor {
  private final String driver;
  private final String connection;
  private final String username;
  private final String password;
  private final Integer validationQueryTimeout;

  public DataSourceDescriptor(String driver, String connection, String username, String password,
                              Integer validationQueryTimeout) {
    this.driver = driver;
    this.connection = connection;
    this.username = username;
    this.password = password;
    this.validationQueryTimeout = validationQueryTimeout;
  }

  public String getDriver() {
    return driver;
  }

  public String getConnection() {
    return connection;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  /** Seconds; -1 (no timeout) when not set. */
  public int getValidationQueryTimeout() {
    return validationQueryTimeout == null ? -1 : validationQueryTimeout;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof DataSourceDescriptor)) return false;
    DataSourceDescriptor that = (DataSourceDescriptor) o;
    return Objects.equals(driver, that.driver) && Objects.equals(connection, that.connection)
        && Objects.equals(username, that.username) && Objects.equals(password, that.password)
        && Objects.equals(validationQueryTimeout, that.validationQueryTimeout);
  }

  @Override
  public int hashCode() {
    return Objects.hash(driver, connection, username, password, validationQueryTimeout);
  }

  /** Leaves the password out. */
  @Override
  public String toString() {
    return "DataSourceDescriptor{driver='" + driver + "', connection='" + connection + "', username='" + username + "'}";
  }
}
