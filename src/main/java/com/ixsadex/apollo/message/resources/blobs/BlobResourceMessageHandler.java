package com.ixsadex.apollo.message.resources.blobs;

/**
 * Processes blob events and answers them with set().
 */
public interface BlobResourceMessageHandler {
  void handleBlobResourceEvent(BlobResourceMessage event);
}
