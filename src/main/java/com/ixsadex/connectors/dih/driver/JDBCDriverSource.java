package com.ixsadex.connectors.dih.driver;

import java.io.IOException;
import java.util.List;

/**
 * Source of the available JDBC drivers.
 */
public interface JDBCDriverSource {

  /**
   * Returns the drivers available for the given collection. May be empty, and may throw
   * IOException.
   */
  List<DriverContext> getAll(String collection) throws IOException;
}
