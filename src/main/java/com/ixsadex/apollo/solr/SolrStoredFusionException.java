package com.ixsadex.apollo.solr;

import com.ixsadex.apollo.common.error.ErrorType;

/**
 * A failure of a store kept in Solr (blobs, graphs...), with its error type.
 */
public class SolrStoredFusionException extends Exception {
  private final ErrorType error;

  public SolrStoredFusionException(ErrorType error, String message) {
    super(message);
    this.error = error;
  }

  public SolrStoredFusionException(ErrorType error, String message, Throwable cause) {
    super(message, cause);
    this.error = error;
  }

  public ErrorType getError() {
    return error;
  }
}
