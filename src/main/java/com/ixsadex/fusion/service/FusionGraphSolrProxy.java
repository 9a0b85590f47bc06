package com.ixsadex.fusion.service;

import com.ixsadex.apollo.client.FusionClient;

import java.util.Map;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.apache.solr.client.solrj.util.ClientUtils;

/**
 * Solr proxy for the access control collections, whose documents link to each other through
 * inbound and outbound id fields: adds graph traversal from one access control document.
 */
public class FusionGraphSolrProxy extends FusionSolrProxy {

  @Inject
  public FusionGraphSolrProxy(FusionClient fusionClient) {
    super(fusionClient);
  }

  /**
   * Passes to the consumer every document reached from the document with the given id by
   * following the "from" field values to documents whose "to" field holds them, up to maxDepth
   * hops (a negative depth has no limit); the start document itself only when returnRoot is set.
   */
  public void getAccessControlByQuery(String collectionName, String from, String to, boolean returnRoot,
                                      int maxDepth, String id, Consumer<Map<String, Object>> consumer) {
    String query = String.format("{!graph from=%s to=%s returnRoot=%s maxDepth=%d}id:%s",
        from, to, returnRoot, maxDepth, ClientUtils.escapeQueryChars(id));
    doPageableQuery(collectionName, query, null, consumer);
  }
}
