/*
 * Builds search-log events for a finished query response and sends them off the request thread.
 * logSearchEvent checks that the response carries QTime and numFound and drops requests that match
 * any exclude rule. It then collects the IDs of the rules stored in the context under "lw.rules"
 * and passes everything to responseSignal. responseSignal queues a task on a shared daemon pool.
 * That task extracts document IDs with getDocsIds and logs one event per target collection.
 * Failures inside the task are logged there and never reach the caller.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ixsadex.apollo.common.models.Rule;
import com.ixsadex.apollo.common.models.SearchLogEvent;
import com.ixsadex.apollo.component.solr.SearchLogger;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.pipeline.query.config.SolrQueryStageConfig;
import com.ixsadex.apollo.solr.response.AbstractResponse;
import com.ixsadex.apollo.solr.response.JSONResponse;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.jersey.internal.util.collection.ImmutableMultivaluedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseSignalUtils {
    private static Logger log = LoggerFactory.getLogger(ResponseSignalUtils.class);

    /**
     * One fixed pool is shared by every call, sized by the system property
     * response.signal.daemon-threads (default 4). Its threads are daemons, so queued log tasks do
     * not keep the JVM alive. A non-numeric property value makes Integer.parseInt throw while the
     * class initializes.
     */
    private static final ExecutorService threadPool = Executors.newFixedThreadPool(Integer.parseInt(System.getProperty("response.signal.daemon-threads", "4")),
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("response-signal-daemon-%d").build());

    /**
     * Logs nothing and only warns unless both QTime and numFound are present.
     * excludeResponseSignalMatchRules must be non-null because it is iterated directly; an empty
     * list excludes nothing.
     */
    public static void logSearchEvent(Request request,
                                      Context context,
                                      AbstractResponse response,
                                      String collectionId,
                                      String queryId,
                                      String q,
                                      String httpMethod,
                                      String docIdField,
                                      Integer docIdLimit,
                                      List<SolrQueryStageConfig.ParamMatchRule> excludeResponseSignalMatchRules,
                                      Long totalTime,
                                      SearchLogger searchLogger) {
        Optional<Long> qtime = response.getQTime();
        Optional<Long> numFound = response.getNumFound();
        if (qtime.isPresent() && numFound.isPresent()) {
            boolean matched = false;
            // Each rule tests the request's value for its own parameter. The first match is enough
            // to suppress the event, so the loop stops there.
            for (SolrQueryStageConfig.ParamMatchRule matchRule : excludeResponseSignalMatchRules) {
                if (matchRule.isMatch(request.getParam(matchRule.getParam()))) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                // Stays an empty list when the context has no rules, so the event never carries a
                // null rule list.
                List<String> ruleIds = Collections.emptyList();
                // add any rule id matching this query to the signal log
                List<Rule> matchingRules = context.get("lw.rules");
                if (matchingRules != null && !matchingRules.isEmpty()) {
                    ruleIds = matchingRules.stream().map(r -> r.getId()).collect(Collectors.toList());
                }
                // Returns at once; the event is built and logged later on threadPool.
                responseSignal(request,
                        response,
                        docIdField,
                        docIdLimit,
                        qtime.get(),
                        numFound.get(),
                        collectionId,
                        queryId,
                        q,
                        httpMethod,
                        ruleIds,
                        totalTime,
                        searchLogger);
            }
        } else {
            log.warn("Could not extract QTime or numFound/matches from the response, will not log this search");
        }
    }

    /**
     * Sends a search event with response details to the logger
     *
     *  @param request The request
     *  @param response The response
     * @param docIdField the name of the field that contains the document ID in search results
     * @param docIdLimit the number of document IDs to send
     * @param qtimeLong Number of ms in the search engine for query processing
     * @param numFoundLong Number of search results
     * @param collectionId Collection ID
     * @param queryId The query ID
     * @param q The query string
     * @param httpMethod HTTP Method
     * @param ruleIds List of rule IDs that were applied to this query
     * @param totalTime Total query time
     * @param searchLogger The logger that logs this event.
     */
    private static void responseSignal(final Request request,
                                       final AbstractResponse response,
                                       final String docIdField,
                                       final Integer docIdLimit,
                                       final Long qtimeLong,
                                       final Long numFoundLong,
                                       final String collectionId,
                                       final String queryId,
                                       final String q,
                                       final String httpMethod,
                                       final List<String> ruleIds,
                                       final Long totalTime,
                                       final SearchLogger searchLogger) {
        // send log event in the background
        CompletableFuture.runAsync(() -> {
            // Runs on a pool thread after the caller has returned, so request and response are
            // read later than the query itself. Doc IDs are extracted once and shared by every
            // event built below.
            List<String> docIds = getDocsIds(response, docIdField, docIdLimit);
            Collection<String> experimentCollections = request.getParam("fusionExperimentSignalsCollection");
            final Set<String> collections;
            // When fusionExperimentSignalsCollection values are present, one event goes to each
            // distinct collection, in unspecified set order. For example, values [a, b, a] give
            // two events, for a and b. Otherwise the only target is collectionId.
            if (experimentCollections != null && !experimentCollections.isEmpty()) {
                collections = new HashSet<>(experimentCollections);
            } else {
                collections = Collections.singleton(collectionId);
            }
            for (String collection : collections) {
                // Each collection gets a new event with the same queryId and the same query data;
                // only the collection field differs.
                SearchLogEvent logEvent = new SearchLogEvent(queryId);
                logEvent.collection = collection;
                logEvent.q = q;
                logEvent.qtime = qtimeLong;
                logEvent.totaltime = totalTime;
                logEvent.numdocs = numFoundLong;
                logEvent.httpMethod = httpMethod;
                logEvent.docIds = docIds;
                logEvent.ruleIds = ruleIds;
                // The first timestamp parameter is copied verbatim; without one, the literal
                // string "NOW" is sent.
                if (request.getFirstParam("timestamp") != null) {
                    logEvent.timestamp = request.getFirstParam("timestamp");
                } else {
                    logEvent.timestamp = "NOW";
                }
                Collection<String> variantIds = request.getParam("fusionExperimentVariant");
                // experimentVariants is set only when variant parameters exist; otherwise the
                // field keeps its default.
                if (variantIds != null && !variantIds.isEmpty()) {
                    logEvent.experimentVariants = ImmutableList.copyOf(variantIds);
                }
                // Every event carries a full copy of the request parameters, wrapped as an
                // immutable multivalued map.
                logEvent.params = new ImmutableMultivaluedMap<>(request.copyOfParams());

                log.debug("Logging search: {}", logEvent);
                searchLogger.log(logEvent);
            }
        }, threadPool).exceptionally(t -> {
            // An exception from any step, including searchLogger.log, stops the loop for the
            // remaining collections and is logged with the queryId. Returning null completes the
            // future normally.
            log.error("Failed to log search event for query {}", queryId, t);
            return null;
        });
    }

    /**
     * Returns at most docIdLimit non-empty IDs read from docIdField, never null. Ungrouped JSON
     * responses are read directly from the raw map at response.docs. Grouped JSON responses and
     * every other response type go through getDocIds.
     */
    static final List<String> getDocsIds(final AbstractResponse response,
                                         final String docIdField,
                                         final Integer docIdLimit) {
        List<String> docIds = null;
        if (response instanceof JSONResponse && !response.isGrouped()) {
            // special case to support pulling ids out of the JSON response fast
            final Map<String,Object> json = ((JSONResponse)response).getUnderlyingObject();
            final Map<String,Object> responseBody = (Map<String,Object>)json.get("response");
            if (responseBody != null) {
                // Each document's docIdField value is cast to String. A non-string value throws
                // ClassCastException, and documents without the field are dropped by the filter.
                List<Map<String,Object>> docs = (List<Map<String,Object>>)responseBody.get("docs");
                if (docs != null && !docs.isEmpty()) {
                    docIds = docs.stream().
                            map(m -> (String)m.get(docIdField)).
                            filter(id -> id != null && !id.isEmpty()).
                            collect(Collectors.toList());
                }
            }

        } else {
            docIds = response.getDocIds(docIdField);
            if (docIds != null) {
                // get rid of any doc IDs that are null or empty
                docIds = docIds.stream().filter(id -> id != null && !id.isEmpty()).collect(Collectors.toList());
            }
        }
        // A null docIdLimit means no limit. For example, 25 IDs with a limit of 10 keep the first
        // 10, as a subList view. A negative limit makes subList throw.
        if (docIds != null && docIdLimit != null && (docIds.size() > docIdLimit)) {
            docIds = docIds.subList(0, docIdLimit);
        }

        // A missing response body, an empty docs list and a null result from getDocIds all end up
        // as an empty list.
        if (docIds == null) {
            docIds = Collections.emptyList();
        }

        return docIds;
    }
}
