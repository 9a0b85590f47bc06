/*
 * Uninstalls a connector plugin when its blob is deleted and installs it when a blob is uploaded,
 * using a fresh ConnectorPluginInstaller for each call. On upload it looks up the blobs for the
 * connector name and deletes older duplicates so only the most recently modified one remains. It
 * then reads the plugin configuration from that archive and passes it, the blob's MD5 and a stream
 * supplier to the installer. SystemPluginSynchronizer also uses buildConfigContexts and
 * getBlobInputStreamSupplier at startup. Outcomes are returned as PluginInstallActionStatus values
 * rather than thrown.
 */
package com.ixsadex.connectors.plugin.install.blobstore;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.connectors.blob.ConnectorBlobHelper;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.PluginConfiguration;
import com.ixsadex.connectors.models.PluginInstallActionStatus;
import com.ixsadex.connectors.plugin.install.ConnectorPluginInstaller;
import com.ixsadex.connectors.plugin.install.manager.ConnectorPluginManager;
import com.ixsadex.connectors.utils.ConnectorConfigReader;
import com.ixsadex.fusion.plugin.exceptions.SystemException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs and uninstalls connector plugins stored as BlobStore blobs.
 */
public class ConnectorPluginBlobInstaller {

  private static transient Logger logger = LoggerFactory.getLogger(ConnectorPluginBlobInstaller.class);

  private final ConnectorPluginManager connectorManager;
  private final BlobClientResource blobStore;

  private final ConnectorConfigReader connectorConfigReader;
  private final ObjectMapper om;

  @Inject
  public ConnectorPluginBlobInstaller(BlobClientResource blobStore,
                                      ConnectorPluginManager connectorManager,
                                      ObjectMapper om) {
    this.blobStore = blobStore;
    this.connectorManager = connectorManager;
    this.om = om;

    connectorConfigReader = new ConnectorConfigReader();
  }

  /**
   * A RestartRequiredException gives a failed uninstall; any other exception is only logged, and
   * the result still reports success with the installer's current install state name.
   */
  public PluginInstallActionStatus handleDelete(String connectorName) {

    Preconditions.checkNotNull(connectorName);

    ConnectorPluginInstaller installer = new ConnectorPluginInstaller(connectorManager);
    try {
      installer.uninstall(connectorName);
    } catch (RestartRequiredException e) {
      return PluginInstallActionStatus.failedUnInstall(e.getMessage());
    } catch (Exception e) {
      logger.error("Problem while handling BlobResource delete event", e);
    }
    return PluginInstallActionStatus.successfulUnInstall(installer.getInstallState().name());
  }

  /**
   * There are early returns for duplicates that survive deletion and for a missing or unreadable
   * plugin config. A RestartRequiredException during install gives a failed update; every other
   * exception is logged and falls through to a successful-install status.
   */
  public PluginInstallActionStatus handlePutOrPost(String connectorName) {

    Preconditions.checkNotNull(connectorName);

    ConnectorPluginInstaller installer = new ConnectorPluginInstaller(connectorManager);
    try {
      Collection<Blob> blobs = ConnectorBlobHelper.getConnectorBlobsWithConnectorName(blobStore, connectorName);
      // With more than one blob for the name, the one with the latest modified time is kept and
      // the rest are deleted, e.g. of blobs modified at 10 and 20 the one at 20 survives. A failed
      // delete is only logged.
      if (blobs.size() > 1) { //to cater if any duplicate blob exists with same connector name specified in metadata
        //keep only latest blob
        Blob maxBlob = blobs.stream().max(Comparator.comparing(Blob::getModifiedTime)).get();
        //delete older blobs with same connector name as those are duplicates
        blobs.stream().filter(blob -> !blob.getId().equals(maxBlob.getId()))
          .forEach(blob -> {
            try {
              blobStore.deleteFile(blob.getId(), IfMatchHeader.BLOB_DEFAULT, true);
            } catch (RESTError restError) {
              logger.error("Could not delete duplicate plugin blob {} of connector {}", blob.getId(), connectorName, restError);
            }
          });
        // Queried again so that the check below sees what the blob store holds after the deletes,
        // not the stale collection.
        blobs = ConnectorBlobHelper.getConnectorBlobsWithConnectorName(blobStore, connectorName);
        if (blobs.size() > 1) { //checking if duplicate blob deletion did not work
          return PluginInstallActionStatus.failedInstall(String.format("Could not delete duplicate BlobStore document" +
            " with the same connector name %s.", connectorName));
        }
      }
      final Map<String, PluginConfigContext> configContexts = buildConfigContexts(blobs);

      // Empty when no blob was found, or when every blob failed to read or held a configuration
      // that is not a ConnectorConfig.
      if (configContexts.isEmpty()) {
        logger.info("No {} Blob found with connectorName: {}", "plugin:connector", connectorName);
        return PluginInstallActionStatus.noopInstall(String.format("No plugin:connector Blob found with connectorName: %s", connectorName));
      }

      // The map is keyed by the name inside each archive's configuration, so this lookup relies on
      // that name matching the requested connector name.
      PluginConfigContext context = configContexts.get(connectorName);
      Blob blob = context.blob;

      try {
        // The supplier lets the installer open the blob content on demand instead of receiving a
        // stream that has already been downloaded.
        installer.doConnectorUpdateOrInstall(context.config, blob.getMD5(), getBlobInputStreamSupplier(blobStore, blob.getId()));
      } catch (RestartRequiredException e) {
        return PluginInstallActionStatus.failedUpdate(e.getMessage());
      } catch (Exception e) {
        logger.error("Problem installing newly uploaded Connector Blob", e);
      }
    } catch (Exception e) {
      logger.error("Problem while querying for newly uploaded Blob", e);
    }

    return PluginInstallActionStatus.successfulInstall(installer.getInstallState().name());
  }

