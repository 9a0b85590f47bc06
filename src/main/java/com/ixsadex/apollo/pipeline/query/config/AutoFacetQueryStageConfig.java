/*
 * Holds the settings of a stage that sends a faceting query to Solr, takes the resulting facet
 * value (or a fallback) and uses it to look up stored parameters. Jackson fills it through the
 * constructor's named properties and writes it back through the matching getters. The constructor
 * stores most values as given, including nulls. It turns absent params and headers into empty
 * lists and an absent inherit flag into false. Equality and hashing cover the same eight own
 * fields plus whatever the superclass compares.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;

import java.util.Collections;
import java.util.List;

/**
 * A {@link com.ixsadex.apollo.pipeline.StageConfig} for submitting a query to Solr to retrieve facet results and
 * then using that result to look up stored parameters.
 */
@JsonTypeName(AutoFacetQueryStageConfig.TYPE)
@JsonSerialize(include=JsonSerialize.Inclusion.NON_EMPTY)
@Annotations.Schema(type = AutoFacetQueryStageConfig.TYPE, title="Parameterized Faceting", description = "Query Solr to determine the most frequent value for a given field (e.g. category) and then use that value to lookup stored parameters to auto-select the most appropriate facet for a query.")
public class AutoFacetQueryStageConfig extends StageConfig {
    public static final String TYPE = "auto-facet";

    @Annotations.SchemaProperty(name = "facetField", title="Facet Field", required = true)
    private final FacetStageConfig.FacetFieldConfig facetField;
    @Annotations.SchemaProperty(title="Fallback Value", description="Optional fallback value to use for the facet field if one cannot be determined by querying Solr.")
    private final String fallbackValue;
    @Annotations.SchemaProperty(title="Fail Query on Error", defaultValue = "false", description = "Fail the query request if an error occurs when processing this stage.")
    private final Boolean failQueryOnError;
    @Annotations.SchemaProperty(title="Request Handler", required = true, defaultValue = "select", description="Solr query request handler to send the auto-facet query request to.")
    private final String handler;
    @Annotations.SchemaProperty(title="HTTP Method", required = true, defaultValue = "GET", description="HTTP method used to send the auto-facet query request.")
    @Annotations.StringProperty(allowedValues = {"GET", "POST"})
    private final String method;
    @Annotations.SchemaProperty(title="Additional Query Parameters")
    private final List<KeyValue> params;
    @Annotations.SchemaProperty(title="Headers")
    private final List<KeyValue> headers;
    @Annotations.SchemaProperty(title = "Inherit Parameters From Parent?", description = "Select box if a child category should inherit its parents' stored parameters.", defaultValue = "false")
    private final Boolean inherit;

    public AutoFacetQueryStageConfig(@JsonProperty("id") String id,
                                     @JsonProperty("facetField") FacetStageConfig.FacetFieldConfig facetField,
                                     @JsonProperty("fallbackValue") String fallbackValue,
                                     @JsonProperty("failQueryOnError") Boolean failQueryOnError,
                                     @JsonProperty("handler") String handler,
                                     @JsonProperty("method") String method,
                                     @JsonProperty("params") List<KeyValue> params,
                                     @JsonProperty("headers") List<KeyValue> headers,
                                     @JsonProperty("inherit") Boolean inherit) throws RESTValidationError {
        super(id);

        // These five values are kept as given and may be null. In particular, failQueryOnError is
        // not defaulted to false even though the schema declares that default, and handler and
        // method do not receive their schema defaults of select and GET.
        this.facetField = facetField;
        this.fallbackValue = fallbackValue;
        this.failQueryOnError = failQueryOnError;
        this.handler = handler;
        this.method = method;

        // Wraps the caller's list in an unmodifiable view instead of copying it, so the getter's
        // result rejects writes. Changes made through the original list would still show through.
        // An absent list becomes empty, never null.
        if (params != null) {
            this.params = Collections.unmodifiableList(params);
        } else {
            this.params = Collections.emptyList();
        }

        // Headers follow the same rule as params: an unmodifiable view of the given list, or an
        // empty list when none is supplied.
        if (headers != null) {
            this.headers = Collections.unmodifiableList(headers);
        } else {
            this.headers = Collections.emptyList();
        }

        // Inherit is the only flag given a concrete default here. An absent value becomes false,
        // so the getter never returns null for it.
        this.inherit = inherit != null ? inherit : Boolean.FALSE;
    }

