/*
 * Sinks listed documents by giving them tiny constant scores in the ordered query, rather than
 * removing them as a block list does.
 */
package com.ixsadex.apollo.query_rewrite;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ixsadex.apollo.common.models.QueryRewrite;
import com.ixsadex.apollo.common.models.Rule;
import com.ixsadex.apollo.pipeline.query.Request;

import java.util.Date;
import java.util.List;

@JsonTypeName(BuryListRule.TYPE)
public class BuryListRule extends AbstractListRule {

  public static final String TYPE = "bury_list";

  @JsonCreator
  public BuryListRule(
      @JsonProperty("id") String id,
      @JsonProperty("name") String name,
      @JsonProperty("createdOn") @JsonDeserialize(using = QueryRewrite.DateDeser.class, as = Date.class) Date createdOn,
      @JsonProperty("updatedOn") @JsonDeserialize(using = QueryRewrite.DateDeser.class, as = Date.class) Date updatedOn,
      @JsonProperty("enabled") Boolean enabled,
      @JsonProperty("description") String description,
      @JsonProperty("matching") String matching,
      @JsonProperty("priority") Integer priority,
      @JsonProperty("search_terms") List<String> search_terms,
      @JsonProperty("tags") List<String> tags,
      @JsonProperty("groups") String groups,
      @JsonProperty("effective_range") List<String> effective_range,
      @JsonProperty("field_name") String fieldName,
      @JsonProperty("field_values") List<String> fieldValues,
      @JsonProperty("filters") List<KeyAndValue> filters,
      @JsonProperty("response_values") List<KeyAndValue> response_values) {
    super(id, name, createdOn, updatedOn, enabled, description, matching, priority, search_terms, tags, groups, effective_range, fieldName, fieldValues, filters, response_values);
  }

  /**
   * Same steps as the boost list, but the scores are 0.001 times the count remaining, e.g. 0.003,
   * 0.002, 0.001 for three values. Listed documents match through the ordered clause even when
   * they do not match the user's query.
   */
  protected void applyToRequest(Request request) {
    origQ(request);
    setRulesOrderedQ(request, id, fieldName, fieldValues, 0.001, TYPE);
    request.putSingleParam("q", getOrderedQ(request));
    setDefType(request, "lucene");
  }
}
