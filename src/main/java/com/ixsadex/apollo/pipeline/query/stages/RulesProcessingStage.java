/*
 * Looks up query-rewrite rules that match the incoming request in a rules collection, filters
 * them, and applies them to that request. doProcessing resolves the active rules collection, or a
 * simulation collection named by lw.rules.simulate. It builds a rules query with
 * getSubqueryParams, which turns the request's fq params into match criteria through
 * parseFqAndBuildFilterMatchCriteria. It can run that query through a separate rewrite pipeline,
 * sends it through a sidecar lookup, and retries with the tagger's original query when nothing
 * matches. The context keys lw.rules.ff and lw.processed_filters are written while the query is
 * built and read back afterwards to drop excluded, wildcard-only and filter-conflicting rules.
 * mergeResults then applies the surviving rules in order, merging list-oriented boost and bury
 * rules that target one field into a single application.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.QueryRewriteConstants;
import com.ixsadex.apollo.common.models.CallPipelineRule;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.common.models.Rule;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.async.AsyncStageRuntimeException;
import com.ixsadex.apollo.pipeline.query.AbstractAsyncQueryStage;
import com.ixsadex.apollo.pipeline.query.QueryPipelineManager;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.pipeline.query.config.ParamAndValue;
import com.ixsadex.apollo.pipeline.query.config.RulesQueryStageConfig;
import com.ixsadex.apollo.pipeline.query.sidecar.EmbeddedRulesSidecarLookup;
import com.ixsadex.apollo.pipeline.query.sidecar.RulesSidecarLookup;
import com.ixsadex.apollo.pipeline.query.sidecar.SidecarLookupComponent;
import com.ixsadex.apollo.pipeline.query.sidecar.SidecarLookupRequest;
import com.ixsadex.apollo.query_rewrite.AbstractListRule;
import com.ixsadex.apollo.query_rewrite.BoostListRule;
import com.ixsadex.apollo.query_rewrite.BuryListRule;
import com.ixsadex.apollo.query_rewrite.FilterListRule;
import com.ixsadex.apollo.query_rewrite.QueryRewriteStore;
import com.ixsadex.apollo.resources.QueryPipelineResource;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.store.ItemStoreException;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as the "query-rules" stage type; doProcessing produces the matched rule list and
 * mergeResults applies it to the live request, while handleError only logs.
 */
@AutoDiscover(type = "query-rules")
public class RulesProcessingStage extends AbstractAsyncQueryStage<RulesQueryStageConfig, List<Rule>> implements QueryRewriteConstants {
    private static final Logger log = LoggerFactory.getLogger(RulesProcessingStage.class);
    private static final Pattern findFieldNameInFqRegex = Pattern.compile("\\{\\!.*\\sf=(.*?)\\W|\\{!tag.*\\}(.*):.*|\\{\\!.*\\}(.*):.*|(.*):.*");
    /** Regex to remove any double-quotes wrapping values in a kv pair, assumes the key is removed from the front */
    private static final Pattern normalizeFqValueRegex = Pattern.compile("\\(?\\\"(.*)\\\"\\)?");
    /**
     * Context key for the field-to-fq map built in parseFqAndBuildFilterMatchCriteria; it is
     * stored only when partial matching is on, and doProcessing reads it back to drop rules
     * through hasPartialFilterMatchConflict.
     */
    private static final String PROCESSED_FILTERS = "lw.processed_filters";
    /**
     * Context key for the set of named fields found in the request's fq params; when present,
     * doProcessing keeps only rules whose filter fields all belong to it.
     */
    private static final String FILTER_FIELD_SET = "lw.rules.ff";
    /**
     * Request param naming the pipeline a nested call targets; callPipeline sets it on outgoing
     * params, and both callPipeline and callSubqueryRewritePipeline compare it with their target
     * so a pipeline cannot re-enter itself.
     */
    private static final String LW_PIPELINE_ID = "lw.pipelineId";
    /**
     * Written as a negative clause, so rules with no enabled value still pass and only rules
     * explicitly set to false are dropped.
     */
    private static final String ENABLED_FQ = "-enabled:false";
    /**
     * The user's query text travels in its own param and is pulled in through $main_q references,
     * so it is never spliced into the query strings below.
     */
    private static final String MAIN_QUERY_PARAM = "main_q";
    private static final String KEYWORDS_PARAM = "keywords_q";
    private static final String TEXT_PARAM = "text_q";
    private static final String PHRASE_PARAM = "phrase_q";
    /**
     * Placeholders replaced by indexed param names such as filters0 and fq_orig0 in
     * parseFqAndBuildFilterMatchCriteria.
     */
    private static final String FILTERS_PARAM_PLACEHOLDER = "FILTERS_PARAM";
    private static final String FILTERS_PARAM_ORIG_PLACEHOLDER = "FILTERS_ORIG_PARAM";
    private static final String HIERARCHY_FILTER_PLACEHOLDER = "HIERARCHY_FILTER";
    /**
     * When the filters param is blank, the switch takes its plain case and matches only rules with
     * no filters. Otherwise a rule matches if any normalized value is in filters_normalized, if
     * any original fq is in filters, or if it has no filters at all. The value lists are
     * comma-joined, which is the terms parser's default separator.
     */
    private static final String FILTERS_FILTER = "{!switch v=$" + FILTERS_PARAM_PLACEHOLDER + " case='*:* -filters:[* TO *]' " +
            "default='{!lucene q.op=OR}({!terms f=filters_normalized v=$" + FILTERS_PARAM_PLACEHOLDER + "} {!terms f=filters v=$"+FILTERS_PARAM_ORIG_PLACEHOLDER+"} (*:* -filters:[* TO *]))'}";
    /**
     * A rule is live when its effective_range contains the now param, an ISO instant taken once
     * per rules query in getSubqueryParams, or when it has no effective_range at all, so undated
     * rules never expire.
     */
    private static final String DATE_FILTER = "({!field f=effective_range v=$now} OR (*:* -effective_range:[* TO *]))";
    /**
     * With tags blank every rule passes; otherwise a rule needs at least one of the
     * comma-separated tags, and the clause is tagged with the name tags.
     */
    private static final String TAGS_INCLUDE_FILTER = "{!switch v=$tags tag=tags case='*:*'  default='{!terms f=tags v=$tags}'}";
    /**
     * Mirror of the include filter: a blank tags_exclude passes all rules, otherwise rules
     * carrying any listed tag are removed.
     */
    private static final String TAGS_EXCLUDE_FILTER = "{!switch v=$tags_exclude tag=tags_exclude case='*:*'  default='-{!terms f=tags v=$tags_exclude}'}";
    /**
     * Each match mode pairs a query over its own search-terms field with a required matching
     * value, so a rule only matches through the mode it declares. Keywords use an exact field
     * match, while text and phrase use edismax.
     */
    private static final String KEYWORDS_Q = "(+{!field f='search_terms_keywords' v=$" + MAIN_QUERY_PARAM + "} +matching:keywords)";
    private static final String TEXT_Q = "(+{!edismax qf='search_terms' v=$" + MAIN_QUERY_PARAM + "} +matching:text)";
    private static final String PHRASE_Q = "(+{!edismax qf='search_terms_phrase' v=$" + MAIN_QUERY_PARAM + "} +matching:phrase)";
    /**
     * ORs the three mode queries with rules that have no search_terms. Each mode switches to -*:*
     * when main_q is blank, so an empty query matches only the term-less rules, while any other
     * query matches them alongside its term matches.
     */
    private static final String BASE_QUERY = "{!lucene q.op=OR} {!switch v=$"+MAIN_QUERY_PARAM+" case='-*:*' default=$" + KEYWORDS_PARAM + "} " +
            "{!switch v=$"+MAIN_QUERY_PARAM+" case='-*:*' default=$" + TEXT_PARAM + "} " +
            "{!switch v=$"+MAIN_QUERY_PARAM+" case='-*:*' default=$" + PHRASE_PARAM + "} " +
            "{!lucene v='*:* -search_terms:[* TO *]'}";

