package com.ixsadex.fusion.connector.plugin.api.directory;

import java.util.Collections;
import java.util.List;

/**
 * One page of a directory listing, with the token of the next page (empty on the last page).
 */
public class DirectoryItemResults {

  private final List<DirectoryItem> items;
  private final String nextPage;

  public DirectoryItemResults(List<DirectoryItem> items, String nextPage) {
    this.items = items == null ? Collections.emptyList() : items;
    this.nextPage = nextPage;
  }

  public List<DirectoryItem> getItems() {
    return items;
  }

  public String getNextPage() {
    return nextPage;
  }
}
