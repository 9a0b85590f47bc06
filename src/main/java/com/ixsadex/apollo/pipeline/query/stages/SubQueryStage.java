/*
 * Runs a secondary search as an asynchronous query stage and stores the response in the pipeline
 * context under a configured key. `doProcessing` builds the query parameters in a fixed order:
 * document-id clauses rolled up from earlier context results, then values copied from the parent
 * request, then the configured static params. It also builds the configured headers and sends
 * everything through `SolrQueryHelper`, using the authorization context taken from the pipeline
 * context. `mergeResults` then publishes the response. `handleError` logs each failure and
 * rethrows only access, I/O and Solr API errors.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.common.base.Throwables;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.async.AsyncStageRuntimeException;
import com.ixsadex.apollo.pipeline.query.AbstractAsyncQueryStage;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.config.SubQueryStageConfig;
import com.ixsadex.apollo.security.AccessDeniedException;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.query.SolrQueryHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "sub-query")
public class SubQueryStage extends AbstractAsyncQueryStage<SubQueryStageConfig, SearchAPI.SearchResponse> {

  private static Logger LOG = LoggerFactory.getLogger(SubQueryStage.class);

  private final SolrQueryHelper solrQueryHelper;

  @Inject
  public SubQueryStage(@Assisted StageAssistFactoryParams params, SolrQueryHelper solrQueryHelper, ExecutorComponent executorComponent) {
    super(params, executorComponent);
    this.solrQueryHelper = solrQueryHelper;
  }

  /**
   * Runs on copies of the message and context, so it reads from them but does not change the live
   * request. Because every source uses `add`, a key supplied by several sources ends up with all
   * of their values rather than the last one.
   */
  @Override
  public SearchAPI.SearchResponse doProcessing(QueryRequestAndResponse messageCopy, Context contextCopy) {
    MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
    String collectionId = getConfiguration().getCollectionId();
    String httpMethod = getConfiguration().getMethod();
    // A missing `authorizationContext` property is passed straight on to the query helper as
    // whatever `getProperty` returns.
    AuthorizationContext authorizationContext = contextCopy.getProperty("authorizationContext", AuthorizationContext.class);
    if (getConfiguration().getRollupKeys() != null) {
      addRollupDocsToQuery(contextCopy, queryParams);
    }

    if (getConfiguration().getParentParams() != null) {
      addParentParamsToQuery(messageCopy, queryParams);
    }

    // should we just add all params from the parent?
    for (KeyValue paramAndValue : getConfiguration().getParams()) {
      queryParams.add(paramAndValue.getKey(), paramAndValue.getValue());
    }
    MultivaluedMap<String, String> headers = new MultivaluedHashMap<>();
    for (KeyValue paramAndValue : getConfiguration().getHeaders()) {
      headers.add(paramAndValue.getKey(), paramAndValue.getValue());
    }
    try {
      return solrQueryHelper.query(queryParams, headers, collectionId, getConfiguration().getHandler(), httpMethod, authorizationContext);
    } catch (AccessDeniedException | IOException | SolrAPIException e) {
      // Wraps the checked failures in an unchecked exception so they can leave this method, which
      // declares no checked exceptions.
      throw new AsyncStageRuntimeException(e);
    }
  }

  @Override
  public void mergeResults(SearchAPI.SearchResponse asyncResult, QueryRequestAndResponse message, Context context) throws Exception {
    // Later stages read the search response from the context under this key; a second stage with
    // the same key overwrites it.
    context.put(getConfiguration().getKey(), asyncResult);
  }

  @Override
  public void handleError(Throwable throwable, QueryRequestAndResponse message, Context context) throws Exception {
    LOG.warn("Error while processing solr query", throwable);
    // Guava's `propagateIfInstanceOf` rethrows only a throwable of the named type. Any other
    // throwable is logged above and then dropped, so processing goes on without a result under the
    // key.
    Throwables.propagateIfInstanceOf(throwable, AccessDeniedException.class);
    Throwables.propagateIfInstanceOf(throwable, IOException.class);
    Throwables.propagateIfInstanceOf(throwable, SolrAPIException.class);
  }

  protected void addParentParamsToQuery(QueryRequestAndResponse message, MultivaluedMap<String, String> queryParams) {
    for (String param : getConfiguration().getParentParams()) {
      // Parameters absent from the incoming request are skipped. Present ones keep all of their
      // values.
      if (message.request.hasParam(param)) {
        Collection<String> values = message.request.getParam(param);
        for (String value : values) {
          queryParams.add(param, value);
        }
      }
    }
  }

  /**
   * For each rollup key found in the context, reads a list of `DocumentResult` and adds one
   * parameter under that same key. The value is a space-separated, parenthesised list of doc ids,
   * each followed by `^weight` when a weight is set. For example, doc a with weight w and doc b
   * with none give "(a^w b)".
   */
  protected void addRollupDocsToQuery(Context context, MultivaluedMap<String, String> queryParams) {
    for (String key : getConfiguration().getRollupKeys()) {
      if (context.hasProperty(key)) {
        List<DocumentResult> results = context.getProperty(key, new TypeLiteral<List<DocumentResult>>() {});
        StringBuilder value = new StringBuilder();
        boolean first = true;
        for (DocumentResult result : results) {
          if (first) {
            first = false;
            value.append("(");
          } else {
            value.append(" ");
          }
          value.append(result.getDocId());
          if (result.getWeight() != null) {
            value.append("^").append(result.getWeight());
          }
        }
        // An empty result list leaves the builder empty, so no closing parenthesis is added and
        // the parameter is sent as an empty string.
        if (value.length() > 0) {
          value.append(")");
        }
        queryParams.add(key, value.toString());
      }
    }
  }
}