    private final ObjectMapper objectMapper;
    private final QueryRewriteStore ruleStore;
    private final QueryPipelineManager qpManager;
    private final CollectionComponent collectionComponent;
    private final SidecarLookupComponent sidecarLookupComponent;

    /**
     * Guice assisted injection: params comes from the per-stage factory call, and the remaining
     * arguments come from the injector.
     */
    @Inject
    public RulesProcessingStage(@Assisted StageAssistFactoryParams params, ObjectMapper objectMapper, QueryRewriteStore ruleStore,
                                QueryPipelineManager qpManager, CollectionComponent collectionComponent,
                                SidecarLookupComponent sidecarLookupComponent,
                                ExecutorComponent executorComponent) {
        super(params, executorComponent);
        this.objectMapper = objectMapper;
        this.ruleStore = ruleStore;
        this.qpManager = qpManager;
        this.collectionComponent = collectionComponent;
        this.sidecarLookupComponent = sidecarLookupComponent;
    }


    /**
     * Returns the rules from one sidecar lookup. The embedded path is used only when noEmbedded is
     * false and the sidecar component supplies an embedded server for the collection; otherwise
     * the HTTP lookup is built with the same arguments minus the server.
     */
    protected List<Rule> findMatchingRules(boolean noEmbedded,
                                           String activeRulesCollectionId,
                                           SearchAPI.SearchRequest searchRequest) {
        // check for embedded rules server and hit that if we have it, otherwise fallback to hitting the rules collection directly
        Optional<EmbeddedSolrServer> maybeEmbedded =
                (noEmbedded ? Optional.empty() : sidecarLookupComponent.getEmbeddedSolrServer(
                        activeRulesCollectionId, "query_rewrite_embedded/solrconfig.xml", "query_rewrite_embedded/solr.xml"));

        // The client is fetched on both paths because the embedded lookup takes it as well.
        SolrClient solrClient = sidecarLookupComponent.getSolrClient(activeRulesCollectionId);
        String httpMethod = getConfiguration().getMethod();

        MultivaluedMap<String, String> headers = new MultivaluedHashMap<>();
        // Configured headers are collected into a multivalued map, so a repeated key sends every
        // value rather than only the last.
        for (KeyValue paramAndValue : getConfiguration().getHeaders()) {
            headers.add(paramAndValue.getKey(), paramAndValue.getValue());
        }

        SidecarLookupRequest<Rule> rulesSidecarLookup = maybeEmbedded.isPresent() ?
                new EmbeddedRulesSidecarLookup(
                        objectMapper, solrClient, searchRequest, activeRulesCollectionId, headers, httpMethod, maybeEmbedded.get()) :
                new RulesSidecarLookup(
                        objectMapper, solrClient, searchRequest, activeRulesCollectionId, headers, httpMethod);
        return rulesSidecarLookup.lookup();
    }

    /**
     * Splits the comma-separated ids from lw.rules.exclude without trimming, so "a, b" yields "a"
     * and " b", and an id only matches when written without surrounding spaces. Null or empty
     * input returns the shared immutable empty set.
     */
    protected Set<String> excludedRules(String param) {
        if (param == null || param.length() == 0) {
            return Collections.EMPTY_SET;
        }
        Set<String> excludedSet = new HashSet<>();
        excludedSet.addAll(Arrays.asList(param.split(",")));
        return excludedSet;
    }

    /**
     * Applies one rule to the request: a CallPipelineRule runs another pipeline through
     * callPipeline and merges its params back, and any other rule edits the request itself.
     */
    protected void applyToRequest(QueryRequestAndResponse message, Context context, Rule rule) {
        final boolean isTrace = log.isTraceEnabled();
        if (isTrace)
            log.trace("Applying rule to request: {}; request before: {}", rule, message.request.getParams());
        if (rule instanceof CallPipelineRule) {
            CallPipelineRule cpr = (CallPipelineRule)rule;
            try {
                callPipeline(qpManager, message, context, cpr);
            } catch (Exception exc) {
                // Checked exceptions are wrapped in a RuntimeException and unchecked ones are
                // rethrown as they are, so a failing called pipeline stops mergeResults from
                // applying later rules.
                Throwables.propagate(exc);
            }
        } else {
            rule.applyToRequest(message);
            // uf is only set when absent, so a value supplied by the client or by an earlier rule
            // is kept.
            if (!message.request.hasParam("uf")) {
                // let the query parser accept _query_ and all fields added by rules
                message.request.addParam("uf", "_query_ *");
            }
        }
        if (isTrace)
            log.trace("After applying rule {} request: {}", rule, message.request.getParams());
    }

    /**
     * Builds the request for the rules collection. q, handler and collection come from the
     * arguments, and additionalParams take either the subquery pipeline's returned params or the
     * locally built ones.
     */
    protected SearchAPI.SearchRequest buildSearchRequest(String solrCollection,
                                                     RulesQueryStageConfig config,
                                                     MultivaluedMap<String,String> queryParams,
                                                     Optional<QueryRequestAndResponse> subqueryPipelineReturned) {
        // getSubqueryParams always sets q to BASE_QUERY, so this fallback only serves callers that
        // pass a map without q.
        String q = queryParams.getFirst("q");
        if (q == null)
            q = BASE_QUERY;

        SearchAPI.SearchRequest searchRequest =
                new SearchAPI.SearchRequest(solrCollection, q, config.getHandler());

        // Configured params are appended to the caller's own map, so doProcessing's later trace of
        // queryParams includes them. When a subquery pipeline result is present, only that
        // result's params are sent.
        for (KeyValue paramAndValue : config.getParams()) {
            queryParams.add(paramAndValue.getKey(), paramAndValue.getValue());
        }

        // if a subquery rewrite pipeline ran, send the params it returned instead of the locally built ones
        if(subqueryPipelineReturned.isPresent()){
            QueryRequestAndResponse queryRequestAndResponse = subqueryPipelineReturned.get();
            final MultivaluedMap<String, String> subqueryPipelineReturnedParams =
                    new MultivaluedHashMap<String, String>(queryRequestAndResponse.request.getParams());
            log.debug("Pipeline returned subqueryPipelineReturnedParams: {}", subqueryPipelineReturnedParams);
            searchRequest.additionalParams.putAll(subqueryPipelineReturnedParams);
        }
        else {
            searchRequest.additionalParams.putAll(queryParams);
        }

        // rows is tied to json.nl. When the sent params already carry json.nl, the configured rule
        // limit is not applied; when they don't, putSingle replaces any rows value. For example, a
        // subquery pipeline that returns json.nl=flat and rows=100 keeps rows=100.
        if (!searchRequest.additionalParams.containsKey("json.nl")) {
            // default to map-style named lists and cap the number of rules returned
            searchRequest.additionalParams.putSingle("json.nl", "map");
            searchRequest.additionalParams.putSingle("rows", config.getRuleLimit());
        }

        return searchRequest;
    }

