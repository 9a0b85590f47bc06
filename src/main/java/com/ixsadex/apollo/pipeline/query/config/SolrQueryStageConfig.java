/*
 * Holds settings for the stage that sends a search to Solr: the allowed request handlers, the HTTP
 * method, whether federated parameters are allowed, and whether a response signal is produced
 * unless a request matches an exclusion rule. Jackson builds it in two steps: the annotated
 * constructor sets the handlers, method and federation flag, then the JsonProperty setters apply
 * the response-signal options. The NON_EMPTY inclusion leaves empty values out when it is written.
 * ParamMatchRule pairs a parameter name with a compiled regex and tests parameter values against
 * it.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.MoreObjects;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

@JsonTypeName(SolrQueryStageConfig.TYPE)
@Annotations.Schema(
    type = SolrQueryStageConfig.TYPE,
    title = "Solr Query",
    description = "Sends the search request to Solr",
        category = "Fetch Data",
        categoryPriority = 5
)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class SolrQueryStageConfig extends StageConfig
{
    private static final long serialVersionUID = 2851705248319990663L;

    public static final String TYPE = "solr-query";

    public static final String ALLOWED_REQUEST_HANDLERS = "allowedRequestHandlers";
    /**
     * The constructor stores a read-only view or an empty list, but setAllowedRequestHandlers
     * stores any list as given, including null.
     */
    @Annotations.SchemaProperty(
            title = "Configure Request Handlers Allowed for Queries",
            name = ALLOWED_REQUEST_HANDLERS
    )
    @Annotations.ArrayProperty(
            minItems = 0
    )
    private List<String> allowedRequestHandlers;

    public static final String HTTP_METHOD = "httpMethod";
    /**
     * The allowed values are only declared for the schema; the constructor keeps any non-null
     * string unchanged and turns null into POST.
     */
    @Annotations.SchemaProperty(
            title = "HTTP Method",
            description = "HTTP method for querying Solr.",
            name = HTTP_METHOD,
            defaultValue = "POST"
    )
    @Annotations.StringProperty(
            allowedValues = { "POST", "GET" }
    )
    private final String httpMethod;

    public static final String ALLOW_FEDERATED_SEARCH = "allowFederatedSearch";
    /**
     * Boxed for Jackson; the constructor stores FALSE for a null input and nothing else assigns
     * it.
     */
    @Annotations.SchemaProperty(
            title = "Allow Federated Search",
            description = "Allow Solr 'collection' and 'shards' parameters.",
            name = ALLOW_FEDERATED_SEARCH,
            defaultValue = "false"
    )
    @Annotations.BooleanProperty(
            defaultValue = false
    )
    private final Boolean allowFederatedSearch;

    public static final String RESPONSE_SIGNALS_ENABLED = "responseSignalsEnabled";
    /**
     * Set to TRUE here and again in the constructor, and the setter turns null back into TRUE. The
     * field is therefore never null, which lets isResponseSignalsEnabled unbox it without a check.
     */
    @Annotations.SchemaProperty(
            title = "Generate Response Signal",
            description = "If checked, this stage generates a 'response' signal containing metadata about the response from Solr. Response signals are used by App Insights and experiments. This setting only applies if the searchLogs and signals features are enabled for the collection. You may want to disable this option for auto-complete pipelines to avoid generating response signals as users type.",
            name = RESPONSE_SIGNALS_ENABLED,
            defaultValue = "true"
    )
    @Annotations.BooleanProperty(
            defaultValue = true
    )
    private Boolean responseSignalsEnabled = Boolean.TRUE;

    public static final String EXCLUDE_RESPONSE_SIGNAL_MATCH_RULES = "excludeResponseSignalMatchRules";
    /**
     * Null means no rules: the setter stores null for an empty list, and the getter returns an
     * empty list in that case.
     */
    @Annotations.SchemaProperty(
            name = EXCLUDE_RESPONSE_SIGNAL_MATCH_RULES,
            title = "Exclude Response Signal Criteria",
            description = "If the 'Generate Response Signal' option is checked, then you can prevent generating "+
                          "a response signal based on specific parameters in the query, such as to enable " +
                          "response signals in general but to disable for auto-complete queries."
    )
    private List<ParamMatchRule> excludeResponseSignalMatchRules;

    @JsonCreator
    public SolrQueryStageConfig(@JsonProperty("id") String id,
                                @JsonProperty(ALLOWED_REQUEST_HANDLERS) List<String> allowedRequestHandlers,
                                @JsonProperty(HTTP_METHOD) String httpMethod,
                                @JsonProperty(ALLOW_FEDERATED_SEARCH) Boolean allowFederatedSearch)
    {
        super(id);

        if (allowedRequestHandlers != null) {
            this.allowedRequestHandlers = Collections.unmodifiableList(allowedRequestHandlers);
        } else {
            this.allowedRequestHandlers = Collections.emptyList();
        }

        this.httpMethod = (httpMethod != null) ? httpMethod : "POST";
        this.allowFederatedSearch = allowFederatedSearch != null ? allowFederatedSearch : Boolean.FALSE;

        // defaults for the properties that are set through their setters
        this.responseSignalsEnabled = Boolean.TRUE;
        this.excludeResponseSignalMatchRules = null;
    }

    /**
     * For callers in code: it fixes the method to POST and passes null, so federated search falls
     * back to FALSE.
     */
    public SolrQueryStageConfig(String id, List<String> allowedRequestHandlers) {
        this(id, allowedRequestHandlers, "POST", null);
    }

    @JsonProperty(ALLOWED_REQUEST_HANDLERS)
    public List<String> getAllowedRequestHandlers() {
        return allowedRequestHandlers;
    }

    /**
     * Unlike the constructor, stores the list directly with no read-only wrapper and no
     * null-to-empty change, so getAllowedRequestHandlers may then return null or a mutable list.
     */
    public void setAllowedRequestHandlers(List<String> allowedRequestHandlers) {
        this.allowedRequestHandlers = allowedRequestHandlers;
    }

    @JsonProperty(HTTP_METHOD)
    public String getHttpMethod() {
        return httpMethod;
    }

    @JsonProperty(ALLOW_FEDERATED_SEARCH)
    public boolean isFederatedSearchAllowed() {
        return (allowFederatedSearch != null) ? allowFederatedSearch.booleanValue() : false;
    }

    @JsonProperty(RESPONSE_SIGNALS_ENABLED)
    public boolean isResponseSignalsEnabled() {
        return responseSignalsEnabled;
    }

    /**
     * Jackson calls this only when the property is present in the input; otherwise the
     * constructor's TRUE stays.
     */
    @JsonProperty(RESPONSE_SIGNALS_ENABLED)
    public void setResponseSignalsEnabled(Boolean enabled) {
        responseSignalsEnabled = (enabled != null) ? enabled : Boolean.TRUE;
    }

    @JsonProperty(EXCLUDE_RESPONSE_SIGNAL_MATCH_RULES)
    public List<ParamMatchRule> getExcludeResponseSignalMatchRules() {
        // Returns a read-only view over the internal copy, or the shared empty list when there are
        // no rules, so callers always get a non-null list.
        return excludeResponseSignalMatchRules != null
                ? Collections.unmodifiableList(excludeResponseSignalMatchRules)
                : Collections.EMPTY_LIST;
    }

    @JsonProperty(EXCLUDE_RESPONSE_SIGNAL_MATCH_RULES)
    public void setExcludeResponseSignalMatchRules(List<ParamMatchRule> matchRules) {
        // Copies the rules into a new list so later changes to the caller's list do not reach this
        // config. Null or empty input is stored as null, so the getter yields an empty list and
        // NON_EMPTY omits the property when written out.
        if (matchRules != null && !matchRules.isEmpty()) {
            excludeResponseSignalMatchRules = new LinkedList<>();
            excludeResponseSignalMatchRules.addAll(matchRules);
        } else {
            excludeResponseSignalMatchRules = null;
        }
    }

    /**
     * Immutable after construction; Jackson builds it from a parameter name and pattern text, and
     * getParam tells the caller which request parameter's values to pass to isMatch.
     */
    public static class ParamMatchRule {

        @Annotations.SchemaProperty(
                title = "Query Param",
                required = true,
                description = "The name of the param to match"
        )
        private final String param;

        @Annotations.SchemaProperty(
                title = "Regex Pattern",
                required = true,
                description = "Pattern to match the param value against. The value may be a regex pattern."
        )
        private final Pattern pattern;

        @JsonCreator
        public ParamMatchRule(@JsonProperty("param") String param, @JsonProperty("pattern") String pattern) throws RESTValidationError {
            this.param = param;
            // The pattern text is compiled once here, so each isMatch call reuses the same
            // Pattern. The RESTValidationError the constructor declares can only come from this
            // call.
            this.pattern = SchemaValidator.parseRegex("pattern", pattern);
        }

        @JsonProperty("param")
        public String getParam() {
            return param;
        }

        @JsonProperty("pattern")
        public Pattern getPattern() {
            return pattern; 
        }

        /**
         * Returns true as soon as one value matches the whole pattern, because matches() needs the
         * full string and not a substring. For example, "auto.*" matches "autocomplete" but not
         * "x-auto". Null or empty input gives false, and JsonIgnore keeps this boolean method from
         * being written out as a property.
         */
        @JsonIgnore
        public boolean isMatch(Collection<String> values) {
            if (values == null || values.isEmpty())
                return false;

            for (String value : values) {
                if (pattern.matcher(value).matches())
                    return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("param", param)
                    .add("pattern", pattern)
                    .toString();
        }
    };
}
