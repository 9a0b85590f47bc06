package com.ixsadex.connectors.jive.wrapper;

/**
 * The query URLs of a content type whose crawl failed, kept so the next crawl restarts there.
 */
public class JiveRecrawlURLQueries {
  public String newContentURLQuery;
  public String modifiedContentURLQuery;
  public String deletedContentURLQuery;

  @Override
  public String toString() {
    return "JiveRecrawlURLQueries{newContentURLQuery=" + newContentURLQuery + ", modifiedContentURLQuery="
        + modifiedContentURLQuery + ", deletedContentURLQuery=" + deletedContentURLQuery + "}";
  }
}
