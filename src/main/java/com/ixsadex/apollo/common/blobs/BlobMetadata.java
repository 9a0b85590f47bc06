package com.ixsadex.apollo.common.blobs;

import java.util.HashMap;
import java.util.Map;

/**
 * User metadata of a blob, key to value. On the wire each entry is a "fusion-blob-" header.
 */
public class BlobMetadata extends HashMap<String, String> {
  private static final long serialVersionUID = 1L;

  public static final String HIDDEN = "hidden";

  public BlobMetadata() {
  }

  public BlobMetadata(Map<String, String> metadata) {
    if (metadata != null) {
      putAll(metadata);
    }
  }

  /** Hidden blobs are left out of blob listings unless the caller asks for them. */
  public BlobMetadata setHidden(boolean hidden) {
    put(HIDDEN, Boolean.toString(hidden));
    return this;
  }

  public boolean isHidden() {
    return Boolean.parseBoolean(get(HIDDEN));
  }
}
