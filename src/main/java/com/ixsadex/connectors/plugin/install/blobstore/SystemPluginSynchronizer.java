/*
 * Runs at startup once the blob and connector resources are ready. It first builds the plugin
 * registry from the connector names recorded in blob metadata. It then uploads bootstrap plugin
 * ZIPs to the blob store and finally installs or updates on disk every connector plugin found
 * there. A bootstrap ZIP is uploaded when no blob exists for its connector name, or when its
 * version is greater than an existing blob's; in that case the older blob and its _shared group
 * link are deleted first. Uploads run under a retry policy, and install failures are logged per
 * blob so that one bad plugin does not stop the rest.
 */
package com.ixsadex.connectors.plugin.install.blobstore;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.client.resources.ConnectorsClientResource;
import com.ixsadex.apollo.client.resources.ConnectorsClientResourceV3;
import com.ixsadex.apollo.client.resources.ConnectorsClientResourceV4;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.connectors.blob.ConnectorBlobHelper;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.PluginConfiguration;
import com.ixsadex.connectors.plugin.install.ConnectorPluginInstaller;
import com.ixsadex.connectors.plugin.install.manager.ConnectorPluginManager;
import com.ixsadex.connectors.utils.ConnectorConfigReader;
import com.ixsadex.fusion.plugin.exceptions.SystemException;
import com.ixsadex.fusion.plugin.helper.PluginVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class synchronizes the bootstrap plugins directory with the blobstore.
 * When starting up this class uploads the ZIP files in the bootstrap plugin directory if they are not found in the blobstore
 * or are newer than the version found there.
 * <p>
 * Afterwards it installs or updates the plugins found in the blobstore on the filesystem.
 */
public class SystemPluginSynchronizer {

  private static final Logger logger = LoggerFactory.getLogger(SystemPluginSynchronizer.class);

  private final ConnectorPluginManager connectorManager;
  private final ObjectMapper om;
  private final ConnectorConfigReader connectorConfigReader;
  /**
   * Built with the manager's plugins and staging directories, and reused for every blob installed
   * during startup.
   */
  private final ConnectorPluginInstaller installer;
  private final File bootstrapPluginsDir;
  private final LinkManager linkManager;
  private final BlobClientResource blobStore;
  private final RetryPolicy retryPolicy;

  @Inject
  SystemPluginSynchronizer(ConnectorPluginManager connectorManager, ObjectMapper om, LinkManager linkManager, BlobClientResource blobStore) {
    this.connectorManager = connectorManager;
    this.om = om;
    this.linkManager = linkManager;
    this.blobStore = blobStore;
    connectorConfigReader = new ConnectorConfigReader();
    installer = new ConnectorPluginInstaller(
      connectorManager,
      connectorManager.getPluginsDir().toPath(),
      connectorManager.getPluginsStagingDir().toPath()
    );
    bootstrapPluginsDir = connectorManager.getBootstrapPluginsDir();

    // Allows up to 5 retries, with delays starting at 1 s and doubling up to 120 s, within 300 s
    // overall, e.g. waits of 1, 2, 4, 8 and 16 s. RuntimeException is included because upload
    // failures reach the policy wrapped in it.
    retryPolicy = new RetryPolicy()
      .withMaxRetries(5)
      .withBackoff(1000, 120000, TimeUnit.MILLISECONDS, 2.0)
      .withMaxDuration(300000, TimeUnit.MILLISECONDS)
      .retryOn(RESTError.class)
      .retryOn(RuntimeException.class);
  }

  /**
   * The connector client parameters are only there so that this call waits until those resources
   * are ready. Registry init uses the names gathered before the upload step. Uploads run before
   * the install pass so that newly uploaded bootstrap plugins are installed too.
   */
  @WhenReady
  public void run(
    BlobClientResource blobClientResource,
    ConnectorsClientResource connectorsClientResource, //not used but it will block for this resource to be ready
    ConnectorsClientResourceV3 connectorsClientResourcev3, //not used but it will block for this resource to be ready
    ConnectorsClientResourceV4 connectorsClientResourcev4 //not used but it will block for this resource to be ready
  ) throws Exception {
    final Set<String> validPluginNames = getValidPluginNamesFromBlobStore(blobStore);

    connectorManager.initSharedLibs();
    connectorManager.initRegistry(validPluginNames);

    uploadBootstrapPluginsToBlobStore(blobClientResource);
    updateOrInstallPluginsFromBlobStore(new ConnectorPluginBlobInstaller(blobClientResource, connectorManager, om), blobClientResource);
  }

