/*
 * Keeps each experiment's ExperimentState as a JSON blob named "experiment-" plus its id, read and
 * written with the codehaus Jackson mapper. getState returns null when no blob exists. saveState
 * replaces the blob by deleting it and then writing it again, and if that write fails it tries to
 * put the old bytes back.
 */
package com.ixsadex.experiment;

import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.models.ExperimentState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ExperimentStateStore {
  private static final Logger LOG = LoggerFactory.getLogger(ExperimentStateStore.class);

  private final BlobStore blobStore;
  private final ObjectMapper mapper;

  @Inject
  public ExperimentStateStore(BlobStore blobStore, ObjectMapper mapper) {
    this.blobStore = blobStore;
    this.mapper = mapper;
  }

  public ExperimentState getState(String experimentId) throws Exception {
    String blobId = "experiment-" + experimentId;
    Optional<Blob> b = this.blobStore.getBlob(blobId);
    if (!b.isPresent()) {
      LOG.info("No previous data for " + blobId);
      return null;
    }
    LOG.info("Loading previous data for " + blobId);
    InputStream is = null;
    try {
      is = b.get().open();
      // The blob stream is closed in the finally block whether parsing succeeds or not.
      return this.mapper.readValue(is, ExperimentState.class);
    } finally {
      if (is != null)
        is.close();
    }
  }

  public void saveState(String experimentId, ExperimentState state) throws Exception {
    String blobId = "experiment-" + experimentId;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Serialization happens first, so a state that cannot be written as JSON fails before the
    // stored blob is touched.
    this.mapper.writeValue(baos, state);
    // The old blob is deleted before the new one is written; if putBlob fails, the old contents
    // are written back.
    Optional<Blob> old = this.blobStore.getBlob(blobId);
    // Stays null when no blob existed, and in that case a failed write has nothing to restore.
    byte[] previous = null;
    if (old.isPresent()) {
      InputStream is = old.get().open();
      try {
        previous = ByteStreams.toByteArray(is);
      } finally {
        is.close();
      }
    }
    this.blobStore.deleteBlob(blobId, -1L);
    try {
      this.blobStore.putBlob(blobId, -1L, "application/json", Collections.emptyMap(), new ByteArrayInputStream(baos.toByteArray()));
    } catch (Exception e) {
      if (previous != null) {
        try {
          this.blobStore.putBlob(blobId, -1L, "application/json", Collections.emptyMap(), new ByteArrayInputStream(previous));
        } catch (Exception restoreError) {
          LOG.error("Could not restore previous data for " + blobId, restoreError);
        }
      }
      // The write's own exception is rethrown even when the restore succeeds; a failed restore is
      // only logged.
      throw e;
    }
    LOG.info("Saved " + state.getVariantStates().size() + " values to " + blobId);
  }

  public void deleteState(String experimentId) throws Exception {
    this.blobStore.deleteBlob("experiment-" + experimentId, -1L);
  }
}
