/*
 * Runs a templated query against a catalog project and exposes the results. It checks POST access
 * to the project's query path when the context holds an authorization context. It then fills
 * ${name} placeholders in the configured query text from request parameters and string context
 * values, and runs the query through the QueryExecutor. If a context key is configured, the
 * results are stored in the context as a JSON string and the message passes on unchanged.
 * Otherwise the response is replaced with a JSON map holding the query debug string, the results
 * and the elapsed time.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.catalog.QueryExecutor;
import com.ixsadex.apollo.common.models.catalog.CatalogQuery;
import com.ixsadex.apollo.common.models.catalog.CatalogQueryResults;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.solr.SolrAuthorizationComponent;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.AnalyticsCatalogQueryStageConfig;
import com.ixsadex.apollo.security.AccessDeniedException;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.HttpMethod;
import com.ixsadex.apollo.solr.response.JSONResponse;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "analytics-catalog-query")
public class AnalyticsCatalogQueryStage extends QueryStage<AnalyticsCatalogQueryStageConfig> {
  private static final Logger log = LoggerFactory.getLogger(AnalyticsCatalogQueryStage.class);

  private final SolrAuthorizationComponent solrAuthzComponent;
  private final CollectionComponent collectionComponent;
  private final QueryExecutor queryExecutor;
  /**
   * Empty header map shared by every response this stage builds.
   */
  private final MultivaluedMap<String, String> noHeaders = new MultivaluedHashMap<>();
  private final ObjectMapper objectMapper;

  @Inject
  public AnalyticsCatalogQueryStage(@Assisted StageAssistFactoryParams params, SolrAuthorizationComponent solrAuthzComponent,
                               CollectionComponent collectionComponent, QueryExecutor queryExecutor)
  {
    super(params);
    this.solrAuthzComponent = solrAuthzComponent;
    this.collectionComponent = collectionComponent;
    this.queryExecutor = queryExecutor;
    this.objectMapper = new ObjectMapper();
  }

  @Override
  public void init() {
    log.info("Initialized with config: " + getConfiguration());
  }

  @Override
  public QueryRequestAndResponse process(final QueryRequestAndResponse message, Context context) throws Exception {

    // Timing starts before the authorization check, so the reported time covers authorization,
    // templating and the query itself.
    final long startMs = System.currentTimeMillis();

    AnalyticsCatalogQueryStageConfig config = getConfiguration();

    // When no authorization context is present, the access check is skipped entirely.
    AuthorizationContext authorizationContext = (AuthorizationContext)context.get("authorizationContext");
    if (authorizationContext != null) {
      // For project id p1 the path checked is /catalog/p1/query.
      final String path = "/catalog/"+config.getCatalogProjectId()+"/query";
      if (!authorizationContext.isAuthorized(HttpMethod.POST, path)) {
        throw new AccessDeniedException("Access to '"+path+"' is not authorized!");
      }
    }

    // Runs of whitespace are collapsed before substitution, so a template "SELECT *\n   FROM t"
    // becomes "SELECT * FROM t". Substituted values are inserted afterwards and keep their own
    // whitespace.
    String queryText = config.getQueryText().replaceAll("\\s+"," ");
    Map<String,String> queryParams = buildReplaceableParamsForQueryText(message, context);
    // Each placeholder is replaced literally, not as a regex. With request param q=shoes, "${q}"
    // becomes "shoes". Placeholders with no matching key stay in the text unchanged.
    for (String k : queryParams.keySet()) {
      queryText = queryText.replace("${"+k+"}", queryParams.get(k));
    }
    log.debug("After applying request parameters to query template {}, we got: {}", config.getQueryText(), queryText);

    // run the query using the queryExecutor
    CatalogQuery catalogQuery = new CatalogQuery(queryText);
    CatalogQueryResults queryResults = queryExecutor.query(config.getCatalogProjectId(), catalogQuery);

    long diffMs = System.currentTimeMillis() - startMs;
    log.debug("Took {} ms to execute query.", diffMs);

    String contextKey = config.getContextKey();
    if (contextKey != null) {
      // Results are stored as a serialized JSON string rather than as the object.
      context.set(contextKey, objectMapper.writeValueAsString(queryResults));
      return message;
    }

    Map<String,Object> jsonMap = new HashMap<>();
    jsonMap.put("query", catalogQuery.getQueryDebugString());
    jsonMap.put("results", queryResults);
    jsonMap.put("QTime", diffMs);
    // QTime carries the same elapsed milliseconds that are passed as the response time.
    return message.withResponse(noHeaders, new JSONResponse(jsonMap), diffMs);
  }

  protected Map<String,String> buildReplaceableParamsForQueryText(QueryRequestAndResponse message, Context context) {
    Map<String,String> queryParams = new HashMap<>();
    MultivaluedMap<String,String> mm = message.request.getParams();
    for (String p : mm.keySet()) {
      // Only the first value of a multi-valued request parameter is used, and parameters whose
      // first value is null are skipped.
      String v = mm.getFirst(p);
      if (v != null) {
        queryParams.put(p, v);
      }
    }
    // Context entries are added after request parameters, so a string context value overrides a
    // request parameter with the same name. Non-string context values are ignored.
    for (String p : context.keySet()) {
      Object v = context.get(p);
      if (v != null && v instanceof String) {
        queryParams.put(p, (String)v);
      }
    }
    return queryParams;
  }

  @Override
  public Class<AnalyticsCatalogQueryStageConfig> getStageConfigClass() {
    return AnalyticsCatalogQueryStageConfig.class;
  }
}
