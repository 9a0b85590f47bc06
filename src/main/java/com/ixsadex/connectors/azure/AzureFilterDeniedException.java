package com.ixsadex.connectors.azure;

/**
 * Thrown for an Azure item that the datasource's include/exclude filters reject, so it is skipped
 * rather than fetched.
 */
public class AzureFilterDeniedException extends Exception {

  private static final long serialVersionUID = 1L;

  public AzureFilterDeniedException() {
    super("Item denied by the datasource filters");
  }
}
