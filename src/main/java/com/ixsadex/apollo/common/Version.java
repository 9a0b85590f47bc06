/*
 * Builds and splits the "name::version" keys that services register under. Joining concatenates
 * name, separator and version, and unjoining splits at the last separator into a value pair. The
 * pair's toString rejoins the two parts, so unjoining and then printing returns the input.
 */
package com.ixsadex.apollo.common;

import java.util.Objects;

/**
 * Services register under "name::version", e.g. "scheduler::v1". These helpers build and split
 * such names.
 */
public class Version {
  public static final String CURRENT_API_VERSION = "v1";
  public static final String SEPARATOR = "::";

  private Version() {
  }

  /** The registered name of a service at the current API version. */
  public static String getServiceNameWithVersion(String serviceName) {
    return joinServiceNameAndVersion(serviceName, CURRENT_API_VERSION);
  }

  public static String joinServiceNameAndVersion(String serviceName, String version) {
    return serviceName + SEPARATOR + version;
  }

  /**
   * @throws IllegalArgumentException if the name does not have the form "name::version"
   */
  public static ServiceNameAndVersion unjoinServiceNameAndVersion(String joined) {
    // Splitting at the last "::" lets a name contain "::" itself: "a::b::v1" gives name "a::b" and
    // version "v1". A null input gets -1 and then fails the check below.
    int at = joined == null ? -1 : joined.lastIndexOf(SEPARATOR);
    // Rejects a missing separator, an empty name (at is 0, e.g. "::v1") and an empty version (e.g.
    // "scheduler::", where at + 2 equals the length).
    if (at <= 0 || at + SEPARATOR.length() >= joined.length()) {
      throw new IllegalArgumentException("'" + joined + "' is not of the form name" + SEPARATOR + "version");
    }
    return new ServiceNameAndVersion(joined.substring(0, at), joined.substring(at + SEPARATOR.length()));
  }

  public static class ServiceNameAndVersion {
    private final String name;
    private final String version;

    public ServiceNameAndVersion(String name, String version) {
      this.name = name;
      this.version = version;
    }

    public String getName() {
      return name;
    }

    public String getVersion() {
      return version;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof ServiceNameAndVersion)) return false;
      ServiceNameAndVersion that = (ServiceNameAndVersion) o;
      return Objects.equals(name, that.name) && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
      return Objects.hash(name, version);
    }

    @Override
    public String toString() {
      return joinServiceNameAndVersion(name, version);
    }
  }
}
