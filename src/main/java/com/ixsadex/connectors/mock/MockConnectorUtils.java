package com.ixsadex.connectors.mock;

import com.ixsadex.common.models.DataSource;

import java.io.File;

/**
 * Builds mock datasources for tests.
 */
public final class MockConnectorUtils {

  public static final String MOCK_CONNECTOR = "lucid.mock";

  private MockConnectorUtils() {
  }

  /**
   * A "file" datasource of the mock connector on the temp directory that runs for the given time
   * (ms) or emits the given number of documents; a negative value leaves that property unset.
   */
  public static DataSource getMockFSDS(String id, long time, long count) {
    DataSource ds = new DataSource(id, MOCK_CONNECTOR, "file");
    ds.setProperty("url", new File(System.getProperty("java.io.tmpdir")).toURI().toString());
    if (time >= 0) {
      ds.setProperty("time", time);
    }
    if (count >= 0) {
      ds.setProperty("count", count);
    }
    ds.setProperty("verify_access", false);
    return ds;
  }
}
