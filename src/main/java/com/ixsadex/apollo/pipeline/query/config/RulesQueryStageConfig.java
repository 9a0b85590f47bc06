/*
 * Holds settings for a stage that looks up rules in a collection and applies them to the query,
 * with its asynchronous execution settings passed up to AbstractAsyncStageConfig. The constructor
 * is the one place that fills gaps: the three flags get their schema defaults, a blank rule limit
 * becomes "100", and null lists become empty, so the getters for those never return null. Other
 * strings are kept as given. Jackson reads the constructor's @JsonProperty names and writes the
 * getters back under the same names, and equals and hashCode compare every field after the base
 * class check.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.pipeline.async.AbstractAsyncStageConfig;
import com.ixsadex.apollo.pipeline.async.AsyncStageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

@JsonTypeName(RulesQueryStageConfig.TYPE)
@Schema(type = RulesQueryStageConfig.TYPE,
        title = "Apply Rules",
        description = "Look up and apply rules to the query",
        category = "Fetch Data",
        categoryPriority = 5
)
public class RulesQueryStageConfig extends AbstractAsyncStageConfig {
    private static final long serialVersionUID = -8961235657677420540L;

    public final static String TYPE = "query-rules";

    /**
     * Appears in the schema and in JSON as "collection" although the field is named collectionId;
     * it is stored as given, so a blank choice arrives as null or an empty string.
     */
    @SchemaProperty(title = "Collection",
                    description = "The collection to read rules from. Leave blank to use the default rules collection for the current application.",
                    name = "collection")
    private final String collectionId;

    /**
     * handler and method are required in the schema with defaults "select" and "POST", but the
     * constructor stores them unchanged, so a missing value stays null and a method other than GET
     * or POST is not rejected here.
     */
    @SchemaProperty(title = "Request Handler", required = true, defaultValue = "select")
    private final String handler;

    @SchemaProperty(title = "HTTP Method", required = true, defaultValue = "POST")
    @StringProperty(allowedValues = {"GET", "POST"})
    private final String method;

    @SchemaProperty(title = "Rule Triggering Limit",
            description = "Max number of business rules to be triggered by the same query. The default rules matching limit is 100. " +
                    "This config overwrites \"rows\" param set in \"Query Parameters\" section",
            defaultValue = "100")
    private final String ruleLimit;

    @SchemaProperty(title = "Query Parameters",
            description = "Additional query parameters to use when querying the rules collection. " +
                          "NOTE: \"rows\" parameter set here will be overwritten by the config in \"Rule Triggering Limit\" section")
    private final List<KeyValue> params;

    @SchemaProperty(title = "Subquery Rewrite Pipeline Id",
            description="Option to call a Fusion query pipeline to modify rule-retrieving subquery")
    private final String subqueryRewritePipelineId;

    @SchemaProperty(title = "Hierarchical Filter",
            description="Specify hierarchical filter and delimiter, e.g. category: clothing/dress/cocktail")
    private final List<FieldAndDelimiter> hierarchicalFilter;

    @SchemaProperty(title = "Headers")
    private final List<KeyValue> headers;

    @SchemaProperty(name="useEmbeddedSolrServer",
            title = "Use Embedded Solr",
            description = "If checked, then this stage will load the remote tagger collection into an embedded Solr to perform the lookup in memory. "+
                    "Only use this option if the tagger collection fits in the memory available to the Fusion API service.",
            defaultValue = "false")
    private final Boolean useEmbeddedSolrServer;

    @SchemaProperty(name="useOriginalQueryIfNoRulesMatch",
            title = "Use Original Query If No Rules Match",
            description = "If checked, then this stage will try to match rules using the original query (un-tagged) sent into the tagger stage"
                    + " if available.",
            defaultValue = "true")
    private final Boolean useOriginalQueryIfNoRulesMatch;

    @SchemaProperty(name="matchPartialFilterQueries",
            title = "Partially Matched Filter Queries Will Trigger the Rule",
            description = "If checked, then this stage will trigger filter rules as long as there is one filter query in the query parameter "
                    + "that matches the filter specified in the rule.",
            defaultValue = "true")
    private final Boolean matchPartialFilterQueries;

    public RulesQueryStageConfig(@JsonProperty("id") String id,
                                 @JsonProperty("useEmbeddedSolrServer") Boolean useEmbeddedSolrServer,
                                 @JsonProperty("useOriginalQueryIfNoRulesMatch") Boolean useOriginalQueryIfNoRulesMatch,
                                 @JsonProperty("matchPartialFilterQueries") Boolean matchPartialFilterQueries,
                                 @JsonProperty("collection") String collectionId,
                                 @JsonProperty("handler") String handler,
                                 @JsonProperty("method") String method,
                                 @JsonProperty("ruleLimit") String ruleLimit,
                                 @JsonProperty("params") List<KeyValue> params,
                                 @JsonProperty("subqueryRewritePipelineId") String subqueryRewritePipelineId,
                                 @JsonProperty("hierarchicalFilter") List<FieldAndDelimiter> hierarchicalFilter,
                                 @JsonProperty("headers") List<KeyValue> headers,
                                 @JsonProperty("asyncConfig") AsyncStageConfig asyncConfig) {
        super(id, asyncConfig);
        // Nulls become the schema defaults (false, true, true), so these Boolean getters never
        // return null and an unset flag compares equal to one set explicitly to its default.
        this.useEmbeddedSolrServer = (useEmbeddedSolrServer != null) ? useEmbeddedSolrServer : Boolean.FALSE;
        this.useOriginalQueryIfNoRulesMatch = (useOriginalQueryIfNoRulesMatch != null) ? useOriginalQueryIfNoRulesMatch : Boolean.TRUE;
        this.matchPartialFilterQueries = (matchPartialFilterQueries != null) ? matchPartialFilterQueries : Boolean.TRUE;
        this.collectionId = collectionId;
        this.handler = handler;
        this.method = method;
        // Null or blank turns into "100"; any other value is kept untrimmed and unparsed, so " 50
        // " stays " 50 " and a non-numeric string is passed on to whoever reads it.
        this.ruleLimit = (ruleLimit != null && !ruleLimit.trim().isEmpty()) ? ruleLimit : "100";
        // Collections.unmodifiableList wraps the caller's list as a read-only view rather than a
        // copy, so later changes to that list still show here, and writes through getParams throw
        // UnsupportedOperationException.
        if (params != null) {
            this.params = Collections.unmodifiableList(params);
        } else {
            this.params = Collections.emptyList();
        }
        this.subqueryRewritePipelineId = subqueryRewritePipelineId;
        // Same null-to-empty handling and read-only wrapping as params, here and for headers
        // below.
        if (hierarchicalFilter != null) {
            this.hierarchicalFilter = Collections.unmodifiableList(hierarchicalFilter);
        } else {
            this.hierarchicalFilter = Collections.emptyList();
        }
        if (headers != null) {
            this.headers = Collections.unmodifiableList(headers);
        } else {
            this.headers = Collections.emptyList();
        }
    }

    @JsonProperty("useEmbeddedSolrServer")
    public Boolean getUseEmbeddedSolrServer() {
        return useEmbeddedSolrServer;
    }

    @JsonProperty("useOriginalQueryIfNoRulesMatch")
    public Boolean getUseOriginalQueryIfNoRulesMatch() {
        return useOriginalQueryIfNoRulesMatch;
    }

    @JsonProperty("matchPartialFilterQueries")
    public Boolean getMatchPartialFilterQueries() {
        return matchPartialFilterQueries;
    }

    @JsonProperty("subqueryRewritePipelineId")
    public String getSubqueryRewritePipelineId() {
        return subqueryRewritePipelineId;
    }

    @JsonProperty("collection")
    public String getCollectionId() {
        return collectionId;
    }

    @JsonProperty("handler")
    public String getHandler() {
        return handler;
    }

    /**
     * Never null or blank, but it may carry surrounding whitespace and is not guaranteed to be
     * numeric, so the caller must trim and parse it.
     */
    @JsonProperty("ruleLimit")
    public String getRuleLimit() {
        return ruleLimit;
    }

    @JsonProperty("method")
    public String getMethod() {
        return method;
    }

    @JsonProperty("params")
    public List<KeyValue> getParams() {
        return params;
    }

    @JsonProperty("hierarchicalFilter")
    public List<FieldAndDelimiter> getHierarchicalFilter() {
        return hierarchicalFilter;
    }

    @JsonProperty("headers")
    public List<KeyValue> getHeaders() {
        return headers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof, so a subclass may compare equal; the list fields compare element by element,
        // which depends on KeyValue and FieldAndDelimiter equality.
        if (!(o instanceof RulesQueryStageConfig)) return false;
        if (!super.equals(o)) return false;
        RulesQueryStageConfig that = (RulesQueryStageConfig) o;
        return Objects.equals(collectionId, that.collectionId) &&
                Objects.equals(handler, that.handler) &&
                Objects.equals(method, that.method) &&
                Objects.equals(ruleLimit, that.ruleLimit) &&
                Objects.equals(params, that.params) &&
                Objects.equals(subqueryRewritePipelineId, that.subqueryRewritePipelineId) &&
                Objects.equals(hierarchicalFilter, that.hierarchicalFilter) &&
                Objects.equals(headers, that.headers) &&
                Objects.equals(useEmbeddedSolrServer, that.useEmbeddedSolrServer) &&
                Objects.equals(useOriginalQueryIfNoRulesMatch, that.useOriginalQueryIfNoRulesMatch) &&
                Objects.equals(matchPartialFilterQueries, that.matchPartialFilterQueries);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals plus the base hash; each list contributes its
        // element-based hash code.
        return Objects.hash(super.hashCode(), collectionId, handler, method, ruleLimit, params,
                subqueryRewritePipelineId, hierarchicalFilter, headers, useEmbeddedSolrServer, useOriginalQueryIfNoRulesMatch,
                matchPartialFilterQueries);
    }

    /**
     * A field name paired with the delimiter that splits its hierarchical value, for example
     * "category" with "/" for clothing/dress/cocktail. Entries compare by field and delimiter, so
     * list comparison in the outer equals matches these entries by value.
     */
    public static class FieldAndDelimiter {

        /**
         * These public fields are read by equals and hashCode, so an entry must not be changed
         * while it is held in a hash-based set or used as a map key.
         */
        @SchemaProperty(title = "Field Name", required = true)
        public String field;

        @SchemaProperty(title = "Field Delimiter", required = true)
        public String delimiter;

        /**
         * Accepts null for either part; the required flags are only schema metadata, and equals
         * and hashCode handle null through Objects.
         */
        @JsonCreator
        public FieldAndDelimiter(@JsonProperty("field") String field,
                                 @JsonProperty("delimiter") String delimiter) {
            this.field = field;
            this.delimiter = delimiter;
        }

        @JsonProperty("field")
        public String getField() {
            return field;
        }

        @JsonProperty("delimiter")
        public String getDelimiter() {
            return delimiter;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FieldAndDelimiter)) return false;
            FieldAndDelimiter that = (FieldAndDelimiter) o;
            return Objects.equals(field, that.field) &&
                    Objects.equals(delimiter, that.delimiter);
        }

        @Override
        public int hashCode() {
            return Objects.hash(field, delimiter);
        }
    }
}
