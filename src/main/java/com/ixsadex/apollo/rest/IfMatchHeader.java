package com.ixsadex.apollo.rest;

import javax.ws.rs.BadRequestException;

/**
 * The value of an HTTP {@code If-Match} header: the version (entity tag) a write is expected to
 * replace. JAX-RS builds it from the header with {@link #valueOf(String)}; the tag may be quoted
 * and may carry the weak prefix {@code W/}. {@code *} and {@code -1} match any version.
 */
public class IfMatchHeader {

  /** Matches any stored version (the ZooKeeper "any version" value). */
  public static final IfMatchHeader DEFAULT = new IfMatchHeader(-1);

  /** The default for blobs: the version of a blob that is written for the first time. */
  public static final IfMatchHeader BLOB_DEFAULT = new IfMatchHeader(0);

  private final long version;

  public IfMatchHeader(long version) {
    this.version = version;
  }

  public static IfMatchHeader valueOf(String header) {
    if (header == null) {
      return DEFAULT;
    }
    String value = header.trim();
    if (value.startsWith("W/")) {
      value = value.substring(2);
    }
    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
      value = value.substring(1, value.length() - 1).trim();
    }
    if (value.isEmpty() || "*".equals(value)) {
      return DEFAULT;
    }
    try {
      return new IfMatchHeader(Long.parseLong(value));
    } catch (NumberFormatException e) {
      throw new BadRequestException("Invalid If-Match header '" + header + "', expected a numeric version");
    }
  }

  public int toInt() {
    return (int) version;
  }

  /**
   * The version for the blob store, which takes a negative version as one the blob must not have
   * yet: there the "any version" of {@link #DEFAULT} is the blob store's own, {@link #BLOB_DEFAULT}.
   */
  public long toLong() {
    return version == DEFAULT.version ? BLOB_DEFAULT.version : version;
  }

  @Override
  public boolean equals(Object o) {
    return this == o || (o instanceof IfMatchHeader && ((IfMatchHeader) o).version == version);
  }

  @Override
  public int hashCode() {
    return Long.hashCode(version);
  }

  /**
   * The header form, a quoted version, so a client can send it back as it came.
   */
  @Override
  public String toString() {
    return "\"" + version + "\"";
  }
}