  /**
   * Names come from each connector blob's connectorName metadata; blobs without that entry are
   * left out.
   */
  private Set<String> getValidPluginNamesFromBlobStore(BlobClientResource blobStore) {
    final Set<String> validPluginNames = ConnectorBlobHelper.getConnectorBlobs(blobStore)
      .stream()
      .map(blob -> blob.getMetadata().get("connectorName"))
      .filter(Objects::nonNull)
      .collect(Collectors.toSet());
    return validPluginNames;
  }


  /**
   * Each blob is read and installed inside its own try block, so a blob that fails to read or
   * install is logged and the loop moves on to the next one.
   */
  private void updateOrInstallPluginsFromBlobStore(ConnectorPluginBlobInstaller blobPluginInstaller, BlobClientResource blobStore) {
    // for each blob found in the blobstore, download the blob content and (re)install it on the filesystem
    ConnectorBlobHelper.getConnectorBlobs(blobStore).forEach(nextConnectorBlob -> {
      try {
        final Map<String, ConnectorPluginBlobInstaller.PluginConfigContext> configContexts =
          blobPluginInstaller.buildConfigContexts(Collections.singletonList(nextConnectorBlob));

        configContexts.forEach((configName, configContext) -> {
          try {
            doConnectorUpdateOrInstall(configContext);
          } catch (Exception e) {
            logger.error("Problem installing/updating Connector plugin: {}", configName, e);
          }
        });

      } catch (Exception e) {
        logger.error("Error while attempting to install plugin from BlobStore", e);
      }
    });
  }

  private void doConnectorUpdateOrInstall(ConnectorPluginBlobInstaller.PluginConfigContext configContext) throws Exception {
    installer.doConnectorUpdateOrInstall(
      configContext.config,
      configContext.blob.getMD5(),
      ConnectorPluginBlobInstaller.getBlobInputStreamSupplier(blobStore, configContext.blob.getId())
    );
  }

  private void uploadBootstrapPluginsToBlobStore(BlobClientResource blobStore) {
    // Keeps files whose extension contains zip in any case, e.g. a.ZIP. listFiles returns null
    // when the path is not a directory or an I/O error occurs.
    File[] bootstrapZipFiles = bootstrapPluginsDir.listFiles((d, n) -> StringUtils.containsIgnoreCase(FilenameUtils.getExtension(n), "zip"));

    if (bootstrapZipFiles == null) {
      logger.info("No bootstrap plugins found in {}", bootstrapPluginsDir);
      return;
    }
    logger.info("Checking for bootstrap files in {} which has {} zip files", bootstrapPluginsDir.getAbsoluteFile(), bootstrapZipFiles.length);

    List<String> uploadedPluginNames = new ArrayList<>();

    for (final File zipFile : bootstrapZipFiles) {

      // Opens a new stream on every call, because the config reader consumes one stream and the
      // upload opens another; a missing file yields null.
      Supplier<InputStream> iss = () -> {
        try {
          return new FileInputStream(zipFile);
        } catch (FileNotFoundException e) {
          logger.warn("Problem reading connector plugin bootstrap zip", e);
          return null;
        }
      };

      PluginConfiguration config;
      try {
        // An unreadable or invalid archive is logged and that file is skipped.
        config = connectorConfigReader.getConnectorConfigFromPluginArchive(om, iss);
      } catch (SystemException | NullPointerException | IOException ex) {
        logger.error("Invalid zip file in bootstrap plugins directory: {}", zipFile.getAbsolutePath(), ex);
        continue;
      }

      if(!(config instanceof ConnectorConfig)) {
        logger.warn("Skipping plugin '{}' not from V3", config.getName());
        continue;
      }


      final String pluginName = config.getName();

      logger.debug("In zip {} extracted plugin {}:", zipFile.getAbsolutePath(), config.toString());

      // The whole check-and-upload is retried under retryPolicy. A false result means a blob with
      // an equal or newer version already exists and nothing was uploaded.
      boolean uploadPluginStatus = Failsafe.with(retryPolicy)
        .onRetry(e -> logger.warn("Problem while uploading the blob {}, retrying...", config.getName()))
        .get(() -> uploadPluginZipToBlobStore(blobStore, zipFile, iss, (ConnectorConfig) config));
      if (uploadPluginStatus) uploadedPluginNames.add(pluginName);
    }


    if (!uploadedPluginNames.isEmpty()) {
      logger.info("Uploaded bootstrap plugins: [{}].", StringUtils.join(uploadedPluginNames, ", "));
    } else {
      logger.info("Did not need to upload any bootstrap plugins.");
    }
  }