    @JsonProperty("fallbackValue")
    public String getFallbackValue() {
        return fallbackValue;
    }

    /**
     * May return null when the JSON omitted the flag, because the constructor applies no default
     * to it.
     */
    @JsonProperty("failQueryOnError")
    public Boolean isFailQueryOnError() {
        return failQueryOnError;
    }

    @JsonProperty("handler")
    public String getHandler() {
        return handler;
    }

    @JsonProperty("method")
    public String getMethod() {
        return method;
    }

    @JsonProperty("params")
    public List<KeyValue> getParams() {
        return params;
    }

    @JsonProperty("headers")
    public List<KeyValue> getHeaders() {
        return headers;
    }

    /**
     * Never null, because the constructor replaces an absent value with false.
     */
    @JsonProperty("inherit")
    public Boolean isInheritParamsFromParent() {
        return inherit;
    }

    @JsonProperty("facetField")
    public FacetStageConfig.FacetFieldConfig getFacetFieldConfig() {
        return facetField;
    }

    /**
     * Builds the text form from this class's eight own fields only; state held by the superclass
     * is not included.
     */
    @Override
    public String toString() {
        return "AutoFacetQueryStageConfig{" +
                ", facetField=" + facetField +
                ", fallbackValue='" + fallbackValue + '\'' +
                ", failQueryOnError=" + failQueryOnError +
                ", handler='" + handler + '\'' +
                ", method='" + method + '\'' +
                ", params=" + params +
                ", headers=" + headers +
                ", inherit=" + inherit +
                '}';
    }

    /**
     * Two configs are equal only when they are of exactly the same runtime class and the
     * superclass comparison succeeds. After that, each of the eight fields must match, with two
     * nulls counting as a match. Because params and headers are never null after construction,
     * their null branches only compare empty lists in practice.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        AutoFacetQueryStageConfig that = (AutoFacetQueryStageConfig) o;

        if (facetField != null ? !facetField.equals(that.facetField) : that.facetField != null) return false;
        if (fallbackValue != null ? !fallbackValue.equals(that.fallbackValue) : that.fallbackValue != null)
            return false;
        if (failQueryOnError != null ? !failQueryOnError.equals(that.failQueryOnError) : that.failQueryOnError != null) return false;
        if (inherit != null ? !inherit.equals(that.inherit) : that.inherit != null) return false;
        if (handler != null ? !handler.equals(that.handler) : that.handler != null) return false;
        if (headers != null ? !headers.equals(that.headers) : that.headers != null) return false;
        if (method != null ? !method.equals(that.method) : that.method != null) return false;
        if (params != null ? !params.equals(that.params) : that.params != null) return false;

        return true;
    }

    /**
     * Starts from the superclass hash and folds in the same eight fields that equals compares,
     * each as result = 31 * result + fieldHash with null counting as 0. Equal objects therefore
     * hash alike. The int arithmetic silently wraps on overflow, which only spreads the bits
     * further.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (facetField != null ? facetField.hashCode() : 0);
        result = 31 * result + (fallbackValue != null ? fallbackValue.hashCode() : 0);
        result = 31 * result + (failQueryOnError != null ? failQueryOnError.hashCode() : 0);
        result = 31 * result + (inherit != null ? inherit.hashCode() : 0);
        result = 31 * result + (handler != null ? handler.hashCode() : 0);
        result = 31 * result + (method != null ? method.hashCode() : 0);
        result = 31 * result + (params != null ? params.hashCode() : 0);
        result = 31 * result + (headers != null ? headers.hashCode() : 0);
        return result;
    }
}
