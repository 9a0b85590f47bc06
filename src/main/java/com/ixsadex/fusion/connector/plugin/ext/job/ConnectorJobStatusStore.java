/*
 * Defines create, read, update, delete and list operations for ConnectorJobStatus records, looked
 * up by string id.
 */
package com.ixsadex.fusion.connector.plugin.ext.job;

import java.util.List;

public interface ConnectorJobStatusStore
{
  ConnectorJobStatus create(ConnectorJobStatus status);

  ConnectorJobStatus read(String id);

  ConnectorJobStatus update(ConnectorJobStatus status);

  ConnectorJobStatus delete(String id);

  List<ConnectorJobStatus> list();
}
