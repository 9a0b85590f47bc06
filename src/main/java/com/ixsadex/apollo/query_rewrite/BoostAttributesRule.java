/*
 * Adds a fixed boost query to a search request under a configurable parameter name. Construction
 * defaults the parameter to bq, and applying the rule appends the query under that name.
 */
package com.ixsadex.apollo.query_rewrite;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ixsadex.apollo.common.models.QueryRewrite;
import com.ixsadex.apollo.common.models.Rule;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Date;
import java.util.List;
import java.util.Objects;

@JsonTypeName(BoostAttributesRule.TYPE)
public class BoostAttributesRule extends Rule {
  public static final String TYPE = "boost_attributes";

  @Annotations.SchemaProperty(name = "boost_param", title = "Boost Param", description = "The boost param to use, either: bq or boost", defaultValue = "bq", required = true)
  private final String boostParam;

  @Annotations.SchemaProperty(name = "boost_query", title = "Boost Query", description = "The boost query", required = true)
  private final String boostQuery;

  @JsonCreator
  public BoostAttributesRule(
          @JsonProperty("id") String id,
          @JsonProperty("name") String name,
          @JsonProperty("createdOn") @JsonDeserialize(using = QueryRewrite.DateDeser.class, as = Date.class) Date createdOn,
          @JsonProperty("updatedOn") @JsonDeserialize(using = QueryRewrite.DateDeser.class, as = Date.class) Date updatedOn,
          @JsonProperty("enabled") Boolean enabled,
          @JsonProperty("description") String description,
          @JsonProperty("matching") String matching,
          @JsonProperty("priority") Integer priority,
          @JsonProperty("search_terms") List<String> searchTerms,
          @JsonProperty("tags") List<String> tags,
          @JsonProperty("groups") String groups,
          @JsonProperty("effective_range") List<String> effectiveRange,
          @JsonProperty("boost_param") String boostParam,
          @JsonProperty("boost_query") String boostQuery,
          @JsonProperty("filters") List<KeyAndValue> filters,
          @JsonProperty("response_values") List<KeyAndValue> responseValues) {
    super(id, name, createdOn, updatedOn, enabled, description, matching, priority, searchTerms, tags, groups, effectiveRange, filters, responseValues);
    // A null parameter name falls back to bq; any other string is used as the request parameter
    // name as given.
    this.boostParam = boostParam != null ? boostParam : "bq";
    // Stored as given, including null.
    this.boostQuery = boostQuery;
  }

  @Override
  protected void applyToRequest(Request request) {
    // addParam appends, so several boost rules on one request add up instead of replacing each
    // other.
    request.addParam(boostParam, boostQuery);
  }

  @JsonProperty("boost_param")
  public String getBoostParam() { return boostParam; }

  @JsonProperty("boost_query")
  public String getBoostQuery() { return boostQuery; }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof BoostAttributesRule)) return false;
    if (!super.equals(o)) return false;
    BoostAttributesRule that = (BoostAttributesRule) o;
    // Equal only when both the parameter name and the boost query match, along with the base rule
    // fields.
    return Objects.equals(boostParam, that.boostParam) && Objects.equals(boostQuery, that.boostQuery);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), boostParam, boostQuery);
  }
}
