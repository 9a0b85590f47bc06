package com.ixsadex.apollo.solr.client;

import com.ixsadex.apollo.solr.client.models.SolrError;

/**
 * A Solr request that failed, with the error Solr gave (or the HTTP status and body).
 */
public class SolrAPIException extends Exception {
  public final SolrError error;

  public SolrAPIException(SolrError error) {
    super(messageOf(error));
    this.error = error;
  }

  public SolrAPIException(SolrError error, Throwable cause) {
    super(messageOf(error), cause);
    this.error = error;
  }

  private static String messageOf(SolrError error) {
    return error == null ? "Solr error" : "Solr error " + error.code + ": " + error.msg;
  }
}
