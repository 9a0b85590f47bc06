/*
 * Removes documents whose field value is in the rule's list by adding a negative filter query to
 * the request. The terms query and its joined value string are built once in the constructor.
 * applyToRequest only appends the filter and sets the value parameter that the filter refers to by
 * name. Optional separator and method settings shape that terms query.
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

@JsonTypeName(BlockListRule.TYPE)
public class BlockListRule extends AbstractListRule {
  public static final String TYPE = "block_list";

  @Annotations.SchemaProperty(name = "terms_query_separator_s", title = "Terms Query Separator", description = "Separator delimiting the values in the terms query string, defaulting to a comma.", defaultValue = ",", hints = "hidden")
  private final String termsQuerySeparator;

  @Annotations.SchemaProperty(name = "terms_query_method_s", title = "Terms Query Method", description = "One of termsFilter (default), booleanQuery, automaton, docValuesTermsFilter", defaultValue = "termsFilter", hints = "hidden")
  private final String termsQueryMethod;

  private final String fq;
  private final String termsQueryValue;

  @JsonCreator
  public BlockListRule(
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
          @JsonProperty("response_values") List<KeyAndValue> response_values,
          @JsonProperty("terms_query_separator_s") String termsQuerySeparator,
          @JsonProperty("terms_query_method_s") String termsQueryMethod) {
    super(id, name, createdOn, updatedOn, enabled, description, matching, priority, search_terms, tags, groups, effective_range, fieldName, fieldValues, filters, response_values);
    // Blank or whitespace-only settings become null, which constructTermsQuery treats as comma and
    // termsFilter; other settings are trimmed.
    this.termsQuerySeparator = termsQuerySeparator != null && !termsQuerySeparator.trim().isEmpty() ? termsQuerySeparator.trim() : null;
    this.termsQueryMethod = termsQueryMethod != null && !termsQueryMethod.trim().isEmpty() ? termsQueryMethod.trim() : null;
    // The value parameter is named block_list_<id>, and applyToRequest must write under the same
    // name. Example: id r1, field sku, values [x, y] give fq "*:* -({!terms v=$block_list_r1
    // f=sku})" with parameter value "x,y".
    String[] termsQuery = constructTermsQuery("block_list_" + this.id, fieldName, this.termsQuerySeparator, this.termsQueryMethod, fieldValues);
    // Match all documents, then subtract the listed ones; a purely negative filter would have
    // nothing to subtract from.
    this.fq = "*:* -(" + termsQuery[0] + ")";
    this.termsQueryValue = termsQuery[1];
  }

  @JsonProperty("terms_query_separator_s")
  public String getTermsQuerySeparator() {
    return this.termsQuerySeparator;
  }

  @JsonProperty("terms_query_method_s")
  public String getTermsQueryMethod() {
    return this.termsQueryMethod;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof BlockListRule)) return false;
    if (!super.equals(o)) return false;
    BlockListRule that = (BlockListRule) o;
    // termsQueryValue is not compared; it is derived from fields compared here and in the parent
    // class.
    return Objects.equals(termsQuerySeparator, that.termsQuerySeparator) &&
           Objects.equals(termsQueryMethod, that.termsQueryMethod) &&
           Objects.equals(fq, that.fq);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), termsQuerySeparator, termsQueryMethod, fq);
  }

  @Override
  protected void applyToRequest(Request request) {
    // addParam appends, so filter queries already on the request are kept; the value parameter is
    // overwritten with this rule's joined values.
    request.addParam("fq", fq);
    request.putSingleParam("block_list_" + getId(), termsQueryValue);
  }
}