    /**
     * Runs the rule's pipeline on a copy of the current params and merges the returned params into
     * the main request according to per-param update policies.
     */
    protected void callPipeline(QueryPipelineManager qpManager, QueryRequestAndResponse message, Context context,
                                CallPipelineRule rule) throws Exception
    {
        final String pipelineId = rule.getPipelineId();
        // guard against pipeline rules calling themselves with rule processing
        if (pipelineId.equals(message.request.getFirstParam(LW_PIPELINE_ID))) {
            log.warn("Current pipeline was called by itself "+pipelineId+"; skipping rule process for "+rule.getId()+" to prevent infinite looping!");
            return;
        }

        // The caller's authorization context is passed on unchanged, so the nested pipeline runs
        // under the same context.
        AuthorizationContext authorizationContext = context.get("authorizationContext");

        RequestParams requestParams = new RequestParams(message.request.getParams());

        // Each non-null additional property of the rule overrides the copied param with its
        // toString value; null values leave the copied param as it was.
        for (Map.Entry<String, Object> entry : rule.getAdditionalProperties().entrySet()) {
            Object theValue = entry.getValue();
            if (theValue != null)
                requestParams.putSingle(entry.getKey(), theValue.toString());
        }

        // call the pipeline with an internal marker so if it calls us again, we can avoid infinite looping
        requestParams.putSingle(LW_PIPELINE_ID, pipelineId);

        log.debug("Calling pipeline {} with params: {}", pipelineId, requestParams);

        // The nested pipeline runs as a POST to the select handler with the main request's headers
        // and the shared context.
        QueryRequestAndResponse pipelineReturned = QueryPipelineResource.runQueryPipeline(pipelineId, qpManager,
                com.google.common.base.Optional.absent(), "select", requestParams, message.request.getHeaders(),
                "POST", authorizationContext, null, null, context);
        final boolean isTrace = log.isTraceEnabled();
        if (isTrace)
            log.trace("Call to pipeline {} returned params: {}", pipelineId, pipelineReturned.request.getParams());

        // map of parameter names return by the pipeline and a policy for how the param should be merged
        Map<String, ParamAndValue.ParamUpdatePolicy> returnParamPolicies = rule.getPipelineReturnParamPolicies();

        MultivaluedMap<String, String> paramsFromPipeline = pipelineReturned.request.getParams();
        for (String key : paramsFromPipeline.keySet()) {
            List<String> paramValue = paramsFromPipeline.get(key);
            // Params with no configured policy default to REPLACE. For example, a returned q=shoes
            // with no policy overwrites q in the main request, while under APPEND it is added next
            // to the existing q values.
            ParamAndValue.ParamUpdatePolicy policy = returnParamPolicies.getOrDefault(key, ParamAndValue.ParamUpdatePolicy.REPLACE);
            if (policy == ParamAndValue.ParamUpdatePolicy.APPEND) {
                for (String next : paramValue) {
                    if (next != null) {
                        message.request.addParam(key, next);
                        log.trace("Appended param {}={} from pipeline {} to main request.", key, next, pipelineId);
                    }
                }
            } else if (policy == ParamAndValue.ParamUpdatePolicy.REPLACE) {
                // An empty returned value list removes the param instead of setting it to nothing.
                if (paramValue.isEmpty()) {
                    message.request.removeParam(key);
                } else {
                    message.request.putParams(key, paramValue);
                }
                log.trace("Replaced param {}={} from pipeline {} in main request.", key, paramValue, pipelineId);
            } else if (policy == ParamAndValue.ParamUpdatePolicy.REMOVE) {
                message.request.removeParam(key);
                log.trace("Removed param {} from pipeline {} in main request.", key, pipelineId);
            } else {
                if (!message.request.hasParam(key)) {
                    message.request.putParams(key, paramValue);
                    log.trace("Added param {}={} from pipeline {} in main request.", key, paramValue, pipelineId);
                }
            }
        }
    }

    /**
     * Builds the params of the rules query from the incoming request: the fixed BASE_QUERY with
     * the user's text in main_q, plus fq clauses so that only enabled, in-date, tag-compatible and
     * filter-compatible rule documents match.
     */
    public MultivaluedMap<String, String> getSubqueryParams(Request request,
                                                      Context context,
                                                      List<RulesQueryStageConfig.FieldAndDelimiter> hierarchicalFilters) {

        MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();

        boolean partialMatch = getConfiguration().getMatchPartialFilterQueries();

        // TODO: Won't work with JSON searches, but we'll have to do this for now since the config can't select parameters from the incoming request
        queryParams.putSingle("q", BASE_QUERY);
        // lucene defType, so the local-params syntax in BASE_QUERY and in the fq constants is
        // parsed.
        queryParams.putSingle("defType", "lucene");
        // always force rules request to be JSON
        queryParams.putSingle("wt", "json");
        // The lowest priority value comes first; mergeResults applies rules in this order, and its
        // list merging relies on it.
        queryParams.putSingle("sort", "priority asc");

        ((MultivaluedMap) queryParams).putSingle("usernames", request.getHeaders().getFirst("fusion-user-name"));
        // The user-name header is always forwarded as usernames, while role names are forwarded as
        // roles only when that header exists.
        if(request.getHeaders().get("fusion-role-names") != null) {
            ((MultivaluedMap) queryParams).put("roles", request.getHeaders().get("fusion-role-names"));
        }

        final String mainQueryParam;
        // if it's a wildcard query then add quotes to main_q params.
        String mainQueryParamQ = request.getFirstParam("q");
        // For example, q=* becomes main_q "*" wrapped in double quotes. isWildCard accepts the
        // quoted forms too, so the wildcard check in doProcessing still treats it as a wildcard.
        if (isWildCard(mainQueryParamQ)) {
            mainQueryParam = "\"" + mainQueryParamQ + "\"";
        }
        else
            mainQueryParam = mainQueryParamQ;
        queryParams.putSingle(MAIN_QUERY_PARAM, mainQueryParam);
        queryParams.putSingle(KEYWORDS_PARAM, KEYWORDS_Q);
        queryParams.putSingle(TEXT_PARAM, TEXT_Q);
        queryParams.putSingle(PHRASE_PARAM, PHRASE_Q);

        // subquery gets the same fq's as the original query: need to make sure only rules that match filter queries of original query are returned
        if (request.hasParam("fq")) {
            // May store lw.rules.ff and lw.processed_filters on the context for doProcessing's
            // later filtering.
            parseFqAndBuildFilterMatchCriteria(request, queryParams, context, partialMatch, hierarchicalFilters);
        } else {
            // by default, only match rules that have NO filters since the query doesn't have any fq
            queryParams.add("fq", "-filters:[* TO *]");
        }

        // TODO: devise a pattern for passing variables in to stages so that we can provide a consistent now timestamp
        queryParams.putSingle("now", DateTimeFormatter.ISO_INSTANT.format(Instant.now()));

        // don't return disabled rules
        queryParams.add("fq", ENABLED_FQ);

        // date math check on the effective range field for rules can compare against "now" timestamp
        queryParams.add("fq", DATE_FILTER);

        // pass the tags through to the rules collection if provided
        if (request.hasParam("tags")) {
            // Only the first tags value is forwarded; TAGS_INCLUDE_FILTER reads it through $tags.
            queryParams.putSingle("tags", request.getFirstParam("tags"));
            queryParams.add("fq", TAGS_INCLUDE_FILTER);
        } else {
            // by default, only match rules that have NO tags since the query doesn't have any tags
            queryParams.add("fq", "-tags:[* TO *]");
        }

        // pass the tags_exclude through to the rules collection if provided
        if (request.hasParam("tags_exclude")) {
            // Only the first value is forwarded, and TAGS_EXCLUDE_FILTER reads it through
            // $tags_exclude; without the param no exclusion clause is added.
            queryParams.putSingle("tags_exclude", request.getFirstParam("tags_exclude"));
            queryParams.add("fq", TAGS_EXCLUDE_FILTER);
        }

        // filter must match the doc_type:rule filter used by the sidecar
        queryParams.add("fq", "doc_type:rule");

        return queryParams;
    }

