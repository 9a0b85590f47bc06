package com.ixsadex.fusion.service;

import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.rest.IfMatchHeader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

/**
 * The blob store of the API, as the connectors-rpc process uses it for connector plugins. A blob
 * store that cannot be reached throws ClientResourceFactory.ServiceNotAvailableException.
 */
public class FusionBlobs {

  /** Blob metadata key that holds the connector (plugin id) of a plugin blob. */
  static final String CONNECTOR_NAME_KEY = "connectorName";

  private final FusionClient fusionClient;

  @Inject
  public FusionBlobs(FusionClient fusionClient) {
    this.fusionClient = fusionClient;
  }

  private FusionTarget<BlobClientResource> target() {
    return fusionClient.target(BlobClientResource.class);
  }

  /** Every connector plugin blob. */
  public Collection<Blob> getPluginBlobs() {
    return listPluginBlobs(BlobFilterParams.forType(BlobResourceType.CONNECTOR_PLUGIN));
  }

  /** The connector plugin blobs of one connector (plugin id). */
  public Collection<Blob> getPluginBlobManifests(String pluginId) {
    BlobFilterParams filter = BlobFilterParams.forType(BlobResourceType.CONNECTOR_PLUGIN);
    filter.put(CONNECTOR_NAME_KEY, pluginId);
    return listPluginBlobs(filter);
  }

  private Collection<Blob> listPluginBlobs(BlobFilterParams filter) {
    return value(target().get(resource -> resource.listBlobManifests(null, false, false, filter)));
  }

  /** The md5 of a blob's content, read from the blob's headers. */
  public String getMd5(String blobName) {
    Response response = value(target().get(resource -> resource.getBlobMetadata(blobName)));
    return response.getHeaderString("fusion-blob-md5");
  }

  /** The content of a blob; the caller closes the stream. */
  public InputStream getBlobInputStream(String blobName, String contentType) throws IOException {
    Response response = value(target().accepts(contentType).get(resource -> resource.getBlob(blobName)));
    return response.readEntity(InputStream.class);
  }

  public void putBlob(String blobName, String contentType, String blobType, BlobMetadata metadata,
                      boolean commit, String update, InputStream content) {
    value(target().get(resource -> resource.putBlob(blobName, IfMatchHeader.DEFAULT, contentType, blobType, metadata,
        commit, update, content)));
  }

  public void deleteBlob(String blobName) throws RESTError {
    target().run(resource -> resource.deleteFile(blobName, IfMatchHeader.DEFAULT, true)).throwIfFailed();
  }

  private static <T> T value(FusionValueResponse<T> response) {
    if (response.isSuccessful()) {
      return response.get();
    }
    RESTError error = response.getError();
    if (response.getStatusCode() == Response.Status.SERVICE_UNAVAILABLE.getStatusCode()) {
      throw new ClientResourceFactory.ServiceNotAvailableException("Blob store not available: " + error.getMessage(), error);
    }
    throw new IllegalStateException("Blob store call failed: " + error.getMessage(), error);
  }
}
