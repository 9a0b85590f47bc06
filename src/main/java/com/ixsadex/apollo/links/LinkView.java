/*
 * Holds a link as three plain strings for REST output. of() fills them from a link's two resources
 * and its kind, and the annotated constructor lets the same three properties be read back from
 * JSON.
 */
package com.ixsadex.apollo.links;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What a REST response shows of a link: resource names and the link type string.
 */
public class LinkView {
  private final String subject;
  private final String object;
  private final String linkType;

  public LinkView(@JsonProperty("subject") String subject, @JsonProperty("object") String object,
                  @JsonProperty("linkType") String linkType) {
    this.subject = subject;
    this.object = object;
    this.linkType = linkType;
  }

  /**
   * Uses each end's canonical name and the kind's type string, e.g. "isPartOf" rather than the
   * constant name IsPartOf.
   */
  public static LinkView of(Link link) {
    return new LinkView(link.getSubject().getCanonicalName(), link.getObject().getCanonicalName(),
        link.getLinkType().getType());
  }

  @JsonProperty
  public String getSubject() {
    return subject;
  }

  @JsonProperty
  public String getObject() {
    return object;
  }

  @JsonProperty
  public String getLinkType() {
    return linkType;
  }
}