    /**
     * Pairs one fq as sent (orig) with its value after Rule's normalization (norm). Both forms are
     * sent to the rules query and compared against rule filters later.
     */
    static class OrigAndNormFqValue {
        String orig;
        String norm;

        OrigAndNormFqValue(String orig, String norm) {
            this.orig = orig;
            this.norm = norm;
        }

        @Override
        public String toString() {
            return "(orig=" + orig + ", norm="+norm+")";
        }
    }

    /**
     * Groups the request's fq params by field and adds one filters clause per field to
     * queryParams. For example, fq=[color:red, brand:acme, color:blue] sorts into brand then
     * color, giving filters0 and fq_orig0 for brand and filters1 and fq_orig1 for color, each with
     * comma-joined values.
     */
    public static void parseFqAndBuildFilterMatchCriteria(Request request,
                                                          MultivaluedMap<String, String> queryParams,
                                                          Context context,
                                                          boolean partialMatch,
                                                          List<RulesQueryStageConfig.FieldAndDelimiter> hierarchicalFilters) {
        Collection<String> fqs = request.getParam("fq");
        // An fq param with no values adds no clauses and leaves the context untouched.
        if (fqs.isEmpty())
            return;

        // organize the fq list by field name
        Map<String, List<OrigAndNormFqValue>> fqByName = new TreeMap<>();
        // fqByName is a TreeMap, so field names are sorted and the numeric suffixes assigned later
        // are stable for the same set of fields.
        for (String next : fqs) {

            String fieldName = null;
            // The first non-null capture group of the fq pattern is taken as the field name, so
            // the pattern's alternatives are tried in order.
            Matcher matcher = Rule.findFieldNameInFqRegex.matcher(next);
            if (matcher.matches()) {
                for (int g=1; g <= matcher.groupCount(); g++) {
                    fieldName = matcher.group(g);
                    if (fieldName != null)
                        break;
                }
            }

            // fqs with no recognisable field share the empty key, which later gets unsuffixed
            // param names.
            if (fieldName == null)
                fieldName = ""; // default

            List<OrigAndNormFqValue> fqList = fqByName.computeIfAbsent(fieldName, k -> new LinkedList<>());

            // Everything up to and including the first "field:" is dropped before normalizing; for
            // example, {!tag=t}color:red yields red. If the prefix isn't found, the whole fq is
            // normalized.
            String fqValue = next;
            String pfx = fieldName + ":";
            int at = next.indexOf(pfx);
            if (at != -1) {
                fqValue = next.substring(at + pfx.length()).trim();
                if (fqValue.length() > 0)
                    fqValue = Rule.normalizeFilterValue(pfx, fqValue);
            }

            fqList.add(new OrigAndNormFqValue(next, Rule.normalizeFilterValue(fqValue)));
        }

        int paramIndex = 0;
        ArrayList<String> fqList = new ArrayList<>();

        log.trace("Created map of rule matching filter queries: {}", fqByName);

        for (Map.Entry<String,List<OrigAndNormFqValue>> entry : fqByName.entrySet()) {
            // The index advances for every field including the empty one, so the empty key, which
            // sorts first, uses index 0 and the next field gets suffix 1.
            String paramName ="filters" + (entry.getKey().isEmpty() ? "" : String.valueOf(paramIndex));
            String origName ="fq_orig" + (entry.getKey().isEmpty() ? "" : String.valueOf(paramIndex));

            String filtersFq = FILTERS_FILTER.replace(FILTERS_PARAM_PLACEHOLDER, paramName);
            filtersFq = filtersFq.replace(FILTERS_PARAM_ORIG_PLACEHOLDER, origName);
            fqList.add(filtersFq);
            paramIndex++;
            // Both forms are joined with commas, and both params are overwritten if hierarchical
            // expansion succeeds for this field.
            queryParams.putSingle(origName, entry.getValue().stream().map(e -> e.orig).collect(Collectors.joining(",")));
            queryParams.putSingle(paramName, entry.getValue().stream().map(e -> e.norm).collect(Collectors.joining(",")));
            // find hierarchical filter match
            if(hierarchicalFilters != null && hierarchicalFilters.size() > 0) {
                // Invalid hierarchy config raises IllegalArgumentException, which is only logged,
                // so the unexpanded values set just above remain.
                try {
                    processHierarchicalFilters(hierarchicalFilters, entry, queryParams, origName, paramName);
                } catch (IllegalArgumentException iae) {
                    log.warn("Error processing Hierarchical fq expansion", iae);
                }
            }

            // track fields in play so we can be smarter about filtering out rules that don't match the fq of the query
            Set<String> ff = new HashSet<>();
            // The set holds every named field of the request's fq and is stored once non-empty;
            // doProcessing passes it to matchesQueryFilters.
            for (String key : fqByName.keySet()) {
                if (!key.isEmpty())
                    ff.add(key);
            }
            if (!ff.isEmpty())
                context.put(FILTER_FIELD_SET, ff);
        }

        // Without partial matching each field's clause is a separate fq, so a rule must pass every
        // field's clause. With partial matching the clauses are ORed into one fq, so passing any
        // field is enough, and the grouped map is kept for the stricter check in
        // hasPartialFilterMatchConflict.
        if (!partialMatch) {
            // just add the filter without any wrappers
            fqList.stream().forEach((String pfq) -> queryParams.add("fq", pfq));

        } else {
            // build an OR list clause to match the query filters as best we can
            String fqString = String.join(" OR ", fqList);
            queryParams.add("fq", "(" + fqString + ")");

            // save this map to the context for further filtering after retrieval
            context.put(PROCESSED_FILTERS, fqByName);
        }

        log.debug("Created rule matching 'fq' param (partialMatch? {}): {}", partialMatch, queryParams.get("fq"));
    }

