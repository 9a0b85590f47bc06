package com.ixsadex.apollo.solr.client;

/**
 * Client of one Solr search cluster (standalone or SolrCloud).
 */
public interface SolrClient {
}
