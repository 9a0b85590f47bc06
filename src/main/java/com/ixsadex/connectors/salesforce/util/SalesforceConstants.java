/*
 * Holds the shared constants of the Salesforce connector. The TypeTokens give Gson the target type
 * for each response DTO, and the connector name forms the last segment of the crawl database
 * folder.
 */
package com.ixsadex.connectors.salesforce.util;

import com.google.gson.reflect.TypeToken;
import com.ixsadex.connectors.salesforce.dto.SalesforceAccessTokenDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceQueryPageDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceSObjectDescribeDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceSObjectList;

import java.io.File;
import java.lang.reflect.Type;

/**
 * Constants of the Salesforce connector: the Gson types responses are read into, and where the
 * crawl databases live.
 */
public final class SalesforceConstants {

  /**
   * Used as the last path segment of CRAWLDB_FOLDER.
   */
  public static final String CONNECTOR_NAME = "lucid.salesforce";

  /**
   * Captured through anonymous TypeToken subclasses so they can be passed to Gson's fromJson as
   * Type values.
   */
  public static final Type SALESFORCE_QUERY_PAGE_TYPE = new TypeToken<SalesforceQueryPageDTO>() {}.getType();
  public static final Type SALESFORCE_ACCESS_TOKEN_TYPE = new TypeToken<SalesforceAccessTokenDTO>() {}.getType();
  public static final Type SALESFORCE_SOBJECT_DESCRIBE_TYPE = new TypeToken<SalesforceSObjectDescribeDTO>() {}.getType();
  public static final Type SALESFORCE_SOBJECT_LIST_TYPE = new TypeToken<SalesforceSObjectList>() {}.getType();

  /** {connectors data dir}/crawldb/lucid.salesforce */
  public static final String CRAWLDB_FOLDER = System.getProperty("apollo.connectors.data", "data/connectors")
      + File.separator + "crawldb" + File.separator + CONNECTOR_NAME;

  /**
   * Private so the class is never instantiated.
   */
  private SalesforceConstants() {
  }
}
