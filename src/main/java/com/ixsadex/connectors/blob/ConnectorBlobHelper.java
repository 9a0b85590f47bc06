/*
 * Lists connector plugin blobs from a blob store and builds the string metadata map that describes
 * such a blob. The two list methods build a filter on resource type, one also on connector name,
 * and rethrow the store's checked REST error as an unchecked exception. The blobMetadata overloads
 * send a plugin configuration to a builder that copies commit, build date and build number out of
 * its build info map and adds resource type, name, version and a bootstrapped flag; the manifest
 * form also adds SDK version and connector type. getFromBuildInfo puts a text placeholder in place
 * of any missing build value, so no map value comes from the build info as null.
 */
package com.ixsadex.connectors.blob;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.PluginConfiguration;
import com.ixsadex.connectors.models.PluginManifest;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/**
 * Helper class for Connector Blobs
 */
public class ConnectorBlobHelper {
  /**
   * The metadata key for a commit hash value
   */
  private static final String COMMIT_KEY = "commit";
  /**
   * The build info key for the commit hash
   */
  private static final String BUILD_INFO_COMMIT_KEY = "Change";
  /**
   * The metadata key for the date of the build
   */
  private static final String BUILD_DATE_KEY = "buildTime";
  /**
   * The build info key for the build time/date
   */
  private static final String BUILD_INFO_BUILD_DATE_KEY = "Build-Date";
  /**
   * The metadata key for the build number
   */
  private static final String BUILD_NUMBER_KEY = "buildNumber";

  /**
   * The build info key for the build number
   */
  private static final String BUILD_INFO_BUILD_NUMBER_KEY = "Build-Number";

  /**
   * Private constructor to prevent instantiation of this class
   */
  private ConnectorBlobHelper() {
  }

  public static Collection<Blob> getConnectorBlobs(BlobClientResource blobStore) {
    BlobFilterParams nonBootstrapPluginsFilter = new BlobFilterParams();
    // This filter sets only the resource type, so blobs are matched whatever their connector name
    // or bootstrapped flag.
    nonBootstrapPluginsFilter.put("resourceType", BlobResourceType.CONNECTOR_PLUGIN.getName());
    try {
      // A RESTError is wrapped in a RuntimeException, so callers see no checked exception and must
      // catch the unchecked one if they want to handle a failed listing.
      return blobStore.listBlobManifests(null, false, false, nonBootstrapPluginsFilter);
    } catch (RESTError restError) {
      throw new RuntimeException(restError);
    }
  }

  /**
   * Narrows the listing of getConnectorBlobs by also matching the connector name key, using the
   * same key that blobMetadata writes the name under.
   */
  public static Collection<Blob> getConnectorBlobsWithConnectorName(BlobClientResource blobStore, String connectorName) {
    BlobFilterParams nonBootstrapPluginsFilter = new BlobFilterParams();
    nonBootstrapPluginsFilter.put(ConnectorBlobPluginConstants.CONNECTOR_NAME_KEY, connectorName);
    nonBootstrapPluginsFilter.put("resourceType", BlobResourceType.CONNECTOR_PLUGIN.getName());
    try {
      return blobStore.listBlobManifests(null, false, false, nonBootstrapPluginsFilter);
    } catch (RESTError restError) {
      throw new RuntimeException(restError);
    }
  }

  /**
   * Picks the builder by the runtime type of config. Any object that is not a ConnectorConfig is
   * cast to PluginManifest, so another PluginConfiguration type throws ClassCastException here. A
   * null config passes the cast and then fails with NullPointerException when its build info is
   * read.
   */
  public static Map<String, String> blobMetadata(PluginConfiguration config, boolean isBootstrapped) {
    if (config instanceof ConnectorConfig) {
      return blobMetadata((ConnectorConfig) config, isBootstrapped);
    } else {
      return blobMetadata((PluginManifest) config, isBootstrapped);
    }
  }

  /**
   * Builds seven entries. Guava's ImmutableMap rejects null values, so a null name fails here.
   * getVersion throws when the version is null or empty, so an unversioned config cannot be
   * described.
   */
  public static Map<String, String> blobMetadata(ConnectorConfig config, boolean isBootstrapped) {
    return ImmutableMap.<String, String>builder()
        .put(COMMIT_KEY, getFromBuildInfo(config.getBuildInfo(), BUILD_INFO_COMMIT_KEY))
        .put(BUILD_DATE_KEY, getFromBuildInfo(config.getBuildInfo(), BUILD_INFO_BUILD_DATE_KEY))
        .put(BUILD_NUMBER_KEY, getFromBuildInfo(config.getBuildInfo(), BUILD_INFO_BUILD_NUMBER_KEY))
        .put("resourceType", BlobResourceType.CONNECTOR_PLUGIN.getName())
        .put(ConnectorBlobPluginConstants.CONNECTOR_NAME_KEY, config.getName())
        .put(ConnectorBlobPluginConstants.CONNECTOR_VERSION_KEY, config.getVersion())
        .put("bootstrapped", isBootstrapped ? "true" : "false")
        .build();
  }

  /**
   * Builds the same entries as the ConnectorConfig form plus SDK version and connector type, nine
   * in all. A null name, version, SDK version or type makes the builder throw. The bootstrapped
   * flag is stored as the text "true" or "false" because the map holds only strings.
   */
  public static Map<String, String> blobMetadata(PluginManifest manifest, boolean isBootstrapped) {
    return ImmutableMap.<String, String>builder()
        .put(COMMIT_KEY, getFromBuildInfo(manifest.getBuildInfo(), BUILD_INFO_COMMIT_KEY))
        .put(BUILD_DATE_KEY, getFromBuildInfo(manifest.getBuildInfo(), BUILD_INFO_BUILD_DATE_KEY))
        .put(BUILD_NUMBER_KEY, getFromBuildInfo(manifest.getBuildInfo(), BUILD_INFO_BUILD_NUMBER_KEY))
        .put("resourceType", BlobResourceType.CONNECTOR_PLUGIN.getName())
        .put(ConnectorBlobPluginConstants.CONNECTOR_NAME_KEY, manifest.getName())
        .put(ConnectorBlobPluginConstants.CONNECTOR_VERSION_KEY, manifest.getVersion())
        .put(ConnectorBlobPluginConstants.CONNECTORS_SDK_VERSION_KEY, manifest.getConnectorsSDKVersion())
        .put(ConnectorBlobPluginConstants.CONNECTOR_TYPE_KEY, manifest.getType())
        .put("bootstrapped", isBootstrapped ? "true" : "false")
        .build();
  }

  /**
   * Retrieves a value from the provided build info, if present.
   * @param buildInfo The build info to search
   * @param key The key to retrieve
   * @return The value associated with the key
   */
  private static String getFromBuildInfo(Map<String, String> buildInfo, String key) {
    // A null map gives every build key the same "not found" text, for example commit, buildTime
    // and buildNumber all read "'build.info' file not found".
    if (buildInfo == null) {
      return "'build.info' file not found";
    }
    // Covers both an absent key and a key mapped to null, so the value handed to ImmutableMap is
    // never null.
    return Optional.ofNullable(buildInfo.get(key)).orElse("'build.info' file does not contain this value");
  }
}
