/*
 * Defines the "response_value" rule type, which Jackson builds from JSON through the annotated
 * constructor. It adds nothing to Rule beyond forwarding the response_values list it is given.
 * Unlike the redirect rule, its key/value pairs come straight from the JSON, so whatever Rule does
 * with stored response values applies to them. Equality and hashing are inherited unchanged.
 */
package com.ixsadex.apollo.query_rewrite;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ixsadex.apollo.common.models.QueryRewrite;
import com.ixsadex.apollo.common.models.Rule;

import java.util.Date;
import java.util.List;

/**
 * The type name maps the JSON type id "response_value" to this class.
 */
@JsonTypeName(ResponseValueRule.TYPE)
public class ResponseValueRule extends Rule {
  public static final String TYPE = "response_value";

  /**
   * Dates pass through QueryRewrite.DateDeser; every other property goes to Rule as read, with no
   * checks here.
   */
  @JsonCreator
  public ResponseValueRule(@JsonProperty("id") String id,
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
                           @JsonProperty("filters") List<KeyAndValue> filters,
                           @JsonProperty("response_values") List<KeyAndValue> responseValues) {
    // responseValues is forwarded as given, so an absent property reaches Rule as null rather than
    // an empty list.
    super(id, name, createdOn, updatedOn, enabled, description, matching, priority, searchTerms, tags, groups,
          effectiveRange, filters, responseValues);
  }

}
