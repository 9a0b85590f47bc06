package com.ixsadex.apollo.pipeline.parse.api;

import java.io.IOException;

/**
 * Thrown when parsers nest (archives in archives, attachments of attachments) deeper than allowed.
 */
public class MaximumDepthException extends IOException {
  private static final long serialVersionUID = 1L;

  private final Integer depth;

  public MaximumDepthException(String message, Integer depth) {
    super(message + " (depth " + depth + ")");
    this.depth = depth;
  }

  public Integer getDepth() {
    return depth;
  }
}
