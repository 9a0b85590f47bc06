/*
 * Entry point for blob resource events, registered on the message bus once the application signals
 * readiness. It reads the blob's "resourceType" metadata and routes the event to a handler built
 * for that call. JDBC driver blobs, connector plugin blobs, and app and admin webapp wars each
 * have their own handler. Blobs with no type or an unrecognised type succeed with "OK". Any
 * exception from a routed handler becomes a failed result on the event.
 */
package com.ixsadex.apollo.blob.message.handler;

import com.google.common.base.Strings;
import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.message.MessageBus;
import com.ixsadex.apollo.message.resources.blobs.BlobResourceMessage;
import com.ixsadex.apollo.message.resources.blobs.BlobResourceMessageHandler;
import com.ixsadex.apollo.message.resources.blobs.BlobResourceMessageResult;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.startup.WhenReady;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultBlobResourceMessageHandler implements BlobResourceMessageHandler {

  private static final Logger logger = LoggerFactory.getLogger(DefaultBlobResourceMessageHandler.class);

  private final MessageBus messageBus;
  private final ClientComponent clientComponent;
  private final BlobStore blobStore;
  private final LinkManager linkManager;
  private ConfigurationComponent configurationComponent;

  @Inject
  public DefaultBlobResourceMessageHandler(BlobStore blobStore, ClientComponent clientComponent, MessageBus messageBus,
                                           LinkManager linkManager, ConfigurationComponent configurationComponent) {
    this.blobStore = blobStore;
    this.clientComponent = clientComponent;
    this.messageBus = messageBus;
    this.linkManager = linkManager;
    this.configurationComponent = configurationComponent;
  }

  @WhenReady
  public void init() {
    // Registration happens here rather than in the constructor, so no events arrive until the
    // WhenReady hook runs.
    this.messageBus.register(this);
  }

  @Override
  public void handleBlobResourceEvent(BlobResourceMessage event) {
    // The type is matched exactly and case-sensitively against the BlobResourceType names below.
    String resourceType = event.getBlob().getMetadata().get("resourceType");

    // Covers both a missing key and an empty value; the blob needs no post-processing.
    if (Strings.isNullOrEmpty(resourceType)) {
      event.set(new BlobResourceMessageResult(true, "OK"));
      return;
    }

    try {
      if (resourceType.equals(BlobResourceType.JDBC_DRIVER.getName())) {
        JdbcDriverBlobMessageHandler jdbcDriverHandler = new JdbcDriverBlobMessageHandler(blobStore, linkManager);
        jdbcDriverHandler.handleJdbcDriverMessage(event);
      } else if (resourceType.equals(BlobResourceType.CONNECTOR_PLUGIN.getName())) {
        ConnectorPluginMessageHandler connectorPluginHandler = new ConnectorPluginMessageHandler(blobStore,
          clientComponent, linkManager);
        connectorPluginHandler.handleConnectorPluginMessage(event);
      } else if (resourceType.equals(BlobResourceType.APPKIT_WAR.getName()) || resourceType.equals(BlobResourceType.WEBAPP_ADMIN_WAR.getName())) {
        // Both war types share one handler, which receives the configuration component instead of
        // the link manager.
        new WebappMessageHandler(blobStore, configurationComponent).handle(event);
      } else {
        logger.debug("No message handler registered for Blob: {}", event.getBlob().getId());
        event.set(new BlobResourceMessageResult(true, "OK"));
      }
    } catch (Exception e) {
      // When the exception wraps a RESTError, the inner message is used rather than the wrapper's.
      if (e.getCause() instanceof RESTError) {
        event.set(new BlobResourceMessageResult(false, e.getCause().getMessage()));
      } else {
        event.set(new BlobResourceMessageResult(false, e.getMessage()));
      }
      // Logged only at debug level with the stack trace; the failure result above is what callers
      // see.
      logger.debug("Problem with handling blob resource {}", event.getBlob().getId(), e);
    }
  }

}