  // return a Supplier that will open the InputStream each time get() is called
  @SuppressWarnings("unchecked")
  static Supplier<InputStream> getBlobInputStreamSupplier(BlobClientResource blobStore,
                                                          final String id) {
    // Each get() sends a new blob request, so every caller reads the content from its start.
    // RESTError is wrapped in a RuntimeException because Supplier cannot throw checked exceptions.
    return () -> {
      try {
        Response blobResponse = blobStore.getBlob(id);
        return blobResponse.readEntity(InputStream.class);
      } catch (RESTError restError) {
        throw new RuntimeException(restError);
      }
    };
  }

  /**
   * Newest blobs come first and the merge function keeps the first value, so when several blobs
   * declare the same config name the most recently modified one wins. For example, blobs modified
   * at 5 and 9 that are both named foo map foo to the one modified at 9. Unreadable blobs drop out
   * as nulls.
   */
  Map<String, PluginConfigContext> buildConfigContexts(Collection<Blob> nextConnectorBlobs) {
    return nextConnectorBlobs.stream()
      .sorted(Comparator.comparing(Blob::getModifiedTime).reversed()) /* Latest blob Modified Item first */
      .map(this::getConfigContextFromBlob)
      .filter(Objects::nonNull)
      .collect(Collectors.toMap(c -> c.config.getName(), c -> c, (a, b) -> a));
  }

  /**
   * Reads the archive through a fresh stream supplier. Returns null, which buildConfigContexts
   * filters out, when the config is not a ConnectorConfig or reading fails.
   */
  private PluginConfigContext getConfigContextFromBlob(Blob blob) {
    try {
      PluginConfiguration pluginConfiguration =
        connectorConfigReader.getConnectorConfigFromPluginArchive(om, getBlobInputStreamSupplier(blobStore, blob.getId()));

      if(!(pluginConfiguration instanceof ConnectorConfig)) {
        logger.warn("Skipping connector '{}' not from V3", pluginConfiguration.getName());
        return null;
      }

      ConnectorConfig config = (ConnectorConfig) pluginConfiguration;

      return new PluginConfigContext(
        blob, config
      );
    } catch (SystemException | NullPointerException | IOException ex) {
      logger.warn("Error while attempting to read Connector plugin from BlobStore", ex);
      return null;
    }
  }


  /**
   * Pairs a blob with the ConnectorConfig read from its archive, so installers get the MD5, id and
   * config together.
   */
  public static class PluginConfigContext {
    public final Blob blob;
    public final ConnectorConfig config;

    PluginConfigContext(Blob blob, ConnectorConfig config) {
      this.blob = blob;
      this.config = config;
    }
  }
}
