package com.ixsadex.apollo.message.resources.blobs;

import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.message.FutureMessage;

/**
 * Posted after a blob is created or changed, so that handlers for its resource type can process
 * it (install a plugin, a JDBC driver, a web app...). The poster waits for the result.
 */
public class BlobResourceMessage extends FutureMessage<BlobResourceMessageResult> {
  private final Blob blob;
  private final String action;

  public BlobResourceMessage(Blob blob, String action) {
    this.blob = blob;
    this.action = action;
  }

  public Blob getBlob() {
    return blob;
  }

  /** The HTTP method that changed the blob, e.g. "PUT". */
  public String getAction() {
    return action;
  }

  @Override
  public String toString() {
    return "BlobResourceMessage{blob=" + blob.getId() + ", action='" + action + "'}";
  }
}