    /**
     * Resolves the rules collection, queries it for rules matching this request and filters the
     * results; the returned list is what mergeResults receives.
     */
    @Override
    public List<Rule> doProcessing(final QueryRequestAndResponse message, Context context) throws AsyncStageRuntimeException {
        // lw.rules.simulate names a collection to query directly. It bypasses active-rules
        // resolution, adds the simulation filters below, and always disables the embedded server.
        String simulateCollection = message.request.getFirstParam("lw.rules.simulate");

        String configuredCollectionId = getConfiguration().getCollectionId();
        String subqueryRewritePipelineId = getConfiguration().getSubqueryRewritePipelineId();
        List<RulesQueryStageConfig.FieldAndDelimiter> hierarchicalFilters = getConfiguration().getHierarchicalFilter();
        // look for the active rules collection for this collection ID, which is
        // specified in the stage config or based on the current collection from context
        Optional<String> maybeRulesCollection =
                (simulateCollection != null) ? Optional.of(simulateCollection) :
                        ruleStore.resolveCollectionToQueryIfRulesActive(configuredCollectionId, context.getString("collection"));
        // Without an active rules collection the stage returns the shared empty list, and
        // mergeResults then does nothing.
        if (!maybeRulesCollection.isPresent()) {
            if (log.isTraceEnabled()) {
                String coll = (configuredCollectionId != null) ? configuredCollectionId : context.getString("collection");
                log.trace("No active rule docs found for {}, so skipping this stage.", coll);
            }
            return Collections.EMPTY_LIST;
        }

        MultivaluedMap<String, String> queryParams = getSubqueryParams(message.request, context, hierarchicalFilters);

        // apply some standard filters to the rules query by default if we're targeting simulation content
        if (simulateCollection != null) {
            com.ixsadex.apollo.common.models.Collection collectionObj = null;
            try {
                // A failing collection lookup is rethrown as AsyncStageRuntimeException, ending
                // this stage's processing.
                collectionObj = collectionComponent.getCollection(simulateCollection).get();
            } catch (ItemStoreException e) {
                throw new AsyncStageRuntimeException(e);
            }

            // The type filter derived from the collection's metadata is added only when it is
            // non-empty.
            String disabledTypeFilter = QueryRewriteStore.buildDisabledTypeFilter(collectionObj.getMetadata());
            if (!disabledTypeFilter.isEmpty()) {
                queryParams.add("fq", disabledTypeFilter);
            }

            // Simulation also excludes rules carrying pending edits, rules marked deleted, and
            // rules marked denied.
            queryParams.add("fq", "-has_edits_s:[* TO *]");
            queryParams.add("fq", "-is_deleted:true");
            queryParams.add("fq", "-review:denied");
        }

        // optionally run the subquery params through a separate rewrite pipeline
        Optional<QueryRequestAndResponse> subqueryPipelineReturned = Optional.empty();

        // need to make several calls to the sidecar rules collection to fetch rules matching the query
        // the 1st call purposely uses the main query from the incoming request and thus if no rules match,
        // we can try a 2nd request to the sidecar with the lw.tagger.original_query parameter set by the tagger
        // if/that is different than what the user originally searched for.
        String activeRulesCollectionId = maybeRulesCollection.get();
        // The subquery pipeline runs only when an id is configured. If the id names the pipeline
        // already marked on this request, the IllegalArgumentException is logged and the locally
        // built params are sent instead.
        if (subqueryRewritePipelineId != null && !subqueryRewritePipelineId.isEmpty()) {
            try {
                subqueryPipelineReturned = callSubqueryRewritePipeline(
                        subqueryRewritePipelineId, qpManager, message, context, queryParams);
            } catch (IllegalArgumentException e) {
                log.warn("Cannot call specified pipeline due to: {}", e);
            }
        }

        SearchAPI.SearchRequest searchRequest = buildSearchRequest(activeRulesCollectionId, getConfiguration(),
                queryParams, subqueryPipelineReturned);

        // FIXME: make this check smarter - based on the http abstraction layer, the embedded and non embedded calls to solr are different
        boolean noEmbedded = (simulateCollection != null || !getConfiguration().getUseEmbeddedSolrServer());

        // query the sidecar rules collection for any rules matching the incoming main query
        List<Rule> matchingRules = findMatchingRules(noEmbedded, activeRulesCollectionId, searchRequest);

        // main query actually sent to the rules collection
        String q = searchRequest.additionalParams.getFirst(MAIN_QUERY_PARAM);

        // no rules found, check for a negative case ...
        if (matchingRules.isEmpty()) {
            // if the tagger used the original query to tag an entity and the result didn't match rules
            // then there's a good chance the modified query doesn't match rules either.

            String originalQuery = getConfiguration().getUseOriginalQueryIfNoRulesMatch() ?
                    context.getString("lw.tagger.original_query") : null;
            // q was read from the params actually sent, so after a subquery pipeline it is that
            // pipeline's main_q. The retry runs only when configured, when the context holds the
            // tagger's original query, and when that query differs from q. searchRequest is
            // changed in place, so only main_q differs on the second lookup, and q keeps its first
            // value for the wildcard filter.
            if (originalQuery != null && !originalQuery.equals(q)) {
                searchRequest.additionalParams.putSingle(MAIN_QUERY_PARAM, originalQuery);
                log.trace("No rules matched {}, trying original (un-tagged) query {}", q, originalQuery);
                matchingRules = findMatchingRules(noEmbedded, activeRulesCollectionId, searchRequest);
            }
        }

        // Exclusion by id runs on the results of whichever lookup produced them.
        Set<String> excludedRules = excludedRules(message.request.getFirstParam("lw.rules.exclude"));
        matchingRules =
                matchingRules.stream()
                        .filter((r) -> (excludedRules.isEmpty() || !excludedRules.contains(r.getId()))) // skip rules excluded by the request
                        .filter((r) -> !hasNonMatchingWildCardRule(r, q)) // drop wildcard-only rules unless the query is a wildcard
                        .collect(Collectors.toList());

        // Present only when the request had fq on named fields. For example, with fq on color
        // only, a rule filtered on color and brand is dropped, while a rule with no filters is
        // kept.
        Object ffInContext = context.get(FILTER_FIELD_SET);
        if (ffInContext != null) {
            Set<String> ffSet = (Set<String>) ffInContext;
            matchingRules = matchingRules.stream()
                    .filter((r) -> matchesQueryFilters(r, ffSet))
                    .collect(Collectors.toList());
        }

        // if the query filters don't match all the rule filters, then remove the rule if there is no corresponding fq entry
        // for one of the rule filters
        Object processedFilters = context.get(PROCESSED_FILTERS);
        // Set only under partial matching, because the ORed fq lets through rules whose filters
        // match some fields but contradict others.
        if (processedFilters != null && matchingRules.size() > 0) {
            Map<String, List<OrigAndNormFqValue>> processedFilterMap = (Map<String, List<OrigAndNormFqValue>>)processedFilters;
            matchingRules = matchingRules.stream()
                    .filter(
                    r -> !hasPartialFilterMatchConflict(r, processedFilterMap, hierarchicalFilters)
            ).collect(Collectors.toList());
        }

        log.trace("Found {} matching rules using request: {}", matchingRules.size(), queryParams);

        return matchingRules;
    }

