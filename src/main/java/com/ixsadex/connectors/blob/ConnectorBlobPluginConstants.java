package com.ixsadex.connectors.blob;

/**
 * A class for constants used with Connector Blob Plugins
 */
public class ConnectorBlobPluginConstants {
  /**
   * Metadata keys used both when writing blob metadata and in blob filter queries.
   */
  public static final String CONNECTOR_NAME_KEY = "connectorName";
  public static final String CONNECTOR_VERSION_KEY = "connectorVersion";
  public static final String CONNECTORS_SDK_VERSION_KEY = "connectorsSDKVersion";

  public static final String CONNECTOR_TYPE_KEY = "connectorType";
}
