/*
 * Holds the link that must exist, built from JSON by Jackson and read back through getLink.
 */
package com.ixsadex.apollo.orchestrator.constraints;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.links.Link;

import java.util.List;

/**
 * A link between two resources must exist.
 */
public class EnsureLinkConstraint extends Constraint {
  /**
   * Returned by getType to name this constraint kind.
   */
  public static final String TYPE = "ensure-link";

  private final Link link;

  @JsonCreator
  public EnsureLinkConstraint(@JsonProperty("id") String id,
                              @JsonProperty("queryParams") List<QueryParam> queryParams,
                              @JsonProperty("link") Link link) {
    super(id, queryParams);
    // Stored as given, with no copy or null check.
    this.link = link;
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @JsonProperty("link")
  public Link getLink() {
    return link;
  }

  @Override
  public String toString() {
    // Query params are left out of the text.
    return "EnsureLinkConstraint{id=" + getId() + ", link=" + link + "}";
  }
}