    /**
     * Returns true when the rule filters a field the query also filters and none of the rule's
     * values for that field match any query value. keyCounts starts at the number of rule filters
     * per field, drops by one per filter seen and rises by one per match, so a conflict is
     * declared only at a field's last filter when no earlier one matched. For example, a rule with
     * color:red and color:blue against fq color:blue: red leaves 1, then blue leaves 0 and matches
     * back to 1, so there is no conflict.
     */
    public static boolean hasPartialFilterMatchConflict(Rule r,
                                                        Map<String, List<OrigAndNormFqValue>> processedFilterMap,
                                                        List<RulesQueryStageConfig.FieldAndDelimiter> hierarchicalFilters)
    {
        List<Rule.KeyAndValue> ruleFilters = r.getFilters();

        List<String> keys = ruleFilters.stream().map( kv -> kv.key).collect(Collectors.toList());
        Map<String, Long> keyCounts = keys.stream().collect(Collectors.groupingBy(s -> s, Collectors.counting()));

        // A rule without filters never conflicts.
        if (ruleFilters.isEmpty())
            return false;

        for (Rule.KeyAndValue next : ruleFilters) {
            keyCounts.put(next.key, keyCounts.get(next.key) - 1);

            List<OrigAndNormFqValue> fromQuery = processedFilterMap.get(next.key);
            // A field the query doesn't filter cannot conflict.
            if (fromQuery == null)
                continue;

            String ruleValue = next.key + ":" + next.value;
            String ruleValueNorm = next.key + ":" + Rule.normalizeFilterValue(next.value);
            boolean isMatch = false;
            for (OrigAndNormFqValue v : fromQuery) {
                // Raw and normalized rule values are each compared with the query's original and
                // normalized fq strings, and any of the four pairings counts as a match.
                if ( (ruleValue.equals(v.orig) || ruleValue.equals(v.norm)) || (ruleValueNorm.equals(v.orig) ||ruleValueNorm.equals(v.norm)) ) {
                    log.trace("Rule {} has filter match {} on field {}", r.getName(), v , next.key);
                    isMatch = true;
                    keyCounts.put(next.key, keyCounts.get(next.key) + 1);
                    break;
                }
            }
            // For a hierarchical field, a substring match against a query value, taken from its
            // first colon on, ends the whole check with no conflict, even if later filters of the
            // rule are unexamined. For example, with delimiter /, fq cat:a/b and rule filter
            // cat:a, ":a/b" contains "a", so false is returned.
            if(hierarchicalFilters != null) {
                for(RulesQueryStageConfig.FieldAndDelimiter hf : hierarchicalFilters) {
                 if(next.key.equals(hf.field)) {
                     for (OrigAndNormFqValue v : fromQuery) {
                         String fqOrigValue = v.orig.substring(v.orig.indexOf(":"));
                         String fqNormValue = v.norm.substring(v.norm.indexOf(":"));
                         String delimiter = hf.delimiter;

                         // Doubled delimiters are collapsed to one only when the value has no
                         // single delimiters: with /, ":a//b" becomes ":a/b", but ":a//b/c" is
                         // left as is.
                         String valueOrigString = fqOrigValue.replace(delimiter + delimiter, "");
                         String valueNormString = fqNormValue.replace(delimiter + delimiter, "");

                         if(!valueOrigString.contains(delimiter) && !valueNormString.contains(delimiter)) {
                             fqOrigValue = fqOrigValue.replace(delimiter + delimiter, delimiter);
                             fqNormValue = fqNormValue.replace(delimiter + delimiter, delimiter);
                         }

                         if (fqOrigValue.contains(next.value) || fqNormValue.contains(next.value)) {
                                 return false;
                         }
                     }
                 }
                }
            }
            if (!isMatch && keyCounts.get(next.key) == 0) {
                log.debug("Rule {} has a conflicting filter {} and cannot match query with filter: {}", r.getName(), ruleValueNorm, fromQuery);
                return true;
            }
        }
        return false;
    }

    /**
     * Four literal forms count as wildcards, bare or double-quoted, and null does not.
     * hasNonMatchingWildCardRule drops a rule only when its single search term is a wildcard and q
     * is not; rules with several terms, one of them a wildcard, are kept.
     */
    private static boolean isWildCard(String value) {
        return "*:*".equals(value) || "*".equals(value) || "\"*:*\"".equals(value) || "\"*\"".equals(value);
    }
    // rules with wild card search terms can only match if the user had a wild card query.
    public static boolean hasNonMatchingWildCardRule(Rule r, String q) {
        // query is not a wild card query but a rule has only a wild card rules
        return (!isWildCard(q) && r.getSearchTerms().size() == 1 && isWildCard(r.getSearchTerms().get(0)));
    }

    /**
     * Keeps rules with no filters and otherwise requires every filter field of the rule to be
     * among the query's fq fields; values are not compared here.
     */
    private boolean matchesQueryFilters(Rule r, Set<String> ffSet) {
        List<Rule.KeyAndValue> ruleFilters = r.getFilters();
        if (ruleFilters.isEmpty())
            return true;

        for (Rule.KeyAndValue kv : ruleFilters) {
            if (!ffSet.contains(kv.key))
                return false;
        }

        return true;
    }

    /**
     * Applies the matched rules to the request in their returned order, merging list-oriented
     * boost and bury rules so that each field's values are applied once.
     */
    @Override
    public void mergeResults(final List<Rule> matchingRules, final QueryRequestAndResponse pipelineMessage, Context pipelineContext) throws Exception {

        // An empty list leaves both request and context untouched. Otherwise lw.rules is set to
        // the filtered list as matched, not to the merged copies applied below.
        if (matchingRules.isEmpty())
            return;

        // save matching rules on the context for other stages to use if needed
        // or possibly external clients who want to know the rules that were applied
        pipelineContext.set("lw.rules", matchingRules);

        // The conflict is only signalled to later stages; rules are still applied below.
        if (hasConflictingListRules(matchingRules, pipelineContext)) {
            if (log.isDebugEnabled()) {
                log.debug("Matched rules has incompatible filter and boost/bury rules; last one wins. List-oriented rules: {}",
                        matchingRules.stream().filter(r -> r instanceof AbstractListRule).collect(Collectors.toList()));
            }

            // indicate to downstream stages that list rules conflict
            pipelineMessage.request.putSingleParam("_lw_list_conflict", "1");
        }

        // boost or bury collections
        Map<String, LinkedList<String>> mergedBuryListValues = null;
            // Bury values are grouped per field, and each later rule's values are prepended, so
            // the latest rule's values lead. For example, R1 [a,b] then R2 [c] gives [c,a,b].
            // lastBuryAt marks where the merged rule will be applied.
            int lastBuryAt = -1;
            for (int r = 0; r < matchingRules.size(); r++) {
                Rule rule = matchingRules.get(r);
                if (rule instanceof BuryListRule) {
                    lastBuryAt = r;
                    BuryListRule buryListRule = (BuryListRule) rule;
                    String key = buryListRule.getFieldName();
                    if (mergedBuryListValues == null)
                        mergedBuryListValues = new HashMap<>();

                    LinkedList<String> list = mergedBuryListValues.computeIfAbsent(key, k -> new LinkedList<String>());
                    list.addAll(0, buryListRule.getFieldValues());
                }
            }

            Map<String, LinkedList<String>> mergedBoostListValues = null;
            int lastBoostAt = -1;
            for (int r = 0; r < matchingRules.size(); r++) {
                Rule rule = matchingRules.get(r);
                if (rule instanceof BoostListRule) {
                    BoostListRule boostListRule = (BoostListRule) rule;
                    // Boost rules with useQec set are left out of the merge and applied on their
                    // own below.
                    if (!boostListRule.getUseQec()) {
                        lastBoostAt = r;
                        // merge the values for all the ListOriented boost rules
                        String key = boostListRule.getFieldName();
                        if (mergedBoostListValues == null)
                            mergedBoostListValues = new HashMap<>();

                        LinkedList<String> list = mergedBoostListValues.computeIfAbsent(key, k -> new LinkedList<String>());
                        list.addAll(0, boostListRule.getFieldValues());
                    }
                }
            }

            // A merge key exists only when all rules of that kind target one field; rules spread
            // over two or more fields leave it null.
            String buryListKey = (mergedBuryListValues != null && mergedBuryListValues.size() == 1) ?
                    mergedBuryListValues.keySet().iterator().next() : null;
            String boostListKey = (mergedBoostListValues != null && mergedBoostListValues.size() == 1) ?
                    mergedBoostListValues.keySet().iterator().next() : null;

            boolean keyMisMatch = buryListKey != null && boostListKey != null && !boostListKey.equals(buryListKey);

            // The merge path runs when at least one kind has a single field and the two keys don't
            // differ; a kind with no key still has its rules applied one by one.
            if (!keyMisMatch && (buryListKey != null || boostListKey != null)) {
                // we can merge list-oriented boost and bury rules if we have the same field name
                List<String> buryListValues = (buryListKey != null) ?
                        dedupeFieldValues(mergedBuryListValues, buryListKey, "buryList") : null;

                // dedupeFieldValues keeps each value at its first position in the prepended list,
                // which is its place from the latest rule.
                List<String> boostListValues = (boostListKey != null) ?
                        dedupeFieldValues(mergedBoostListValues, boostListKey, "boostList") : null;

                // Each kind's merged values are applied once, at the position of its last rule,
                // through a copy of that rule carrying the merged list. Its other list rules are
                // skipped, and all remaining rules apply in order.
                for (int r = 0; r < matchingRules.size(); r++) {
                    Rule rule = matchingRules.get(r);
                    boolean apply = true;
                    if (rule instanceof BoostListRule && boostListValues != null && !((BoostListRule) rule).getUseQec()) {
                        if (r == lastBoostAt) {
                            // apply the merged set of boosts
                            BoostListRule blr = (BoostListRule)rule;
                            BoostListRule boostListRule =
                                    new BoostListRule(blr.getId(), blr.getName(), blr.getCreatedOn(), blr.getUpdatedOn(), blr.isEnabled(), blr.getDescription(), blr.getMatching(), blr.getPriority(), blr.getSearchTerms(), blr.getTags(), blr.getGroups(), blr.getEffectiveRange(),
                                            blr.getFieldName(), boostListValues, blr.getUseQec(), blr.getFilters(), blr.getResponseValues());
                            applyToRequest(pipelineMessage, pipelineContext, boostListRule);
                        }
                        apply = false;
                    } else if (rule instanceof BuryListRule && buryListValues != null) {
                        if (r == lastBuryAt) {
                            // apply the merged set of bury list values
                            BuryListRule blr = (BuryListRule)rule;
                            BuryListRule buryListRule =
                                    new BuryListRule(blr.getId(), blr.getName(), blr.getCreatedOn(), blr.getUpdatedOn(), blr.isEnabled(), blr.getDescription(), blr.getMatching(), blr.getPriority(), blr.getSearchTerms(), blr.getTags(), blr.getGroups(), blr.getEffectiveRange(),
                                            blr.getFieldName(), buryListValues, blr.getFilters(), blr.getResponseValues());
                            applyToRequest(pipelineMessage, pipelineContext, buryListRule);
                        }
                        apply = false;
                    }
                    if (apply) {
                        applyToRequest(pipelineMessage, pipelineContext, rule);
                    }
                }
            } else {
                // multiple different fields being boosted or buried and/or mixed oriented rules exist;
                // just apply each rule as-is in priority order
                if ((mergedBuryListValues != null && mergedBuryListValues.size() == 1) ||
                        (mergedBoostListValues != null && mergedBoostListValues.size() == 1)) {
                    // indicate to downstream stages that list rules conflict
                    pipelineMessage.request.putSingleParam("_lw_list_conflict", "1");
                }
                // Reached when the two single-field keys differ or when neither kind has a single
                // field, so the flag above is set only in the differing-keys case. Every rule is
                // then applied one by one in priority order without merging.
                matchingRules.stream().forEachOrdered(matchedRule -> applyToRequest(pipelineMessage, pipelineContext, matchedRule));
            }

    }

