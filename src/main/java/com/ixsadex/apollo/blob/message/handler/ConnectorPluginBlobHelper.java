/*
 * Builds the metadata maps stored with connector plugin blobs, and the matching filters used to
 * look those blobs up in a BlobStore. The filters use the same resourceType and connectorName keys
 * that blobMetadata writes, so a blob saved with that metadata is found by them.
 */
package com.ixsadex.apollo.blob.message.handler;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.PluginConfiguration;
import com.ixsadex.connectors.models.PluginManifest;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public class ConnectorPluginBlobHelper {
  public static final String CONNECTOR_NAME_KEY = "connectorName";
  public static final String CONNECTOR_VERSION_KEY = "connectorVersion";
  public static final String CONNECTOR_TYPE_KEY = "connectorType";

  public static Collection<Blob> getConnectorBlobs(BlobStore blobStore) throws IOException {
    // Filters on resourceType alone, so blobs match whatever their bootstrapped value is.
    Map<String, String> nonBootstrapPluginsFilter = ImmutableMap.<String, String>builder()
        .put("resourceType", BlobResourceType.CONNECTOR_PLUGIN.getName())
        .build();
    return blobStore.findBlobs(null,
        false,
        false,
        nonBootstrapPluginsFilter);
  }

  public static Collection<Blob> getConnectorBlobsWithConnectorName(BlobStore blobStore, String connectorName) throws IOException {
    Map<String, String> nonBootstrapPluginsFilter = ImmutableMap.<String, String>builder()
        .put(CONNECTOR_NAME_KEY, connectorName)
        .put("resourceType", BlobResourceType.CONNECTOR_PLUGIN.getName())
        .build();
    return blobStore.findBlobs( null,
        false,
        false,
        nonBootstrapPluginsFilter);
  }

  public static Map<String, String> blobMetadata(PluginConfiguration config, boolean isBootstrapped) {
    // Any config that is not a ConnectorConfig is cast to PluginManifest, which throws
    // ClassCastException for any other PluginConfiguration type.
    if (config instanceof ConnectorConfig) {
      return blobMetadata((ConnectorConfig) config, isBootstrapped);
    }
    else {
      return blobMetadata((PluginManifest) config, isBootstrapped);
    }
  }

  public static Map<String, String> blobMetadata(ConnectorConfig config, boolean isBootstrapped) {
    // Guava's ImmutableMap builder rejects null values, so a config without a name or version
    // throws NullPointerException here.
    return ImmutableMap.<String, String>builder()
        .put("resourceType", BlobResourceType.CONNECTOR_PLUGIN.getName())
        .put(CONNECTOR_NAME_KEY, config.getName())
        .put(CONNECTOR_VERSION_KEY, config.getVersion())
        .put("bootstrapped", isBootstrapped ? "true" : "false")
        .build();
  }

  /**
   * Unlike the ConnectorConfig form, this one also records the manifest's type under
   * connectorType.
   */
  public static Map<String, String> blobMetadata(PluginManifest manifest, boolean isBootstrapped) {
    return ImmutableMap.<String, String>builder()
        .put("resourceType", BlobResourceType.CONNECTOR_PLUGIN.getName())
        .put(CONNECTOR_NAME_KEY, manifest.getName())
        .put(CONNECTOR_VERSION_KEY, manifest.getVersion())
        .put(CONNECTOR_TYPE_KEY, manifest.getType())
        .put("bootstrapped", isBootstrapped ? "true" : "false")
        .build();
  }
}
