package com.ixsadex.apollo.pipeline;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.util.BlobPathUtils;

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

/**
 * Uploads classpath resources named by getBlobData into the blob store under getBlobPrefix. It
 * skips ids already present and links each newly uploaded blob.
 */
public abstract class AbstractBlobsRegistrar {

  private final Logger LOG = LoggerFactory.getLogger(AbstractBlobsRegistrar.class);

  /**
   * A subclass that uses the Curator init must override this. Otherwise that init throws before
   * taking the lock or uploading anything.
   */
  public String getLockZnode() {
    throw new UnsupportedOperationException();
  }

  public void init(CuratorComponent curatorComponent, BlobClientResource blobClientResource, LinkManager linkManager) throws Exception, RESTError {

    // Only FILE blobs under the prefix count as existing.
    Supplier<Set<String>> blobIdListSupplier = () -> {
      BlobFilterParams filterParams = new BlobFilterParams();
      filterParams.setBlobType(BlobResourceType.FILE.getName());
      Set<String> existingBlobIdentifiers =
              blobClientResource.listBlobManifests(getBlobPrefix(), false, false, filterParams)
                      .stream()
                      .map(b -> b.getId())
                      .collect(Collectors.toSet());
      return existingBlobIdentifiers;
    };

    BiConsumer<BlobToUpload, InputStream> blobToUploadInputStreamBiConsumer = (blob, inputStream) ->
      blobClientResource.putBlob(
              blob.id,
              IfMatchHeader.BLOB_DEFAULT,
              blob.contentType,
              BlobResourceType.FILE.getName(),
              blob.metadata,
              true,
              "both",
              inputStream
      );

    // The inter-process mutex covers the listing and all uploads together. Two processes therefore
    // cannot both see a blob as missing and both upload it.
    InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), getLockZnode());

    lock.acquire();
    try {
      uploadBlobs(blobIdListSupplier, blobToUploadInputStreamBiConsumer, linkManager);
    } finally {
      // Released even when an upload fails, so other processes are not blocked.
      lock.release();
    }
  }

  /**
   * This path takes no lock. Concurrent callers can both find a blob missing and both upload it.
   */
  public void init(FusionClient fusionClient, LinkManager linkManager) throws RESTError {

    Supplier<Set<String>> blobListSupplier = () -> {
      BlobFilterParams filterParams = new BlobFilterParams();
      filterParams.setBlobType(BlobResourceType.FILE.getName());
      Set<String> existingBlobIdentifiers =
              fusionClient.target(BlobClientResource.class).get(resource ->
                  resource.listBlobManifests(getBlobPrefix(), false, false, filterParams))
                      .get()
                      .stream()
                      .map(blob -> blob.getId())
                      .collect(Collectors.toSet());
      return existingBlobIdentifiers;
    };

    BiConsumer<BlobToUpload, InputStream> blobInputStreamBiConsumer = (blob, inputStream) ->
      fusionClient.target(BlobClientResource.class).get(resource -> resource.putBlob(
              blob.id,
              IfMatchHeader.BLOB_DEFAULT,
              blob.contentType,
              BlobResourceType.FILE.getName(),
              blob.metadata,
              true,
              "both",
              inputStream
      ));

    uploadBlobs(blobListSupplier, blobInputStreamBiConsumer, linkManager);
  }

  /**
   *
   * @param currentBlobsIdentifiers a Supplier that gets the current list of the identifiers of the blobs in the store
   * @param uploadBlobInputStream a Consumer that uploads the given blob
   * @param linkManager links that are created
   * @throws RESTError something went wrong
   */
  private void uploadBlobs(Supplier<Set<String>> currentBlobsIdentifiers, BiConsumer<BlobToUpload, InputStream> uploadBlobInputStream, LinkManager linkManager) throws RESTError {
    // Every resource is opened before the first upload. A missing one throws IllegalStateException
    // and nothing is uploaded.
    try {
      // Listed once, so blobs added by others during the loop are not seen.
      Set<String> currentBlobIdentifiers = currentBlobsIdentifiers.get();
      for (BlobToUpload blob : blobsToUpload()) {
        if (!currentBlobIdentifiers.contains(blob.id)) {
          // Closes the stream of each uploaded blob. A close failure is only logged and the loop
          // continues.
          try (InputStream is = blob.is) {
            LOG.info("Uploading blob '"+blob.id+"'");
            uploadBlobInputStream.accept(blob, is);
            Link blobLink = getBlobLink(blob);
            // The link is added only after the upload returns. A failed upload skips it.
            linkManager.addLinkIfNotExists(blobLink);
          } catch (IOException e) {
            LOG.warn("Got IOException closing the stream", e);
          }
        } else {
          LOG.debug("Blob '"+blob.id+"' already exists, not uploading");
          try {
            blob.is.close();
          } catch (IOException e) {
            LOG.warn("Got IOException closing the stream", e);
          }
        }
      }
    } catch (RESTError e) {
      // The first RESTError from listing or any upload stops the remaining blobs. Blobs already
      // uploaded stay in place.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not upload blobs", e);
    }
  }

  /**
   * Return the Link that should be created after this blob is uploaded
   * @param blob the blob to be uploaded
   * @return the Link that should be created after this blob is uploaded
   */
  public abstract Link getBlobLink(BlobToUpload blob);

  public abstract Map<String, String> getBlobData();

  /**
   * The resource path is parent plus key. The blob id is prefix, path separator, then key. Upload
   * order follows the iteration order of getBlobData.
   */
  private List<BlobToUpload> blobsToUpload()  {
    List<BlobToUpload> result = new LinkedList<>();
    for (Map.Entry<String, String> entry : getBlobData().entrySet()) {
      String resource = getResourceParentPath() + entry.getKey();
      InputStream is = getClass().getResourceAsStream(resource);
      if (is == null) {
        throw new IllegalStateException("Could not find blob " + resource);
      }
      LOG.info(String.format("Found the blob %s", resource));
      result.add(new BlobToUpload(getBlobPrefix() + BlobPathUtils.PATH_SEPARATOR_STRING_VALUE + entry.getKey(),
              entry.getValue(),
              new BlobMetadata(),
              is));
    }
    return result;
  }

  /**
   *
   * @return path resolvable with getResourceAsStream(String name) on the runtime class of this registrar
   */
  protected abstract String getResourceParentPath();

  /**
   *
   * @return the "prefix" path to prepend to all blob names to be imported, e.g. autocomplete
   */
  protected abstract String getBlobPrefix();

  /**
   * Holds an open stream until uploadBlobs closes it.
   */
  protected static class BlobToUpload {
    final String id, contentType;
    final BlobMetadata metadata;
    final InputStream is;
    public BlobToUpload(String id, String contentType, BlobMetadata metadata, InputStream is) {
      this.id = id;
      this.contentType = contentType;
      this.metadata = metadata;
      this.is = is;
    }
    public String getId() {
      return id;
    }

    public String getContentType() {
      return contentType;
    }

    public BlobMetadata getMetadata() {
      return metadata;
    }

    public InputStream getIs() {
      return is;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("BlobToUpload{");
      sb.append("id='").append(id).append('\'');
      sb.append(", contentType='").append(contentType).append('\'');
      sb.append(", metadata=").append(metadata);
      sb.append('}');
      return sb.toString();
    }
  }

  /**
   * Own interfaces so that lambdas can throw the checked RESTError.
   */
  @FunctionalInterface
  public interface Supplier<T> {
    T get() throws RESTError;
  }

  @FunctionalInterface
  public interface BiConsumer<T, U> {
    void accept(T t, U u) throws RESTError;
  }
}
