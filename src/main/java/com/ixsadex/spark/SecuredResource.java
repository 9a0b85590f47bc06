/*
 * Immutable value that pairs a resource name with its type, such as solr or project, as checked by
 * DefaultPermissionChecker.
 */
package com.ixsadex.spark;

public class SecuredResource {

  private final String resource;
  private final String resourceType;

  public SecuredResource(String resource, String resourceType) {
    this.resource = resource;
    this.resourceType = resourceType;
  }

  public String resource() {
    return resource;
  }

  public String resourceType() {
    return resourceType;
  }

  public String toString() {
    return resourceType+" "+resource;
  }

  /**
   * Equality and hashing both use both fields, so instances work as set members; neither field may
   * be null.
   */
  public int hashCode() {
    return resource.hashCode() + resourceType.hashCode();
  }

  public boolean equals(Object obj) {
    if (obj == this) return true;
    if (obj == null) return false;
    if (!(obj instanceof SecuredResource)) return false;

    SecuredResource that = (SecuredResource)obj;
    if (!this.resource.equals(that.resource)) return false;
    if (!this.resourceType.equals(that.resourceType)) return false;

    return true;
  }
}
