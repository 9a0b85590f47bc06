/*
 * Contract the access-control processor uses to record additions and deletions, report outstanding
 * work, and shut down when processing ends.
 */
package com.ixsadex.fusion.connector.data.processors.accesscontrol;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.DeleteAccessControlItem;

public interface AccessControlStore {

  void addOrUpdate(AccessControlItem accessControlItem);

  void delete(DeleteAccessControlItem delete);

  boolean isWorking();

  void close();
}
