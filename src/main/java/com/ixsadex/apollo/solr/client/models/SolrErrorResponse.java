package com.ixsadex.apollo.solr.client.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A Solr error reply; only its "error" object is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrErrorResponse {
  public SolrError error;
}
