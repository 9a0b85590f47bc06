package com.ixsadex.fusion.connector.plugin.api.directory;

import com.ixsadex.fusion.connector.plugin.api.component.Component;

/**
 * Lists the items under a path of the source a connector config points at.
 */
public interface DirectoryItemsComponent extends Component {

  /**
   * Up to limit items under the path, starting at the page token (empty for the first page),
   * waiting at most maxWaitTimeMs for the source.
   */
  DirectoryItemResults getDirectoryItems(String pageToken, int limit, int maxWaitTimeMs, String path);
}
