package com.ixsadex.connectors.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a directory listing: the items, the page size asked for and the token of the next
 * page (null when this is the last one).
 */
public class DirectoryItemResults {

  private final String nextPage;
  private final int limit;
  private final List<DirectoryItem> items;

  @JsonCreator
  public DirectoryItemResults(@JsonProperty("nextPage") String nextPage, @JsonProperty("limit") int limit,
                              @JsonProperty("items") List<DirectoryItem> items) {
    this.nextPage = nextPage;
    this.limit = limit;
    this.items = items == null ? new ArrayList<>() : items;
  }

  public static DirectoryItemResults directoryItemsResponse(String nextPage, int limit, List<DirectoryItem> items) {
    return new DirectoryItemResults(nextPage, limit, items);
  }

  public String getNextPage() {
    return nextPage;
  }

  public int getLimit() {
    return limit;
  }

  public List<DirectoryItem> getItems() {
    return items;
  }
}