    /**
     * Iterate over all matching rules and check for filter rules that conflict with a boost or bury rule,
     * or for bury rules that share values with boost rules.
     * We can only act on either a filter rule or a boost/bury rule, not both as the input to this method all match
     * the same query and thus we would end up with a mix of results from the filter and boost/bury list values.
     */
    protected boolean hasConflictingListRules(List<Rule> matchingRules, Context pipelineContext) {
        // Only the last filter rule and the last boost-or-bury rule seen are kept; they serve as
        // presence markers.
        Rule hasFilter = null;
        Rule hasBoostOrBury = null;
        Map<String, List<Rule>> mapBoostBuryList = new HashMap<>();
        mapBoostBuryList.put("boost", new LinkedList<>());
        mapBoostBuryList.put("bury", new LinkedList<>());
        boolean hasBoostBuryOverlap = false;

        // Only filter and boost rules without useQec count, while every bury rule counts because
        // bury rules are not checked for useQec.
        for (Rule next : matchingRules) {
            if (next instanceof FilterListRule) {
                FilterListRule filterListRule = (FilterListRule)next;
                if (!filterListRule.getUseQec()) {
                    // regular filter list rule (not QEC based)
                    hasFilter = next;

                }

            } else if (next instanceof BoostListRule) {
                BoostListRule boostListRule = (BoostListRule) next;
                if (!boostListRule.getUseQec()) {
                    // regular boost list rule (not QEC based)
                    hasBoostOrBury = next;
                    mapBoostBuryList.get("boost").add(next);
                }
            }
            else if (next instanceof BuryListRule) {
                hasBoostOrBury = next;
                mapBoostBuryList.get("bury").add(next);
            }
        }

        // All values of the boost rules without useQec are flattened into one list to compare with
        // each bury rule.
        List<List<String>> boostlistRules = mapBoostBuryList.get("boost")
                                            .stream()
                                            .map(bst -> ((BoostListRule)bst).getFieldValues())
                                            .collect(Collectors.toList());

        List<String> flatBoostlistRules = boostlistRules
                                            .stream()
                                            .flatMap(br -> br.stream())
                                            .collect(Collectors.toList());

        // The first bury rule sharing a value with any boost rule is recorded in the context under
        // rule_with_conflict, and the scan stops. For example, boost [a,b] and bury [b,c] overlap
        // on b.
        for (Rule buryRule:mapBoostBuryList.get("bury"))
        {
            List<String> conflict = new ArrayList<>(flatBoostlistRules);
            conflict.retainAll(((BuryListRule)buryRule).getFieldValues());
            if (!conflict.isEmpty())
            {
                hasBoostBuryOverlap = true;
                pipelineContext.set("rule_with_conflict", buryRule.getId());
                log.debug("There is conflict value(s) in BoostList rules with BuryList rule: {}:{}", buryRule.getId(), ((BuryListRule)buryRule).getFieldValues());
                break;
            }
        }

        // Either a filter rule together with any boost or bury rule, or a value overlap, counts as
        // a conflict.
        return ( hasFilter != null && hasBoostOrBury != null ) || hasBoostBuryOverlap;// there is conflict if we have both or there are conflicting values
    }

    /**
     * Removes later repeats from the map's own list in place and returns that same list, keeping
     * first occurrences. For example, [c,a,c] becomes [c,a], with c logged as a duplicate. A null
     * key returns a new empty list.
     */
    protected List<String> dedupeFieldValues( Map<String, LinkedList<String>> mergedValueList, String keyList, String listType ) {
        List<String> ruleListValues = new LinkedList<>();
        if (keyList != null) ruleListValues = mergedValueList.get(keyList);
        HashSet<String> hs = new HashSet<>();
        List dupes = new LinkedList<>();
        Iterator<String> iter = ruleListValues.iterator();
        while (iter.hasNext()) {
            String doc_id = iter.next();
            if (!hs.add(doc_id)) {
                dupes.add(doc_id);
                iter.remove();
            }
        }
        if (!dupes.isEmpty()) {
            log.debug("Found duplicated {} field values during merge. Dupe value list: {}", listType, dupes);
        }
        return ruleListValues;
    }

