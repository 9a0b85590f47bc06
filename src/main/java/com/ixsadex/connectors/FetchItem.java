package com.ixsadex.connectors;

/**
 * The fetch record of one item under the name the classic connector plugins use; see
 * {@link com.ixsadex.connectors.fetcher.FetchItem}.
 */
public class FetchItem extends com.ixsadex.connectors.fetcher.FetchItem {

  public FetchItem() {
    super();
  }

  public FetchItem(String timestamp, int docsCount) {
    super(timestamp, docsCount);
  }
}
