/*
 * Checks an uploaded web application archive against the running application's version when a POST
 * or PUT blob message arrives, and answers the message with a success or failure result. handle
 * chooses by action. handleWebappUpload reads the version from the archive's manifest and compares
 * it with ConfigurationComponent.getAppVersion. An archive whose version does not match is removed
 * from the BlobStore before the failure is returned.
 */
package com.ixsadex.apollo.blob.message.handler;

import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.util.ManifestUtils;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.message.resources.blobs.BlobResourceMessage;
import com.ixsadex.apollo.message.resources.blobs.BlobResourceMessageResult;
import com.ixsadex.apollo.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that handles Blob resource messages surrounding webapp blobs (aka packaged war files).
 */
public class WebappMessageHandler {

  private static final Logger logger = LoggerFactory.getLogger(WebappMessageHandler.class);

  private final BlobStore blobStore;
  private final ConfigurationComponent configurationComponent;

  /**
   * Constructor.
   *
   * @param blobStore the blob store
   * @param configurationComponent configuration component, used for getting the version of fusion
   */
  public WebappMessageHandler(final BlobStore blobStore,
                              final ConfigurationComponent configurationComponent) {
    this.blobStore = blobStore;
    this.configurationComponent = configurationComponent;
  }

  /**
   * Handle Blob resource message.
   *
   * @param event Blob resource message
   */
  public void handle(BlobResourceMessage event) {
    final Blob blob = event.getBlob();
    final String action = event.getAction();
    // Every message gets exactly one result set on it; actions other than POST and PUT succeed
    // without any check.
    if ("POST".equals(action) || "PUT".equals(action)) {
      BlobResourceMessageResult result = null;
      try {
        result = handleWebappUpload(blob);
      } catch (IOException e) {
        // A read failure rejects the upload instead of letting it through, but the blob is not
        // deleted on this path.
        logger.warn("Got exception checking webapp version", e);
        result = new BlobResourceMessageResult(false, "Got exception checking webapp version: " + e.getMessage());
      }
      event.set(result);
    } else {
      event.set(new BlobResourceMessageResult(true, "OK"));
    }
  }

  private BlobResourceMessageResult handleWebappUpload(Blob blob) throws IOException {
    try (InputStream is = blob.open()) {
      BufferedInputStream bis = new BufferedInputStream(is);
      final String fusionVersion = configurationComponent.getAppVersion();
      final Optional<String> warVersion = ManifestUtils.readFusionVersionFromManifest(bis);
      // The rest of the stream is read to its end after the manifest lookup, before
      // try-with-resources closes it.
      IOUtils.drainInputStream(bis);
      // An archive with no version in its manifest is accepted. Example: app version 5.1 with
      // manifest version 4.2 deletes the blob and returns a failure naming both versions, while
      // equal versions fall through to OK.
      if (warVersion.isPresent() && !fusionVersion.equals(warVersion.get())) {
        deleteBlob(blob);
        return new BlobResourceMessageResult(
                false, "Version mismatch, war file is built for " + warVersion.get() +
                " and can not be run on " + fusionVersion
        );
      }
    }
    return new BlobResourceMessageResult(true, "OK");
  }

  /**
   * Delete blob.
   *
   * @param blob Blob
   */
  private void deleteBlob(Blob blob) {
    try {
      // A failed delete is only logged, so the caller still gets the mismatch result.
      blobStore.deleteBlob(blob.getId(), blob.getVersion());
    } catch (IOException e) {
      logger.warn("Could not remove invalid war file " + blob.getId(), e);
    }
  }
}
