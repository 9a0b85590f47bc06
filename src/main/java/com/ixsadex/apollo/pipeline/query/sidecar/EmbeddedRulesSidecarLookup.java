/*
 * Looks up query rewrite rules in an embedded Solr server instead of over HTTP. It reuses the
 * mapper, search request and collection id held by the HTTP rules lookup it extends. lookup builds
 * a SolrQuery from the request's q and handler and runs it in process. Each returned document is
 * then turned into a Rule.
 */
package com.ixsadex.apollo.pipeline.query.sidecar;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.common.models.Rule;
import com.ixsadex.apollo.query_rewrite.QueryRewriteStore;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrClient;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.util.RTimer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedRulesSidecarLookup extends RulesSidecarLookup {

  private static final Logger log = LoggerFactory.getLogger(EmbeddedRulesSidecarLookup.class);

  protected EmbeddedSolrServer ess;

  public EmbeddedRulesSidecarLookup(ObjectMapper objectMapper, SolrClient solrClient, SearchAPI.SearchRequest searchRequest, String collectionId, MultivaluedMap<String, String> headers, String httpMethod, EmbeddedSolrServer ess) {
    super(objectMapper, solrClient, searchRequest, collectionId, headers, httpMethod);
    this.ess = ess;
  }

  @Override
  public List<Rule> lookup() {

    // Timing and the parameter trace run only when trace logging is on; a null timer later means
    // no timing log is written.
    RTimer timer = null;
    if (log.isTraceEnabled()) {
      timer = new org.apache.solr.util.RTimer();
      traceRuleLookup();
    }

    List<Rule> rules = null;

    try {
      // Only q and the request handler are set here; the other parameters come from
      // mapSearchRequestToSolrParams.
      SolrQuery solrQuery = new SolrQuery(searchRequest.q);
      solrQuery.setRequestHandler(searchRequest.requestHandler);

      mapSearchRequestToSolrParams(searchRequest, solrQuery);

      log.trace("Sending request for rules to embedded: {}", solrQuery);

      QueryResponse resp = ess.query(solrQuery);
      // numFound is the total hit count Solr reports, which can be larger than the number of
      // documents returned in this page.
      log.trace("EmbeddedSolrServer({}) returned: {}; numFound: {}", collectionId, resp, resp.getResults().getNumFound());

      // Each document is copied into a plain HashMap because toRule takes a Map. As in the HTTP
      // lookup, null results from toRule are skipped.
      rules = new LinkedList<>();
      for (SolrDocument doc : resp.getResults()) {
        Map<String, Object> docMap = new HashMap<>();
        for (Map.Entry<String,Object> entry : doc.entrySet())
          docMap.put(entry.getKey(), entry.getValue());
        Rule rule = QueryRewriteStore.toRule(objectMapper, docMap);
        if (rule != null)
          rules.add(rule);
      }
    } catch (Exception e) {
      // Throwables.propagate always throws: it rethrows unchecked exceptions as they are and wraps
      // checked ones in a RuntimeException. rules is therefore non-null whenever the lines below
      // run.
      Throwables.propagate(e);
    }

    if (timer != null) {
      log.trace("Took " + timer.getTime() + " ms to lookup " + rules.size() + " rules in embedded Solr for " + collectionId + ": " + rules);
    }

    return rules;
  }
}
