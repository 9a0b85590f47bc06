/*
 * Brings the local plugins and the blob store into agreement at startup, working through the pf4j
 * PluginManager, a FusionBlobs client and a PluginInstaller. startPluginSynchronization fixes the
 * order: load the local plugins, delete loaded connector plugins whose id has no matching
 * connector blob, start what remains, upload bootstrap zip files that the store lacks or holds
 * only at older versions, then install the newest blob for each connector name. If the blob
 * service is unavailable, each step logs a warning and skips its work instead of failing startup.
 * Per-plugin delete, upload and install failures are logged so that the remaining plugins are
 * still processed.
 */
package com.ixsadex.fusion.grpc.blob;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.connectors.models.PluginConfiguration;
import com.ixsadex.connectors.models.PluginManifest;
import com.ixsadex.connectors.utils.ConnectorConfigReader;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;
import com.ixsadex.fusion.plugin.exceptions.PluginManagerExceptions;
import com.ixsadex.fusion.plugin.exceptions.SystemException;
import com.ixsadex.fusion.plugin.helper.PluginVersion;
import com.ixsadex.fusion.service.FusionBlobs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.pf4j.PluginManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginSyncronizer {

  private static final Logger logger = LoggerFactory.getLogger(PluginSyncronizer.class);


  private static final String APOLLO_HOME = System.getProperty("apollo.home");

  /**
   * The apollo.connectors.bootstrap.plugins property overrides the default path, which is built
   * under the apollo.home directory.
   */
  private static final String BOOTSTRAP_PLUGINS_DIR = System.
      getProperty("apollo.connectors.bootstrap.plugins",
          APOLLO_HOME + File.separator +
              "apps" + File.separator +
              "connectors" + File.separator +
              "bootstrap-plugins");

  private final PluginInstaller installer;
  private final PluginManager pluginManager;
  private final FusionBlobs blobsClient;
  private final ConnectorConfigReader connectorConfigReader;
  private final ObjectMapper mapper;

  @Inject
  public PluginSyncronizer(
      PluginInstaller installer,
      PluginManager pluginManager,
      FusionBlobs blobsClient) {
    this.installer = installer;
    this.pluginManager = pluginManager;
    this.blobsClient = blobsClient;
    this.connectorConfigReader = new ConnectorConfigReader();
    this.mapper = new ObjectMapper();
  }

  public void startPluginSynchronization() {

    pluginManager.loadPlugins();

    removeInvalidPlugins();

    pluginManager.startPlugins();

    uploadBootstrapPluginsToBlobStore();

    updateOrInstallPluginsFromBlobStore();
  }

  public void stopPlugins() {
    pluginManager.stopPlugins();
  }

  /**
   * Deletes loaded connector plugins that have no matching SDK connector blob in the blob store.
   */
  private void removeInvalidPlugins() {
    Set<String> blobs;
    try {
        // Grouping by connector name and keeping only the key set gives the distinct names of
        // connector blobs that declare an SDK version. Loaded plugin ids are matched against these
        // names.
        blobs = blobsClient.getPluginBlobs().stream()
        .map(BlobPlugin::new)
        .filter(blob -> "connector".equalsIgnoreCase(blob.getConnectorType()))
        .filter(blob -> !Strings.isNullOrEmpty(blob.getConnectorsSDKVersion()))
        .collect(Collectors.groupingBy(BlobPlugin::getConnectorName)).keySet();
    } catch (ClientResourceFactory.ServiceNotAvailableException e) {
      logger.warn("Fusion Blobs API not available to load plugins from; continuing");
      // Returning here keeps every loaded plugin, so an unreachable service is not treated as an
      // empty registry that would delete them all.
      return;
    }


    // Only plugins whose instance is a ConnectorPluginModule can be deleted; plugins of other
    // kinds are never removed here.
    Set<String> pluginsLoaded = pluginManager.getPlugins().stream()
        .filter(pluginWrapper -> pluginWrapper.getPlugin() instanceof ConnectorPluginModule)
        .map(pluginWrapper -> pluginWrapper.getPluginId())
        .collect(Collectors.toSet());

    pluginsLoaded.forEach(pluginId -> {
      if (!blobs.contains(pluginId)) {
        logger.warn(
            "Found plugin that was not specified to be registered. Deleting plugin directory: {}",
            pluginId);
        try {
          // A failed deletion is logged and the loop moves on to the next plugin id.
          pluginManager.deletePlugin(pluginId);
        } catch (Exception e) {
          logger.warn(
              "Plugin 'deletion' failed. Please delete the plugin '{}' from installation path manually",
              pluginId);
        }
      }
    });
  }

  File[] getBootstrapZipFiles(File bootstrapPluginsDir) {
    // File.listFiles returns null when the directory is missing or cannot be read. The extension
    // check ignores case, so both a.zip and a.ZIP are listed.
    return bootstrapPluginsDir.listFiles((dir, name) -> {
      return Files.getFileExtension(name).equalsIgnoreCase("zip");
    });
  }

  private void uploadBootstrapPluginsToBlobStore() {
    final File bootstrapPluginsDir = new File(BOOTSTRAP_PLUGINS_DIR);
    final File[] bootstrapZipFiles = getBootstrapZipFiles(bootstrapPluginsDir);

    if (bootstrapZipFiles == null) {
      logger.info("No bootstrap plugins found in {}", bootstrapPluginsDir);
      return;
    }

    logger.info("Checking for bootstrap files in {} which has {} zip files",
        bootstrapPluginsDir.getAbsoluteFile(), bootstrapZipFiles.length);

    // The blob list is read once and reused for every zip. An empty list, such as the one returned
    // when the service is down, makes every zip look new.
    Collection<BlobPlugin> blobs = getBlobPlugins();

    Arrays.stream(bootstrapZipFiles)
        .map(this::getPluginContext)
        .filter(Objects::nonNull)
        .forEach(pluginContext -> {
          logger.debug("In zip {} extracted plugin {}:", pluginContext.zipFile.getAbsolutePath(),
              pluginContext.pluginManifest.getName());
          // Names must match exactly, with case, between the manifest and the blob.
          Collection<BlobPlugin> blobsByName = blobs.stream()
              .filter(
                  blob -> blob.getConnectorName().equals(pluginContext.pluginManifest.getName()))
              .collect(Collectors.toList());
          if (!blobsByName.isEmpty()) {
            if (needsToUploadFromBootStrap(blobsByName, pluginContext.pluginManifest)) {
              uploadToBlobStore(pluginContext);
            }
          } else {
            uploadToBlobStore(pluginContext);
          }
        });

  }

  private void updateOrInstallPluginsFromBlobStore() {
    // The blob store is queried again here, after the bootstrap uploads, using the same connector
    // and SDK-version filters as removeInvalidPlugins.
    Map<String, List<BlobPlugin>> blobs = getBlobPlugins().stream()
        .filter(blob -> "connector".equalsIgnoreCase(blob.getConnectorType()))
        .filter(blob -> !Strings.isNullOrEmpty(blob.getConnectorsSDKVersion()))
        .collect(Collectors.groupingBy(BlobPlugin::getConnectorName));

    logger.info("start updating or installing Plugins from blob store");


    blobs.forEach((pluginName, blobPlugins) -> {
      logger.info("Installing plugin " + pluginName);
      if (!blobPlugins.isEmpty()) {
        // The blob with the latest modified time is chosen; with times 100 and 200, the 200 blob
        // is installed. The call to get() relies on the non-empty check above it.
        final BlobPlugin blob = blobPlugins.stream()
                .max(Comparator.comparing(BlobPlugin::getModifiedTime)).get();

        try {
          // A SystemException for one connector is logged, so the remaining connectors are still
          // installed.
          installer.checkInstall(blob.getId(), blob.getConnectorName(), blob.getMD5());
        } catch (SystemException ex) {
          logger.warn("Plugin '{}' was not installed: {}", blob.getConnectorName(), ex.getMessage());
        }
      }
    });
  }

  PluginContext getPluginContext(File zipFile) {
    try {
      // The supplier opens a fresh stream on every get(), so reading the config here and uploading
      // later each read the zip from its start.
      final Supplier<InputStream> iss = getInputStream(zipFile);

      final PluginConfiguration config = connectorConfigReader
          .getConnectorConfigFromPluginArchive(mapper, iss);

      // Only PluginManifest configurations are bootstrapped; any other PluginConfiguration is
      // skipped with a warning.
      if (!(config instanceof PluginManifest)) {
        logger.warn("Skipping plugin '{}' not from V4", config.getName());
        return null;
      }

      return new PluginContext(zipFile, (PluginManifest) config, iss);
    } catch (SystemException ex) {
      // A NOT_FOUND error returns null without logging, while other SystemExceptions are logged as
      // an invalid zip. Every failure path returns null, which the caller filters out.
      if (ex.getErrorCode() == PluginManagerExceptions.PluginManagerCode.NOT_FOUND) {
        return null;
      }

      logger.error("Invalid zip file in bootstrap plugins directory: {}",
          zipFile.getAbsolutePath(), ex);
    } catch (NullPointerException | IOException ex) {
      logger.error("Could not read the zip file in bootstrap plugins directory: {}",
          zipFile.getAbsolutePath());

    }
    return null;
  }

  private Collection<BlobPlugin> getBlobPlugins() {
    try {
      return blobsClient.getPluginBlobs().stream()
          .map(BlobPlugin::new)
          .collect(Collectors.toList());
    } catch (ClientResourceFactory.ServiceNotAvailableException e) {
      logger.warn("Fusion Blobs API not available to load plugins from; continuing");
      return Collections.emptyList();
    }
  }

  private void uploadToBlobStore(PluginContext pluginContext) {
    logger.info("In zip {} extracted plugin {}:", pluginContext.zipFile.getAbsolutePath(),
        pluginContext.pluginManifest);
    try {
      // The blob is stored under the zip's file name, and its content comes from a newly opened
      // stream.
      blobsClient.putBlob(
          pluginContext.zipFile.getName(),
          "application/zip",
          BlobResourceType.CONNECTOR_PLUGIN.getName(),
          new BlobMetadata(),
          true,
          "both",
          pluginContext.iss.get());
    } catch (Exception e) {
      // Upload failures are logged with the manifest's name and version and are not rethrown, so
      // the other bootstrap zips are still processed.
      logger.error("Exception at trying to upload plugin {} with version {} to blobstore: {}",
          pluginContext.pluginManifest.getName(), pluginContext.pluginManifest.getVersion(),
          e.getMessage());
    }
  }

  /**
   * Returns true if the manifest version is greater than every blob's version, where blobs with no
   * SDK version count as older. Example: blobs at 1.0 and 2.0 with manifest 1.5 give false,
   * because 1.5 is not greater than 2.0.
   */
  boolean needsToUploadFromBootStrap(Collection<BlobPlugin> foundBlobs,
      PluginManifest manifest) {
    // Because the flag starts false, an empty collection gives false; the caller handles the
    // no-blob case by uploading directly.
    boolean upgrade = false;
    for (BlobPlugin blob : foundBlobs) {
      if (Strings.isNullOrEmpty(blob.getConnectorsSDKVersion())) {
        logger.info("Upgrading from bootstrap to plugin's version {}.", manifest);
        upgrade = true;
        continue;
      }
      // The comparison uses the blob's connector version. The SDK version is checked only for
      // being empty.
      final String blobVersion = blob.getConnectorVersion();

      // The first blob at or above the manifest version ends the scan with false, whatever the
      // blobs after it hold.
      if (!PluginVersion.greaterThan(manifest.getVersion(), blobVersion)) {
        return false;
      }
      logger.info(
          "Upgrading from bootstrap, plugin's version {} is greater than found in blob {}.",
          manifest, blobVersion);
      upgrade = true;
    }
    return upgrade;
  }

  private Supplier<InputStream> getInputStream(File zipFile) {
    // Each call to get() opens a new buffered stream that the caller must close. A missing file
    // gives null after a warning instead of an exception.
    return () -> {
      try {
        return new BufferedInputStream(new FileInputStream(zipFile));
      } catch (FileNotFoundException e) {
        logger.warn("Problem reading connector plugin bootstrap zip", e);
        return null;
      }
    };
  }
}
