/*
 * A rule, read from JSON under the type name "set_params", that holds an ordered list of parameter
 * edits and applies them to a query Request. The constructor takes either a ready params list or
 * three parallel lists of keys, values and policy strings, which it zips into ParamAndValue
 * entries. applyToRequest walks the list in order, so a later entry on a key acts on the result of
 * earlier ones. Equality and hashing add the params list to the inherited rule fields.
 */
package com.ixsadex.apollo.query_rewrite;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ixsadex.apollo.common.models.QueryRewrite;
import com.ixsadex.apollo.common.models.Rule;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.pipeline.query.config.ParamAndValue;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

@JsonTypeName(SetParamsRule.TYPE)
public class SetParamsRule extends Rule {
    public static final String TYPE = "set_params";

    /**
     * Applies entries in list order, one branch per policy. An entry whose policy matches none of
     * the four branches, including a null policy, is skipped without error. Example: [APPEND fq=a,
     * REMOVE fq] leaves fq absent, while [REMOVE fq, APPEND fq=a] leaves it present.
     */
    public static final void applyToRequest(List<ParamAndValue> params, Request request) {
        params.forEach(param -> {
            if (param.getPolicy() == ParamAndValue.ParamUpdatePolicy.APPEND) {
                request.addParam(param.getKey(), param.getValue());
            } else if (param.getPolicy() == ParamAndValue.ParamUpdatePolicy.REPLACE) {
                request.putSingleParam(param.getKey(), param.getValue());
            } else if (param.getPolicy() == ParamAndValue.ParamUpdatePolicy.REMOVE) {
                request.removeParam(param.getKey());
            } else if (param.getPolicy() == ParamAndValue.ParamUpdatePolicy.DEFAULT) {
                // DEFAULT writes only when the key is absent, so any existing value wins, even one
                // set by an earlier entry in the same list. Example: [REPLACE rows=10, DEFAULT
                // rows=20] leaves rows=10.
                if (!request.hasParam(param.getKey())) {
                    request.putSingleParam(param.getKey(), param.getValue());
                }
            }
        });
    }

    /**
     * The schema asks for at least one item, but the constructor copies a supplied params list
     * without checking its size, so an empty list is accepted there.
     */
    @Annotations.SchemaProperty(name = "params", title="Parameters", description="Parameters to set on the request, either appending or overriding.")
    @Annotations.ArrayProperty(minItems = 1)
    private final List<ParamAndValue> params = new LinkedList<>();

    @JsonCreator
    public SetParamsRule(@JsonProperty("id") String id,
                         @JsonProperty("name") String name,
                         @JsonProperty("createdOn") @JsonDeserialize(using = QueryRewrite.DateDeser.class, as = Date.class) Date createdAt,
                         @JsonProperty("updatedOn") @JsonDeserialize(using = QueryRewrite.DateDeser.class, as = Date.class) Date updatedAt,
                         @JsonProperty("enabled") Boolean enabled,
                         @JsonProperty("description") String description,
                         @JsonProperty("matching") String matching,
                         @JsonProperty("priority") Integer priority,
                         @JsonProperty("search_terms") List<String> searchTerms,
                         @JsonProperty("tags") List<String> tags,
                         @JsonProperty("groups") String groups,
                         @JsonProperty("effective_range") List<String> effectiveRange,
                         @JsonProperty("params") List<ParamAndValue> params,
                         @JsonProperty("param_keys") List<String> paramKeys,
                         @JsonProperty("param_values") List<String> paramValues,
                         @JsonProperty("param_policies") List<String> paramPolicies,
                         @JsonProperty("filters") List<KeyAndValue> filters,
                         @JsonProperty("response_values") List<KeyAndValue> responseValues) {
        super(id, name, createdAt, updatedAt, enabled, description, matching, priority, searchTerms, tags, groups, effectiveRange, filters, responseValues);
        // A non-null params list takes precedence, and the key, value and policy lists are then
        // ignored entirely.
        if (params != null) {
            this.params.addAll(params);
        } else {
            // populate params from KV lists
            if (!nonEmpty(paramKeys) || !nonEmpty(paramValues) || !nonEmpty(paramPolicies))
                throw new IllegalArgumentException("Must provide params or keys/values/policies!");

            // The three lists must have equal lengths because entry k is built from element k of
            // each. Example: keys [rows, fq] with values [10] fails here, and the message shows
            // all three lists.
            int numKeys = paramKeys.size();
            if (numKeys != paramValues.size() || numKeys != paramPolicies.size())
                throw new IllegalArgumentException("param keys/values/policies for rule don't match up! "+
                        paramKeys+", "+paramValues+", "+paramPolicies);

            for (int k = 0; k < numKeys; k++) {
                // Policy strings are converted through ParamUpdatePolicy.forValue before each
                // entry is built.
                this.params.add(new ParamAndValue(paramKeys.get(k),
                        paramValues.get(k),
                        ParamAndValue.ParamUpdatePolicy.forValue(paramPolicies.get(k))));

            }
        }
    }

    /**
     * Delegates to the static form with this rule's own list.
     */
    public void applyToRequest(Request request) {
        applyToRequest(this.params, request);
    }

    @JsonProperty("params")
    public List<ParamAndValue> getParams() {
        // Returns the internal list itself, so a caller's changes affect later applyToRequest
        // calls as well as equals and hashCode.
        return params;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SetParamsRule)) return false;
        if (!super.equals(o)) return false;
        SetParamsRule that = (SetParamsRule) o;
        return Objects.equals(params, that.params);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with params, matching the fields that equals compares.
        return Objects.hash(super.hashCode(), params);
    }
}
