/*
 * Runs recommendation queries against Solr signal aggregation collections and turns the raw
 * documents into weighted results. getItemsFromSolr builds the Solr parameters, streams matching
 * documents into a SolrAggregateCallback that rolls them up by a field, and trims the rolled-up
 * list to the requested rows. getItemsForItem first calls getQueriesFromSolr to collect the
 * weighted queries recorded for a document. It turns those into weighted shingles, joins the top
 * shingles into an OR query and runs getItemsFromSolr with the configured parameters. Solr client
 * failures become a RESTError with status 500, and an unsuccessful Solr status in
 * getQueriesFromSolr becomes a 400.
 */
package com.ixsadex.apollo.service.recommendation.solr;

import com.google.common.base.Optional;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.recommendation.CompareQueryResult;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.common.recommendation.QueryResult;
import com.ixsadex.apollo.common.recommendation.RecommendationDebugQuery;
import com.ixsadex.apollo.common.recommendation.RecommendationResponse;
import com.ixsadex.apollo.common.recommendation.RecommenderQueryParams;
import com.ixsadex.apollo.common.recommendation.ResponseHeader;
import com.ixsadex.apollo.common.util.QueryUtils;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.graphs.utils.SolrUtils;
import com.ixsadex.apollo.service.recommendation.RecommendationConfig;
import com.ixsadex.apollo.service.recommendation.RecommendationErrors;
import com.ixsadex.apollo.service.recommendation.utils.ShingleUtils;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.commons.jexl3.JexlExpression;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class SolrSearch {
  private static final Logger LOG = LoggerFactory.getLogger(SolrSearch.class);
  private final RecommendationConfig recommendationConfig;
  private final SolrClientFactory solrClientFactory;

  @Inject
  public SolrSearch(RecommendationConfig recommendationConfig, SolrClientFactory solrClientFactory) throws Exception {
    this.recommendationConfig = recommendationConfig;
    this.solrClientFactory = solrClientFactory;
  }

  /**
   * Without an expression, every document's weight is its weight field value plus one.
   */
  public RecommendationResponse<DocumentResult> getItemsFromSolr(RecommenderQueryParams queryParams,
                                                                 ModifiableSolrParams solrParams)
      throws RESTError {
    // no weight expression by default
    return getItemsFromSolr(queryParams, solrParams, Optional.<JexlExpression>absent());
  }

  public RecommendationResponse<DocumentResult> getItemsFromSolr(RecommenderQueryParams queryParams,
                                                                 ModifiableSolrParams solrParams,
                                                                 Optional<JexlExpression> maybeJexlExpression)
      throws RESTError {
    ResponseHeader responseHeader = new ResponseHeader();
    String query = queryParams.getQuery();
    // Queries without a wildcard are reduced to canonical form, while those with one go through
    // cleanup instead.
    if (!query.contains("*")) {
      query = QueryUtils.getCanonicalForm(query);
    } else {
      query = QueryUtils.cleanup(query, true, false);
    }
    // A bare match-all becomes a phrase search on query_s instead of a match-all query, so * is
    // sent as query_s:"*".
    if ("*".equals(query) || "*:*".equals(query)) {
      // re-write query to be query_s:"<query>"
      String newQuery = "query_s:\"" + query + "\"";
      LOG.debug("Re-wrote query [" + query + "] to be [" + newQuery + "]");
      query = newQuery;
    }

    String rollupField;
    // A non-empty field name in the request wins; otherwise the current configured value is read,
    // so a changed property takes effect on the next call.
    if (queryParams.getRollupField() != null && !queryParams.getRollupField().isEmpty()) {
      rollupField = queryParams.getRollupField();
    } else {
      rollupField = getRollupFieldName();
    }

    String rollupWeightField;
    if (queryParams.getRollupWeightField() != null && !queryParams.getRollupWeightField().isEmpty()) {
      rollupWeightField = queryParams.getRollupWeightField();
    } else {
      rollupWeightField = getRollupWeightFieldName();
    }

    SolrAggregateCallback solrAggregateCallback =
        new SolrAggregateCallback(rollupField, rollupWeightField, queryParams.getRollupWeightStrategy(), maybeJexlExpression);

    // Configured query parameters are used only when the caller passes none. A caller's non-empty
    // set replaces them entirely and is modified in place by the additions below.
    if (solrParams == null || solrParams.getMap().isEmpty()) {
      solrParams = recommendationConfig.getSolrParams();
    }

    String solrSignalCollection = recommendationConfig.getSolrSignalAggrCollection(queryParams.getCollection());
    // A collection parameter overrides the collection mapped from the request and also picks the
    // Solr client used below.
    if (solrParams.get("collection") != null) {
      // allow collection name to be changed by the query
      solrSignalCollection = solrParams.get("collection");
      solrParams.add("collection", solrSignalCollection);
    }

    // Set mandatory recommend params
    solrParams.add("q", query);
    // Only these four fields are returned, so a weight expression can see just these plus any
    // fields named by fl values already present. The rows value set after them comes from aggrRows
    // and caps how many raw documents are streamed, separately from the rows that cap the
    // rolled-up results.
    solrParams.add("fl", "id");
    solrParams.add("fl", rollupField);
    solrParams.add("fl", rollupWeightField);
    solrParams.add("fl", "score");

    // Allow queryParams to override the rows default
    solrParams.set("rows", queryParams.getAggrRows().intValue());

    // we need to set fq for aggr_type
    solrParams.add("fq", "aggr_type_s:" + queryParams.getAggrType());
    solrParams.add("distrib.singlePass","true"); // enable single pass distributed strategy
    solrParams.add("preferLocalShards","true");

    // Request filter queries are added on top of the aggregation type filter, so a document must
    // match all of them.
    List<String> filterQueries = queryParams.getFilterQueries();

    if (filterQueries != null && !filterQueries.isEmpty()) {
      for (String filterQuery : filterQueries) {
          solrParams.add("fq", filterQuery);
      }
    }

    QueryResponse solrResponse;
    try {
      LOG.debug("Querying Solr with parameters " + solrParams.toString());
      // Documents are handed to the callback as they stream in, and any exception here, including
      // one from obtaining the client, becomes a 500.
      solrResponse = solrClientFactory.getSolrServer(solrSignalCollection)
          .queryAndStreamResponse(solrParams, solrAggregateCallback);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,e);
    }

    RecommendationResponse<DocumentResult> response = new RecommendationResponse<>();

    responseHeader.setQueryParams(queryParams);
    response.setResponseHeader(responseHeader);

    Map<Object, DocumentResult> documentResults = solrAggregateCallback.getResults();

    // Results keep the order in which each rollup value was first streamed, which follows Solr's
    // ordering of the raw documents rather than the rolled-up weights. With 10 rolled-up results
    // and rows 5, the first five are kept; rows of 10 or more keeps all ten.
    List<DocumentResult> weightedDocsList = new ArrayList<>(documentResults.values());
    int size = weightedDocsList.size();
    int rows = queryParams.getRows();
    if (rows > size) {
      response.setDocResults(weightedDocsList);
    } else {
      response.setDocResults(weightedDocsList.subList(0,rows));
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Recommendation Response is {}", response.toString());
    }
    // The debug output reports Solr's elapsed time and the final parameters, including everything
    // added above.
    if (queryParams.isDebug()) {
      RecommendationDebugQuery debugInfo = new RecommendationDebugQuery();
      debugInfo.setQueryTime(solrResponse.getElapsedTime());
      debugInfo.setSolrParams(SolrUtils.convertSolrParamsToMultiMapList(solrParams));
      response.setDebugInfo(debugInfo);
    }
    return response;
  }

  public RecommendationResponse<DocumentResult> getItemsForItem(RecommenderQueryParams queryParams)
      throws RESTError {
    Map<String,Float> shingles = new HashMap<>();
    StringBuffer solrQuery = new StringBuffer();
    int shinglesCount = 0;
    RecommendationResponse<QueryResult> termsResponse = getQueriesFromSolr(queryParams);
    List<QueryResult> terms = termsResponse.getItems();


    // Extract shingles from the query
    for (QueryResult term : terms) {
      String query = term.getQuery();
      ShingleUtils.extractShingles(shingles, query, term.getWeight());
    }

    // Sort all shingles based on their weights and use them to define
    // the query
    Map<String, Float> sortedShingles = ShingleUtils.sortShinglesByWeight(shingles);
    LOG.debug("Sorted shingles are "+sortedShingles.toString());
    Iterator<String> it = sortedShingles.keySet().iterator();

    int shinglesLimit = queryParams.getShinglesLimit();

    // Appends shingles in the order returned by sortShinglesByWeight until shinglesLimit is
    // reached, so with limit 3 and shingles a, b, c, d the query is a OR b OR c. A limit of 0 adds
    // no shingles, and a negative limit never equals the count, so every shingle is used.
    if (it.hasNext() && shinglesCount != shinglesLimit) {
      solrQuery.append(it.next());
      shinglesCount++;
    }

    while (it.hasNext() && shinglesCount != shinglesLimit) {
      solrQuery.append(" OR ");
      solrQuery.append(it.next());
      shinglesCount++;
    }

    // Overwrites the caller's query, and passing null makes getItemsFromSolr use the configured
    // Solr parameters.
    queryParams.setQuery(solrQuery.toString());
    return getItemsFromSolr(queryParams, null);
  }

  public RecommendationResponse<QueryResult> getQueriesFromSolr(RecommenderQueryParams queryParams)
      throws RESTError {
    LinkedHashMap<String, QueryResult> weightedQueriesMap = new LinkedHashMap<>();

    ResponseHeader responseHeader = new ResponseHeader();

    ModifiableSolrParams params = new ModifiableSolrParams();
    // Matches signal documents by the escaped document id on the fixed doc_id_s field, independent
    // of the configured rollup field. At most rows documents are returned, highest weight_d first.
    params.add("q", "doc_id_s:"+ ClientUtils.escapeQueryChars(queryParams.getDocId()));
    params.add("fl", "query_s");
    params.add("fl", "id");
    params.add("fl", "weight_d");
    params.add("sort", "weight_d desc");
    String solrSignalCollection = recommendationConfig.getSolrSignalAggrCollection(queryParams.getCollection());
    params.add("collection", solrSignalCollection);
    params.add("fq", "aggr_type_s:" + queryParams.getAggrType());
    params.set("rows", queryParams.getRows().intValue());
    QueryRequest queryRequest = new QueryRequest(params);

    QueryResponse queryResponse;
    try {
      SolrClient solrServer = solrClientFactory.getSolrServer(solrSignalCollection);
      LOG.debug("Querying Solr with parameters " + params.toString());
      queryResponse = queryRequest.process(solrServer);
    } catch (SolrServerException | IOException e) {
      // Only Solr and I/O exceptions are turned into a 500; other runtime exceptions propagate
      // unchanged.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,e);
    }
    // A failing status from Solr is reported to the client as a bad request rather than a server
    // error.
    if (SolrUtils.parseSolrResponseStatus(queryResponse)) {
      SolrDocumentList docs = queryResponse.getResults();

      for (SolrDocument doc : docs) {
        Object q = doc.getFieldValue("query_s");
        String query = q == null ? null : q.toString();
        Object id = doc.getFieldValue("id");
        Object w = doc.getFieldValue("weight_d");
        // Weight parsing mirrors the callback's fallback but yields a float and adds nothing, so
        // 2.5 stays 2.5.
        Float weight = null;
        if (w != null) {
          if (w instanceof Number) {
            weight = ((Number) w).floatValue();
          } else {
            try {
              weight = Float.parseFloat(String.valueOf(w));
            } catch (Exception e) {
              LOG.warn("-invalid weight "+w);
            }
          }
        }

        // A document missing any of the three values is skipped, and its id is only checked, never
        // stored.
        if (query == null || id == null || weight == null) {
          // just ignore this doc
          LOG.debug("Could not find the fields weight_d or id in the Solr document for 'queriesForItem' recommendation ");
          continue;
        }
        QueryResult weightedQuery = new QueryResult(query, weight);
        // Repeated query strings are merged by summing their weights, so shoes with 2.0 and 1.5
        // gives one result of 3.5, held at its first-seen position until the sort.
        if (weightedQueriesMap.containsKey(query)) {
          QueryResult oldWeight = weightedQueriesMap.get(query);
          float newWeight = weight + oldWeight.getWeight();
          oldWeight.setWeight(newWeight);
        } else {
          weightedQueriesMap.put(query, weightedQuery);
        }
      }
    } else {
      throw new RESTError(Response.Status.BAD_REQUEST, RecommendationErrors.InvalidRequest, "Invalid Request to Solr");
    }
    List<QueryResult> weightedQueriesList = new ArrayList<QueryResult>(weightedQueriesMap.values());
    responseHeader.setQueryParams(queryParams);
    // CompareQueryResult sets the final order, so the Solr sort only decides which rows are
    // fetched. Ties keep first-seen order because the sort is stable.
    Collections.sort(weightedQueriesList, new CompareQueryResult());
    return new RecommendationResponse<>(responseHeader, weightedQueriesList, null);
  }

  /**
   * Reads the dynamic property on each call, so a changed configuration value is picked up without
   * a restart.
   */
  private String getRollupFieldName() {
    return recommendationConfig.getRollupFieldName().get();
  }

  private String getRollupWeightFieldName() {
    return recommendationConfig.getRollupWeightFieldName().get();
  }

}
