/*
 * Unchecked exception reporting a cancelled client stream, with the client's node info formatted
 * into its message.
 */
package com.ixsadex.fusion.service.connectors;

import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserver;

public class CancelledClientStreamException extends RuntimeException {

  public CancelledClientStreamException(ConnectorServerStreamObserver client) {
    super(String.format("Client stream cancelled: %s", client.getNodeInfo()));
  }
}
