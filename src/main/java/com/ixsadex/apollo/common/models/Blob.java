/*
 * Holds a blob's manifest. It is either deserialised from JSON through the JsonCreator constructor
 * or built by fromResponse from the headers of a blob service response. fromResponse parses the
 * prefixed headers into the fixed fields and copies every other prefixed header into metadata. It
 * returns an anonymous subclass whose open() reads the response entity; blobs made any other way
 * inherit an open() that always throws. Metadata also carries the resource type and the hidden
 * flag, which getBlobType and isHidden read.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.blobs.BlobHeaders;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.BlobResourceType;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * A stored binary object (its manifest): id and path parts, content type, size, modification
 * time, version, MD5 and user metadata. open() streams the content; a manifest that was not
 * loaded together with its content cannot be opened.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Blob implements Entity {
  private static final long serialVersionUID = 1L;

  /**
   * Metadata key under which fromResponse stores the value of the prefixed "type" header.
   */
  public static final String RESOURCE_TYPE = "resourceType";
  /**
   * Same string as BlobMetadata.HIDDEN, so metadata set through BlobMetadata.setHidden is seen by
   * isHidden.
   */
  public static final String HIDDEN = "hidden";

  // Headers that describe the blob itself, not its user metadata.
  private static final List<String> RESERVED_HEADER_KEYS = java.util.Arrays.asList(
      "id", "path", "dir", "filename", "version", "md5", "size", "last-modified", "type", "subtype");

  private final String id;
  private final String path;
  private final String dir;
  private final String fileName;
  private final String contentType;
  private final long size;
  private final Date modifiedTime;
  private final long version;
  private final String md5;
  private final Map<String, String> metadata;

  @JsonCreator
  public Blob(@JsonProperty("id") String id,
              @JsonProperty("path") String path,
              @JsonProperty("dir") String dir,
              @JsonProperty("filename") String fileName,
              @JsonProperty("contentType") String contentType,
              @JsonProperty("size") long size,
              @JsonProperty("modifiedTime") Date modifiedTime,
              @JsonProperty("version") long version,
              @JsonProperty("md5") String md5,
              @JsonProperty("metadata") Map<String, String> metadata) {
    this.id = id;
    this.path = path;
    this.dir = dir;
    this.fileName = fileName;
    this.contentType = contentType;
    this.size = size;
    this.modifiedTime = modifiedTime;
    this.version = version;
    this.md5 = md5;
    // Copies the map; null metadata becomes an empty map, so getMetadata never returns null.
    this.metadata = metadata == null ? new HashMap<>() : new HashMap<>(metadata);
  }

  /**
   * Builds a blob from the "fusion-blob-*" headers of a blob service response. The response's
   * entity, if any, is the blob's content.
   */
  public static Blob fromResponse(String id, final Response response) {
    String contentType = response.getHeaderString(HttpHeaders.CONTENT_TYPE);
    String path = response.getHeaderString(BlobHeaders.addPrefix("path"));
    String dir = response.getHeaderString(BlobHeaders.addPrefix("dir"));
    String fileName = response.getHeaderString(BlobHeaders.addPrefix("filename"));
    // A missing or unparseable size becomes -1, while a missing or unparseable version falls back
    // to 0.
    long size = parseLong(response.getHeaderString(BlobHeaders.addPrefix("size")), -1L);
    long version = parseLong(response.getHeaderString(BlobHeaders.addPrefix("version")), 0L);
    String md5 = response.getHeaderString(BlobHeaders.addPrefix("md5"));
    long modified = parseLong(response.getHeaderString(BlobHeaders.addPrefix("last-modified")), -1L);
    // The prefixed header, in epoch milliseconds, takes precedence; otherwise the standard
    // Last-Modified header is used, which may be null.
    Date modifiedTime = modified >= 0 ? new Date(modified) : response.getLastModified();
    String headerId = response.getHeaderString(BlobHeaders.addPrefix("id"));

    Map<String, String> metadata = new HashMap<>();
    // Each prefixed header whose stripped key is not reserved becomes a metadata entry, keeping
    // the key's case. Reserved keys are matched in lower case, so a "Size" suffix is excluded as
    // well.
    for (String header : response.getStringHeaders().keySet()) {
      if (BlobHeaders.hasPrefix(header)) {
        String key = BlobHeaders.stripPrefix(header);
        if (!RESERVED_HEADER_KEYS.contains(key.toLowerCase())) {
          metadata.put(key, response.getHeaderString(header));
        }
      }
    }
    // "type" is reserved above, so it lands in metadata only under the resourceType key, which
    // getBlobType reads.
    String type = response.getHeaderString(BlobHeaders.addPrefix("type"));
    if (type != null) {
      metadata.put(RESOURCE_TYPE, type);
    }

    // A non-null id argument takes precedence over the id header. The anonymous subclass keeps the
    // response so that open() can read its entity later.
    return new Blob(id != null ? id : headerId, path, dir, fileName, contentType, size, modifiedTime, version, md5, metadata) {
      @Override
      public InputStream open() {
        // A response without an entity cannot supply content, so open() fails instead of returning
        // an empty stream.
        if (!response.hasEntity()) {
          throw new IllegalStateException("Blob " + getId() + " was fetched without its content");
        }
        return response.readEntity(InputStream.class);
      }
    };
  }

  /**
   * Trims before parsing: " 42 " gives 42, while null, "" or "4x" give the default.
   */
  private static long parseLong(String value, long defaultValue) {
    if (value == null || value.isEmpty()) {
      return defaultValue;
    }
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /** Opens the blob's content. Subclasses that know where the content lives override this. */
  public InputStream open() {
    // Reached by blobs that were deserialised from JSON or built directly, since they have no
    // content source.
    throw new UnsupportedOperationException("The content of blob " + id + " is not available");
  }

  @Override
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("path")
  public String getPath() {
    return path;
  }

  @JsonProperty("dir")
  public String getDir() {
    return dir;
  }

  @JsonProperty("filename")
  public String getFileName() {
    return fileName;
  }

  /** The blob's name, i.e. the last part of its path; the id if it has no path. */
  @JsonIgnore
  public String getName() {
    // Falls back to the id rather than to a name taken from the path; a blob with neither fileName
    // nor id has a null name.
    return fileName != null ? fileName : id;
  }

  @JsonProperty("contentType")
  public String getContentType() {
    return contentType;
  }

  @JsonProperty("size")
  public long getSize() {
    return size;
  }

  @JsonProperty("modifiedTime")
  public Date getModifiedTime() {
    return modifiedTime;
  }

  @JsonProperty("version")
  public long getVersion() {
    return version;
  }

  @JsonProperty("md5")
  public String getMD5() {
    return md5;
  }

  @JsonProperty("metadata")
  public Map<String, String> getMetadata() {
    return metadata;
  }

  /** The blob type recorded in the metadata, or null when absent or unknown. */
  @JsonIgnore
  public BlobResourceType getBlobType() {
    String type = metadata.get(RESOURCE_TYPE);
    // An absent type yields null without calling from.
    return type == null ? null : BlobResourceType.from(type);
  }

  @JsonIgnore
  public boolean isHidden() {
    // parseBoolean is true only for "true" in any case; an absent value or any other value means
    // not hidden.
    return Boolean.parseBoolean(metadata.get(HIDDEN));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Blob)) return false;
    Blob blob = (Blob) o;
    // Path, dir, fileName and modifiedTime don't take part, and neither does the runtime subclass,
    // so a blob built from a response can equal one read from JSON.
    return size == blob.size && version == blob.version && Objects.equals(id, blob.id)
        && Objects.equals(contentType, blob.contentType) && Objects.equals(md5, blob.md5)
        && Objects.equals(metadata, blob.metadata);
  }

  @Override
  public int hashCode() {
    // Uses a subset of the fields that equals compares, so equal blobs always have equal hashes.
    return Objects.hash(id, version, md5);
  }

  @Override
  public String toString() {
    // Omits the path parts and the modification time.
    return "Blob{id='" + id + "', contentType='" + contentType + "', size=" + size + ", version=" + version
        + ", md5='" + md5 + "', metadata=" + metadata + "}";
  }
}
