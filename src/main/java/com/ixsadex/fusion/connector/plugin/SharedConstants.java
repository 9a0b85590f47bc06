package com.ixsadex.fusion.connector.plugin;

/**
 * Names shared by the connectors service and its plugins.
 */
public final class SharedConstants {

  /**
   * Logging-context field that carries the id of the API request a call belongs to.
   */
  public static final String FUSION_REQUEST_ID_CTX = "fusionRequestId";

  private SharedConstants() {
  }
}
