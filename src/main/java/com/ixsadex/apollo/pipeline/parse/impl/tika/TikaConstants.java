package com.ixsadex.apollo.pipeline.parse.impl.tika;

/**
 * Metadata names the Tika parsing adds to documents.
 */
public final class TikaConstants {
  /** The path of an embedded resource inside its container. */
  public static final String EMBEDDED_RESOURCE_PATH = "X-Fusion-Embedded-Resource-Path";
  /** Set when more embedded resources were found than are allowed. */
  public static final String EMBEDDED_RESOURCE_LIMIT_REACHED = "X-Fusion-Embedded-Resource-Limit-Reached";
  /** Set when the text of a document was cut at the write limit. */
  public static final String WRITE_LIMIT_REACHED = "X-Fusion-Write-Limit-Reached";

  private TikaConstants() {
  }
}
