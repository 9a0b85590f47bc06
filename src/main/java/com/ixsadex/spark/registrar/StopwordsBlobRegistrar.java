/*
 * Once the application reports ready, uploads the bundled stopword files as blobs unless a blob
 * with the same id already exists, and links each new blob into the _shared group. A ZooKeeper
 * mutex under /locks/StopwordsBlobRegistrar serialises this across processes, so nodes starting
 * together take turns. blobsToUpload opens every classpath resource up front, so uploadBlobs must
 * close each stream whether it uploads it or not.
 */
package com.ixsadex.spark.registrar;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.BlobCollectionRegistrar;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class StopwordsBlobRegistrar {
  
  private final Logger LOG = LoggerFactory.getLogger(StopwordsBlobRegistrar.class);
  
  private static final String LOCK_ZNODE =
      "/locks/" + StopwordsBlobRegistrar.class.getSimpleName();
  
  private static final String QUICKSTART_BLOBS_PREFIX = "stopwords/";
  
  @WhenReady
  public void init(CuratorComponent curatorComponent, BlobClientResource blobClientResource,
                   LinkManager linkManager, BlobCollectionRegistrar blobResourceManager) throws Exception, RESTError {
    // Acquire lock
    InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), LOCK_ZNODE);
    // This call blocks, with no timeout, until the mutex is held.
    lock.acquire();
    try {
      uploadBlobs(blobClientResource, linkManager);
    } finally {
      // The lock is released in finally so that a failed upload does not leave other nodes
      // waiting.
      lock.release();
    }
  }
  
  private void uploadBlobs(BlobClientResource blobClientResource, LinkManager linkManager) throws RESTError {
    // Existing ids are read once, before any upload, into a set used for the per-blob membership
    // check.
    try {
      // Get list of currently existing blobs
      Set<String> currentBlobIdentifiers = blobClientResource.listBlobManifests(null, false, false,
          new BlobFilterParams()).stream()
          .map(b -> b.getId())
          .collect(Collectors.toSet());

      for (BlobToUpload blob : blobsToUpload()) {
        if (!currentBlobIdentifiers.contains(blob.id)) {
          // Try-with-resources closes the stream after putBlob even if putBlob throws; an
          // IOException here is logged and the loop moves on to the next blob.
          try (InputStream is = blob.is) {
            LOG.info("Uploading blob '" +  blob.id + "'");
            blobClientResource.putBlob(blob.id,
                IfMatchHeader.BLOB_DEFAULT,
                blob.contentType,
                BlobResourceType.FILE.getName(),
                blob.metadata,
                true,
                "both",
                is);
            // Only blobs uploaded in this pass are linked into the _shared group as IsPartOf.
            linkManager.addLinkIfNotExists(FusionResource.blob(blob.id), FusionResource.group("_shared"), LinkType.IsPartOf);

          } catch (IOException e) {
            LOG.warn("Got IOException closing the stream", e);
          }
        } else {
          LOG.debug("Blob '" +  blob.id + "' already exists, not uploading");
          try {
            // Skipped blobs still had their stream opened by blobsToUpload, so it is closed here.
            blob.is.close();
          } catch (IOException e) {
            LOG.warn("Got IOException closing the stream", e);
          }
        }
      }
    }
    catch (RESTError e) {
      // Any RESTError from listing or uploading is rethrown as a 500, keeping the original error
      // as the cause.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not upload blobs", e);
    }
  }

  /**
   * Maps each resource file name to its content type; with the prefix, the key is both the
   * classpath path and the blob id, for example stopwords/large_stopwords_en.txt.
   */
  private static Map<String, String> QUICKSTART_BLOBS = ImmutableMap.of(
      "large_stopwords_en.txt", "text/plain"
  );
  
  private List<BlobToUpload> blobsToUpload() {
    List<BlobToUpload> result = new LinkedList<>();
    for (Map.Entry<String, String> entry : QUICKSTART_BLOBS.entrySet()) {
      InputStream is = getClass().getResourceAsStream("/" + QUICKSTART_BLOBS_PREFIX + entry.getKey());
      // A missing resource throws before any blob is uploaded, because every stream is opened
      // before the loop starts.
      if (is == null) {
        throw new IllegalStateException("Could not find blob " + entry.getKey());
      }

      result.add(new BlobToUpload(QUICKSTART_BLOBS_PREFIX + entry.getKey(), entry.getValue(), new BlobMetadata(), is));
    }

    return result;
  }
  
  /**
   * Holds one pending upload, whose stream must be closed by whoever consumes it.
   */
  protected static class BlobToUpload {
    final String id;
    final String contentType;
    final BlobMetadata metadata;
    final InputStream is;
  
    public BlobToUpload(String id, String contentType, BlobMetadata metadata, InputStream is) {
      this.id = id;
      this.contentType = contentType;
      this.metadata = metadata;
      this.is = is;
    }
  }
}
