package com.ixsadex.apollo.links;

/**
 * Graph edge that carries a link. Edges compare by identity, so a multigraph keeps one edge per
 * link added, even for equal links.
 */
public class LinkEdge {
  private final Link link;

  public LinkEdge(Link link) {
    this.link = link;
  }

  public Link asLink() {
    return link;
  }

  @Override
  public String toString() {
    return String.valueOf(link);
  }
}
