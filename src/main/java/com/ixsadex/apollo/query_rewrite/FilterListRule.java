/*
 * Defines the "filter_list" rule, a list rule that restricts results to documents whose field
 * holds one of the configured values. The Jackson constructor normalizes the optional settings. It
 * then precomputes a filter query and a terms-query value with constructTermsQuery, and
 * applyToRequest writes both onto a Request. When QEC use is on and the field is id, the values go
 * out as elevateIds. Otherwise setRulesOrderedQ builds an ordering query, which becomes the main
 * query under the lucene parser.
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

@JsonTypeName("filter_list")
public class FilterListRule extends AbstractListRule {
  public static final String TYPE = "filter_list";
  /**
   * Element 0 of the constructTermsQuery result; applyToRequest sends it as an fq parameter.
   */
  private final String fq;
  /**
   * Element 1 of the constructTermsQuery result; applyToRequest sends it under the parameter name
   * filter_list_ plus the rule id.
   */
  private final String termsQueryValue;

  @Annotations.SchemaProperty(
    name = "use_qec",
    title = "Use Query Elevation Component",
    defaultValue = "false",
    description = "Set true to use Solr's QEC to force-elevate documents to the top. " +
      "QEC only supports elevation through \"id\" field. Failure to configure the QEC in Solr correctly while having " +
      "this box checked will cause this rule to stop working."
  )
  private final Boolean useQec;

  @Annotations.SchemaProperty(
    name = "terms_query_separator_s",
    title = "Terms Query Separator",
    description = "Separator delimiting the values in the terms query string, defaulting to a comma.",
    defaultValue = ",",
    hints = "hidden"
  )
  private final String termsQuerySeparator;

  @Annotations.SchemaProperty(
    name = "terms_query_method_s",
    title = "Terms Query Method",
    description = "One of termsFilter (default), booleanQuery, automaton, docValuesTermsFilter",
    defaultValue = "termsFilter",
    hints = "hidden"
  )
  private final String termsQueryMethod;

  @JsonCreator
  public FilterListRule(@JsonProperty("id") String id,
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
                        @JsonProperty("field_name") String fieldName,
                        @JsonProperty("field_values") List<String> fieldValues,
                        @JsonProperty("use_qec") Boolean useQec,
                        @JsonProperty("filters") List<Rule.KeyAndValue> filters,
                        @JsonProperty("response_values") List<Rule.KeyAndValue> responseValues,
                        @JsonProperty("terms_query_separator_s") String termsQuerySeparator,
                        @JsonProperty("terms_query_method_s") String termsQueryMethod)
  {
    super(id, name, createdAt, updatedAt, enabled, description, matching, priority,
      searchTerms, tags, groups, effectiveRange, fieldName, fieldValues, filters, responseValues);

    // Null becomes FALSE, so applyToRequest can unbox useQec without a null check.
    this.useQec = (useQec != null) ? useQec : Boolean.FALSE;
    // Input is trimmed and blank input becomes null: "  ; " becomes ";" and "   " becomes null.
    // constructTermsQuery therefore receives either a trimmed separator or null, and the method
    // value on the next line is handled the same way.
    this.termsQuerySeparator = (termsQuerySeparator != null && !termsQuerySeparator.trim().isEmpty()) ? termsQuerySeparator.trim() : null;
    this.termsQueryMethod = (termsQueryMethod != null && !termsQueryMethod.trim().isEmpty()) ? termsQueryMethod.trim() : null;

    // build the terms query per method and separator
    String[] termsQuery =
      constructTermsQuery("filter_list_"+this.id, fieldName, this.termsQuerySeparator, this.termsQueryMethod, fieldValues);
    // The parameter name passed above uses this.id as set by super(...). It matches the name
    // applyToRequest later puts, so the fq and its companion parameter stay paired.
    this.fq = termsQuery[0];
    this.termsQueryValue = termsQuery[1];
  }

  @JsonProperty("use_qec") public Boolean getUseQec() { return useQec; }
  @JsonProperty("terms_query_separator_s") public String getTermsQuerySeparator() {
    return termsQuerySeparator;
  }
  @JsonProperty("terms_query_method_s") public String getTermsQueryMethod() {
    return termsQueryMethod;
  }

  /**
   * Adds this class's settings and both derived query strings to the base comparison; hashCode
   * uses the same fields, so equal rules hash alike.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof FilterListRule)) return false;
    if (!super.equals(o)) return false;
    FilterListRule that = (FilterListRule) o;
    return Objects.equals(fq, that.fq) &&
     Objects.equals(termsQueryValue, that.termsQueryValue) &&
     Objects.equals(useQec, that.useQec) &&
      Objects.equals(termsQuerySeparator, that.termsQuerySeparator) &&
     Objects.equals(termsQueryMethod, that.termsQueryMethod);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), fq, termsQueryValue, useQec, termsQuerySeparator, termsQueryMethod);
  }

  public void applyToRequest(Request request) {
    // The fq is appended with addParam, while the terms value below is set with putSingleParam
    // under this rule's own parameter name.
    request.addParam("fq", fq);

    // just adding this value back lets Solr apply the terms query parser during parsing
    request.putSingleParam("filter_list_"+id, termsQueryValue);

    // The field name is compared ignoring case, so "ID" qualifies. Example: use_qec true, field id
    // and values [a,b,c] send elevateIds=a,b,c, and q is left untouched.
    if (useQec && fieldName.equalsIgnoreCase("id")) {
      request.addParam("elevateIds", String.join(",", this.fieldValues));
    } else {
      // The values are weighted with 1.0e6 in the ordering query. The next two lines replace q so
      // it evaluates $rules_ordered_q, and they force defType to lucene because that local-params
      // syntax needs the lucene parser.
      setRulesOrderedQ(request, id, fieldName, fieldValues, 1.0e6, TYPE);
      request.putSingleParam("q", "{!lucene v=$rules_ordered_q}");
      setDefType(request, "lucene");
    }
  }
}