  /**
   * Returns false when the existing blobs are kept. Otherwise it stores the ZIP under its file
   * name with connector metadata and links that blob to the _shared group. RESTError and stream
   * failures are rethrown as RuntimeException so that the retry policy sees them.
   */
  private boolean uploadPluginZipToBlobStore(BlobClientResource blobStore, File zipFile, Supplier<InputStream> iss, ConnectorConfig config) {
    final Collection<Blob> foundBlobs = ConnectorBlobHelper.getConnectorBlobsWithConnectorName(blobStore, config.getName());

    if (foundBlobs != null && !foundBlobs.isEmpty()) {
      logger.info("Blob already present for bootstrap plugin: {}, checking versions to do auto-upgrade", config.getName());
      if (!deleteBlobIfNeeded(foundBlobs, blobStore, config)) return false;
    }

    logger.debug("Could not find a {} = {} Blob for plugin zip: {} or needs an upgrade. Creating one now...", "connectorName", config.getName(), zipFile.getAbsolutePath());
    logger.info("Uploading Connector bootstrap plugin to BlobStore: {}", config.getName());

    // The supplier opens the ZIP afresh, and try-with-resources closes it after putBlob has read
    // it.
    try (InputStream stream = iss.get()) {
      BlobMetadata metadata = new BlobMetadata();
      metadata.putAll(ConnectorBlobHelper.blobMetadata(config, true));
      blobStore.putBlob(
        zipFile.getName(),
        IfMatchHeader.BLOB_DEFAULT,
        "application/zip",
        BlobResourceType.CONNECTOR_PLUGIN.getName(),
        metadata,
        true,
        "both",
        stream
      );

    } catch (IOException | RESTError restError) {
      throw new RuntimeException(restError);
    }
    // Add Blob to the "_shared" group
    linkManager.addLinkIfNotExists(FusionResource.blob(zipFile.getName()), FusionResource.group("_shared"), LinkType.IsPartOf);
    // True tells the caller to record the plugin as uploaded.
    return true;
  }

  /**
   * Deletes the first blob whose connectorVersion is lower than the bootstrap version, as judged
   * by PluginVersion.greaterThan, and returns true. If no blob is older, nothing is deleted and
   * the result is false. At most one older blob is removed per call.
   */
  private boolean deleteBlobIfNeeded(Collection<Blob> foundBlobs, BlobClientResource blobStore, ConnectorConfig config) {
    for (Blob blob : foundBlobs) {
      String blobVersion = blob.getMetadata().get("connectorVersion");
      if (PluginVersion.greaterThan(config.getVersion(), blobVersion)) {
        try {
          blobStore.deleteFile(blob.getId(), IfMatchHeader.BLOB_DEFAULT, true);
        } catch (RESTError restError) {
          throw new RuntimeException(restError);
        }
        logger.info("Bootstrap plugin {} with version {} is greater than found in blob {}." +
          " Auto-upgrade from bootstrap will be made", config.getName(), config.getVersion(), blobVersion);
        //deleting the link for the old blob
        final Link sharedLink = Link.create(FusionResource.blob(blob.getId()), FusionResource.group("_shared"), LinkType.IsPartOf);
        // The stale _shared link is addressed by the old blob's id, while the new upload is linked
        // by the ZIP file name.
        linkManager.deleteLink(sharedLink);
        return true;
      }
    }
    return false;
  }

  public ConnectorPluginManager getConnectorManager() {
    return connectorManager;
  }

}
