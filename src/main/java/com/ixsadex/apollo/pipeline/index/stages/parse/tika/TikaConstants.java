package com.ixsadex.apollo.pipeline.index.stages.parse.tika;

/**
 * Metadata names the Tika parsing stage adds to documents (the same as the parser's).
 */
public final class TikaConstants {
  public static final String EMBEDDED_RESOURCE_PATH = com.ixsadex.apollo.pipeline.parse.impl.tika.TikaConstants.EMBEDDED_RESOURCE_PATH;
  public static final String EMBEDDED_RESOURCE_LIMIT_REACHED = com.ixsadex.apollo.pipeline.parse.impl.tika.TikaConstants.EMBEDDED_RESOURCE_LIMIT_REACHED;
  public static final String WRITE_LIMIT_REACHED = com.ixsadex.apollo.pipeline.parse.impl.tika.TikaConstants.WRITE_LIMIT_REACHED;

  private TikaConstants() {
  }
}
