/*
 * Post-processes blob events for connector plugin archives, recording the outcome on the event as
 * a result. The plugin configuration is first read from the archive. For POST or PUT, the plugin
 * details are merged into the blob's metadata, the blob is stored again under the same id and
 * version, and it is linked to the "_shared" group. Only then is the connectors service asked to
 * install it. For DELETE, the service is asked to uninstall, and the shared link is removed.
 * Failures before any remote call delete the uploaded blob. The per-node statuses from the service
 * are folded into a single success flag and a comma-joined message.
 */
package com.ixsadex.apollo.blob.message.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.client.resources.ConnectorsClientResource;
import com.ixsadex.apollo.common.ConnectorVersion;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.message.resources.blobs.BlobResourceMessage;
import com.ixsadex.apollo.message.resources.blobs.BlobResourceMessageResult;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.connectors.blob.ConnectorBlobHelper;
import com.ixsadex.connectors.models.PluginConfiguration;
import com.ixsadex.connectors.models.PluginInstallActionStatus;
import com.ixsadex.connectors.utils.ConnectorConfigReader;
import com.ixsadex.fusion.plugin.exceptions.SystemException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ConcurrentModificationException;
import java.util.List;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorPluginMessageHandler {

  private static final Logger logger = LoggerFactory.getLogger(ConnectorPluginMessageHandler.class);

  private final BlobStore blobStore;
  private final ClientComponent clientComponent;
  private final LinkManager linkManager;
  private final ConnectorConfigReader connectorConfigReader;
  private final ObjectMapper om;

  public ConnectorPluginMessageHandler(BlobStore blobStore, ClientComponent clientComponent,
                                       LinkManager linkManager) {
    this.blobStore = blobStore;
    this.clientComponent = clientComponent;
    this.linkManager = linkManager;
    // Fresh per handler; the default dispatcher builds a new handler for each event.
    this.connectorConfigReader = new ConnectorConfigReader();
    this.om = new ObjectMapper();
  }

  public void handleConnectorPluginMessage(BlobResourceMessage event) {
    String action = event.getAction();
    Blob blob = event.getBlob();
    PluginConfiguration configuration;
    try {
      // The blob::open reference lets the reader open the archive content itself. If the
      // configuration cannot be read, DELETE still succeeds with no processing, and any other
      // action deletes the blob and fails.
      configuration = this.connectorConfigReader.getConnectorConfigFromPluginArchive(this.om, blob::open);
    } catch (IOException | IllegalArgumentException | SystemException e) {
      if ("DELETE".equals(action)) {
        event.set(new BlobResourceMessageResult(true, "No post-processing performed"));
      } else {
        deleteBlob(blob);
        event.set(new BlobResourceMessageResult(false, e.getMessage()));
      }
      return;
    }
    ConnectorsClientResource client =
      this.clientComponent.getResourceClient(ConnectorsClientResource.class).get();
    Response response = null;
    if ("POST".equals(action) || "PUT".equals(action)) { // install
      try { // update blob metadata with the plugin details
        // Mutates the blob's own metadata map, which the putBlob call below then persists.
        blob.getMetadata().putAll(ConnectorBlobHelper.blobMetadata(configuration, false));
        try (InputStream is = blob.open()) { // read the blob content
          // A fresh stream is opened so the rewrite stores the full content; the five-argument
          // putBlob means replay on and a BOTH update.
          blobStore.putBlob(blob.getId(), blob.getVersion(), blob.getContentType(), blob.getMetadata(), is);
        }
        linkManager.addLinkIfNotExists(FusionResource.blob(event.getBlob().getId()),
                                       FusionResource.group("_shared"),
                                       LinkType.IsPartOf);
      } catch (Exception e) {
        deleteBlob(blob);
        event.set(new BlobResourceMessageResult(false, e.getMessage()));
        return;
      }
      // Reached only after the blob is stored and linked; the plugin name and version come from
      // the archive's configuration.
      response = client.installOrUpdatePlugin(configuration.getName(), blob.getId(),
                                              ConnectorVersion.getVersion(configuration).toString());
    } else if ("DELETE".equals(action)) {
      response = client.uninstallPlugin(configuration.getName(), blob.getId(),
                                        ConnectorVersion.getVersion(configuration).toString());
      // The shared link is removed whatever the uninstall response says.
      Link sharedLink = Link.create(FusionResource.blob(event.getBlob().getId()),
          FusionResource.group("_shared"),
          LinkType.IsPartOf);
      linkManager.deleteLink(sharedLink);
    }
    // Null when the action is none of POST, PUT or DELETE, or when the client returned no
    // response. For example, an unknown action ends here, deleting the blob.
    if (response == null) {
      deleteBlob(blob);
      event.set(new BlobResourceMessageResult(false, "Invalid Connector plugin"));
      return;
    }
    List<PluginInstallActionStatus> responseFromEachNode =
      response.readEntity(new GenericType<List<PluginInstallActionStatus>>() {
      });
    // Any single FAIL status fails the whole event. For example, statuses (ok, "a") and (FAIL,
    // "b") give success=false with the message "a,b".
    if (responseFromEachNode != null) {
      boolean failure = false;
      StringBuilder messages = new StringBuilder();
      for (PluginInstallActionStatus status : responseFromEachNode) {
        logger.info("connector plugin response: {}: {}", status.getStatus(), status.getMessage());
        if (status.getStatus().equals(PluginInstallActionStatus.Status.FAIL)) {
          failure = true;
        }
        // A comma goes only between messages, never before the first one.
        if(messages.length() > 0) {
          messages.append(",");
        }
        messages.append(status.getMessage());
      }
      BlobResourceMessageResult eventResult = new BlobResourceMessageResult(!failure, messages.toString());
      event.set(eventResult);
    } else {
      // A response with no entity is treated as success.
      event.set(new BlobResourceMessageResult(true, "No post-processing performed"));
    }
  }

  /**
   * Best effort: IOException and ConcurrentModificationException are logged and swallowed, so the
   * result already chosen for the event stands.
   */
  private void deleteBlob(Blob blob) {
    try {
      blobStore.deleteBlob(blob.getId(), blob.getVersion());
    } catch (IOException | ConcurrentModificationException e) {
      logger.warn("Problem removing invalid Connector plugin blob: {}", e.getMessage());
    }
  }
}