    /**
     * For each configured hierarchical field, adds the ancestors of every fq value and rewrites
     * that field's filters and fq_orig params. For example, delimiter / and fq cat:a/b/c yield
     * cat:a/b/c,cat:a,cat:a/b, so rules filtered on a parent value also match.
     */
    public static void processHierarchicalFilters(List<RulesQueryStageConfig.FieldAndDelimiter> hierarchicalFilters,
                                                  Map.Entry<String, List<OrigAndNormFqValue>> entry,
                                                  MultivaluedMap<String, String> queryParams,
                                                  String origName,
                                                  String paramName) {
        for (RulesQueryStageConfig.FieldAndDelimiter hf : hierarchicalFilters) {
            // A blank field or delimiter in any entry aborts the whole expansion; the caller logs
            // it and keeps the unexpanded params.
            if(hf.field == null || hf.delimiter == null || hf.field.trim().isEmpty() || hf.delimiter.trim().isEmpty()) {
                throw new IllegalArgumentException(String.format("Hierarchical field or delimiter is not provided, cannot process expansion"));
            }
            log.debug("Hierarchical rule filter fields defined. Field name: {}, hierarchy delimiter: {}", hf.field, hf.delimiter);
            // Starts from the field's existing values, so the rewritten params keep them ahead of
            // the added ancestors.
            List<OrigAndNormFqValue> expandedEntryValue = new ArrayList<>(entry.getValue());
            if(entry.getKey().equals(hf.field)) {
                for (OrigAndNormFqValue v : entry.getValue()) {
                    // Values are cut from their first colon on, so the colon stays in front and
                    // the field name is prepended again when building pairs.
                    String valueOrig = v.orig.substring(v.orig.indexOf(":"));
                    String valueNorm = v.norm.substring(v.norm.indexOf(":"));
                    // The delimiter check looks at the full orig and norm strings, field name
                    // included.
                    if(v.orig.contains(hf.delimiter) || v.norm.contains(hf.delimiter)) {
                        log.debug("fq from main query contains the specified hierarchical filter delimiter: {}. Expanding fq value: {}:", hf.delimiter, v.norm);

                        if (valueOrig != null && !valueOrig.isEmpty() && valueNorm != null && !valueNorm.isEmpty()) {
                            String delimiter = hf.delimiter;
                            String valueOrigString = valueOrig.replace(delimiter + delimiter, "");
                            String valueNormString = valueNorm.replace(delimiter + delimiter, "");

                            // When only doubled delimiters occur, they are collapsed and the
                            // collapsed value is added as an extra pair before expanding.
                            if(!valueOrigString.contains(delimiter) && !valueNormString.contains(delimiter)) {
                                valueOrig = valueOrig.replace(delimiter + delimiter, delimiter);
                                valueNorm = valueNorm.replace(delimiter + delimiter, delimiter);
                                expandedEntryValue.add(new OrigAndNormFqValue(entry.getKey() + valueOrig, entry.getKey() + valueNorm));
                            }
                            List<String> lstOrig = buildExpandedFilterList(hf.delimiter, valueOrig, entry.getKey());
                            List<String> lstNorm = buildExpandedFilterList(hf.delimiter, valueNorm, entry.getKey());

                            Iterator<String> itOrig = lstOrig.iterator();
                            Iterator<String> itNorm = lstNorm.iterator();

                            // build expanded filter list, ensuring orig and norm are zipped together
                            if (lstOrig.size() == lstNorm.size()) {
                                // Equal-length lists are zipped so each ancestor keeps its orig
                                // and norm forms together; otherwise each entry is added paired
                                // with itself, norm entries first.
                                while (itOrig.hasNext() && itNorm.hasNext()) {
                                    OrigAndNormFqValue newValue = new OrigAndNormFqValue(itOrig.next(), itNorm.next());
                                    expandedEntryValue.add(newValue);
                                }
                            } else {
                                while (itNorm.hasNext()) {
                                    String nextNorm = itNorm.next();
                                    OrigAndNormFqValue newValue = new OrigAndNormFqValue(nextNorm, nextNorm);
                                    expandedEntryValue.add(newValue);
                                }
                                while (itOrig.hasNext()) {
                                    String nextOrig = itOrig.next();
                                    OrigAndNormFqValue newValue = new OrigAndNormFqValue(nextOrig, nextOrig);
                                    expandedEntryValue.add(newValue);
                                }
                            }
                        }
                    }
                }
                log.debug("Expanded hierarchical fq field:value pairs are {}", expandedEntryValue);
                // These replace the params set in parseFqAndBuildFilterMatchCriteria, and a later
                // entry for the same field replaces them again.
                queryParams.putSingle(origName, expandedEntryValue.stream().map(e -> e.orig).collect(Collectors.joining(",")));
                queryParams.putSingle(paramName, expandedEntryValue.stream().map(e -> e.norm).collect(Collectors.joining(",")));
            }
        }
    }
    /**
     * Returns the field name plus each prefix of value that ends before a delimiter. For example,
     * ("/", ":a/b/c", "cat") gives cat:a and cat:a/b. A delimiter as the last character adds
     * nothing, and a delimiter at index 0, or none at all, ends the loop at once.
     */
    public static List<String> buildExpandedFilterList(String delimiter, String value, String entryKey) {
        int index = value.indexOf(delimiter);
        List<String> lst = new ArrayList<>();

        while(index > 0) {
            if(index != value.length()-1) {
                lst.add(entryKey + value.substring(0, index));
            }
            index = value.indexOf(delimiter, index + 1);
        }
        return lst;
    }

    /**
     * Runs the rules query params through another pipeline and returns the result, so
     * buildSearchRequest can send the rewritten params. Targeting the pipeline already marked on
     * the current request throws IllegalArgumentException. Any failure while running is logged and
     * yields an empty Optional, as does a null result.
     */
    public static Optional<QueryRequestAndResponse> callSubqueryRewritePipeline(String subqueryRewritePipelineId,
                                                        QueryPipelineManager qpManager,
                                                        QueryRequestAndResponse message,
                                                        Context context,
                                                        MultivaluedMap<String, String> queryParams) throws IllegalArgumentException {
        Optional<QueryRequestAndResponse> subqueryPipelineReturned = Optional.empty();

        if (subqueryRewritePipelineId.equals(message.request.getFirstParam(LW_PIPELINE_ID))) {
            throw new IllegalArgumentException(String.format("Current main pipeline \""+subqueryRewritePipelineId+
                    "\" was called by itself; subquery processing needs a separate query pipeline!"));
        }

        AuthorizationContext authorizationContext = context.get("authorizationContext");

        // use the rules subquery params as the request for the rewrite pipeline
        RequestParams subqueryRequestParams = new RequestParams(queryParams);

        log.debug("Calling pipeline {} with subquery params extracted from original request: {}", subqueryRewritePipelineId, subqueryRequestParams);

        try {
            subqueryPipelineReturned = Optional.ofNullable(QueryPipelineResource.runQueryPipeline(subqueryRewritePipelineId, qpManager,
                    com.google.common.base.Optional.absent(), "select", subqueryRequestParams, message.request.getHeaders(),
                    "POST", authorizationContext, null, null, context));
        } catch (Exception e) {
            log.warn("Cannot run pipeline {}", subqueryRewritePipelineId, e);
        }

        return subqueryPipelineReturned;
    }

    /**
     * Only logs the failure with its stack trace and rethrows nothing.
     */
    @Override
    public void handleError(Throwable throwable, QueryRequestAndResponse pipelineMessage, Context pipelineContext) throws Exception {
        log.error("Rule processing failed due to: "+throwable.getMessage(), throwable);
    }

}
