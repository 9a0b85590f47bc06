/*
 * Registers the Subversion data source type under the name subversion when the connector
 * initializes.
 */
package com.ixsadex.connectors.subversion;

import com.ixsadex.connectors.Connector;

public class SubversionConnector extends Connector {
  public static final String SUBVERSION_TYPE = "subversion";
  /**
   * JavaHL path last loaded, shared by all fetchers.
   */
  static public String previousJavahlPath = "";

  @Override
  public void init() {
    super.init();
    registerDataSourceType(SUBVERSION_TYPE, new SubversionType());
  }
}
