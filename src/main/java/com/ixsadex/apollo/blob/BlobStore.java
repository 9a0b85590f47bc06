/*
 * Defines the blob storage contract: finding, listing and fetching blobs, storing new versions,
 * and deleting by name and version. The short putBlob and deleteBlob defaults all delegate to the
 * full forms with replay set to true. putBlob defaults to the BOTH update type and no UriInfo.
 * Nested types hold the checked size error, the error-typed storage exception, the update-kind
 * enum with its string lookup, and the result holder for convert.
 */
package com.ixsadex.apollo.blob;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.common.error.ErrorType;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.solr.SolrStoredFusionException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriInfo;

public interface BlobStore {

  /**
   * Checked and independent of BlobException, so putBlob callers must handle oversize input
   * separately from other storage errors.
   */
  class BlobTooLargeException extends Exception {
    public BlobTooLargeException(String msg) {
      super(msg);
    }
  }

  class BlobException extends SolrStoredFusionException {
    public BlobException(ErrorType blobError, String msg) {
      super(blobError, msg);
    }

    public BlobException(ErrorType blobError, String msg, Throwable cause) {
      super(blobError, msg, cause);
    }

    /**
     * Alias for the inherited getError, the ErrorType given at construction.
     */
    public ErrorType getBlobError() {
      return getError();
    }
  }

  /**
   * Update kind passed to putBlob; each constant carries the lowercase string that fromString
   * accepts.
   */
  enum BlobUpdateType {
    DATA("data"),
    METADATA("metadata"),
    BOTH("both");

    /**
     * Built once at class initialisation; Collectors.toMap throws on duplicate keys, so the type
     * strings must stay unique.
     */
    private static final Map<String, BlobUpdateType> map = Arrays.asList(BlobUpdateType.values())
                                                                 .stream()
                                                                 .collect(Collectors.toMap(BlobUpdateType::getType, Function.identity()));
    private String type;

    BlobUpdateType(String type) {
      this.type = type;
    }

    public String getType() {
      return type;
    }

    /**
     * Lookup is exact and case-sensitive: "data" gives DATA, while "DATA" or "x" gives an empty
     * Optional; a null argument throws NullPointerException.
     */
    public static final java.util.Optional<BlobUpdateType> fromString(final String type) {
      Preconditions.checkNotNull(type);
      return java.util.Optional.ofNullable(map.get(type));
    }
  }

  Collection<Blob> findBlobs(String namePrefix, Boolean includeData, Boolean recursive, Map<String, String> filters)
    throws IOException;

  boolean isBlobDirectory(String name) throws IOException;

  Collection<Blob> listBlobs(boolean all) throws IOException;

  Optional<Blob> getBlob(String name) throws IOException;

  default Optional<Blob> putBlob(String name, long version, String contentType, Map<String, String> metadata,
                                 InputStream inputStream) throws IOException, BlobTooLargeException, BlobException {
    // Full-replace shorthand: replay on, data and metadata both updated, no request URI.
    return putBlob(name, version, contentType, metadata, true, BlobUpdateType.BOTH, inputStream, Optional.absent());
  }

  default Optional<Blob> putBlob(String name, long version, String contentType, Map<String, String> metadata,
                                 BlobUpdateType updateType, InputStream inputStream)
    throws IOException, BlobTooLargeException, BlobException {
    // Same as above, but the caller picks the update kind.
    return putBlob(name, version, contentType, metadata, true, updateType, inputStream, Optional.absent());
  }

  Optional<Blob> putBlob(String name, long version, String contentType, Map<String, String> metadata,
                         boolean replay, BlobUpdateType updateType, InputStream inputStream,
                         Optional<UriInfo> uriInfo) throws IOException, BlobTooLargeException, BlobException;

  default void deleteBlob(String name, long version) throws IOException {
    deleteBlob(name, version, true);
  }

  void deleteBlob(String name, long version, boolean replay) throws IOException;

  @Deprecated
  Conversion convert() throws IOException;

  /**
   * Mutable result of convert, holding only how many documents were converted.
   */
  class Conversion {

    private int documentsConverted;

    public int getDocumentsConverted() {
      return documentsConverted;
    }

    public void setDocumentsConverted(final int documentsConverted) {
      this.documentsConverted = documentsConverted;
    }
  }
}
