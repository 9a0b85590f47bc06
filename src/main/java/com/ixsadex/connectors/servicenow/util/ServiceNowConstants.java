package com.ixsadex.connectors.servicenow.util;

import java.io.File;

/**
 * Constants of the ServiceNow connector.
 */
public final class ServiceNowConstants {

  public static final String CONNECTOR_NAME = "lucid.servicenow";

  /**
   * Directory of the per-datasource crawl databases, ending with a separator:
   * {connectors data dir}/crawldb/lucid.servicenow/.
   */
  public static final String CRAWLDB_FOLDER = System.getProperty("apollo.connectors.data", "data/connectors")
      + File.separator + "crawldb" + File.separator + CONNECTOR_NAME + File.separator;

  private ServiceNowConstants() {
  }
}
