/*
 * Builds a SolrStream aimed at the collection's URL on the HTTP client's base URL, with "qt"
 * defaulted, and a stream context whose client cache reuses the cloud client's HttpClient.
 */
package com.ixsadex.spark.query;

import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.io.SolrClientCache;
import org.apache.solr.client.solrj.io.stream.SolrStream;
import org.apache.solr.client.solrj.io.stream.StreamContext;
import org.apache.solr.common.params.ModifiableSolrParams;

/**
 * Runs a streaming expression (the "expr" parameter, sent to the "qt" handler, "/stream" by
 * default) against a collection and iterates over the result tuples.
 */
public class StreamingExpressionResultIterator extends TupleStreamIterator {

  public StreamingExpressionResultIterator(CloudSolrClient cloudClient, HttpSolrClient httpSolrClient, String collection,
      ModifiableSolrParams params) {
    // The URL comes from the HTTP client's base URL, while the cloud client only supplies the
    // HttpClient for the context.
    super(new SolrStream(collectionUrl(httpSolrClient.getBaseURL(), collection), withDefaults(params)), context(cloudClient));
  }

  private static ModifiableSolrParams withDefaults(ModifiableSolrParams params) {
    // The parameters are copied so the default handler is never written into the caller's object.
    ModifiableSolrParams p = new ModifiableSolrParams(params);
    if (p.get("qt") == null) {
      p.set("qt", "/stream");
    }
    return p;
  }

  private static StreamContext context(CloudSolrClient cloudClient) {
    StreamContext context = new StreamContext();
    SolrClientCache cache = new SolrClientCache(cloudClient.getHttpClient());
    context.setSolrClientCache(cache);
    return context;
  }

  static String collectionUrl(String baseUrl, String collection) {
    String url = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    return url.endsWith("/" + collection) ? url : url + "/" + collection;
  }
}
