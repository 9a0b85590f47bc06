package com.ixsadex.apollo.solr.client.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The "error" object of a Solr error reply: HTTP-like code and message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrError {
  public int code;
  public String msg;
  public String trace;

  public SolrError() {
  }

  public SolrError(int code, String msg) {
    this.code = code;
    this.msg = msg;
  }

  @Override
  public String toString() {
    return "SolrError [code=" + code + ", msg=" + msg + "]";
  }
}
