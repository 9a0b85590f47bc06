package com.ixsadex.apollo.message.resources.blobs;

/**
 * A handler's answer to a blob event: whether post-processing succeeded, and a message.
 */
public class BlobResourceMessageResult {
  private final boolean success;
  private final String message;

  public BlobResourceMessageResult(boolean success, String message) {
    this.success = success;
    this.message = message;
  }

  public boolean isSuccess() {
    return success;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return "BlobResourceMessageResult{success=" + success + ", message='" + message + "'}";
  }
}
