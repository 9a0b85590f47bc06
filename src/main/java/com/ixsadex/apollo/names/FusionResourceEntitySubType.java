package com.ixsadex.apollo.names;

import java.util.Objects;

/**
 * What kind of object a resource is within its type, for display and autocomplete: e.g. a
 * datasource of connector type "lucid.web", or a query stage of type "solr-query", with a
 * readable label.
 */
public class FusionResourceEntitySubType {
  private final FusionResource resource;
  private final String subType;
  private final String label;

  public FusionResourceEntitySubType(FusionResource resource, String subType, String label) {
    this.resource = resource;
    this.subType = subType;
    this.label = label;
  }

  public FusionResource getResource() {
    return resource;
  }

  public String getSubType() {
    return subType;
  }

  /** A readable name of the object; its id when it has none. */
  public String getLabel() {
    return label != null ? label : resource.getId();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof FusionResourceEntitySubType)) return false;
    FusionResourceEntitySubType that = (FusionResourceEntitySubType) o;
    return Objects.equals(resource, that.resource) && Objects.equals(subType, that.subType)
        && Objects.equals(label, that.label);
  }

  @Override
  public int hashCode() {
    return Objects.hash(resource, subType, label);
  }

  @Override
  public String toString() {
    return "FusionResourceEntitySubType{resource=" + resource + ", subType='" + subType + "', label='" + label + "'}";
  }
}
