/*
 * Models list-driven query rewrite rules for a Solr-style request: a field name plus a non-empty
 * list of values, copied at construction. Subclasses combine its helpers to rewrite the request.
 * origQ saves the user's query before q is replaced. setRulesOrderedQ puts each value into its own
 * request parameter and builds a constant-score OR query over them. setDefType and getOrderedQ
 * then swap q for a query that ranks listed documents first and runs the saved query under its
 * original parser for the rest. constructTermsQuery instead builds a single terms query with its
 * joined value string.
 */
package com.ixsadex.apollo.query_rewrite;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ixsadex.apollo.common.models.QueryRewrite;
import com.ixsadex.apollo.common.models.Rule;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public abstract class AbstractListRule extends Rule {

  /**
   * Request parameter holding the defType that was in force before setDefType first overwrote it;
   * getOrderedQ prefers it over the current defType.
   */
  protected static final String ORIG_DEF_TYPE_PARAM = "origDefType";
  /**
   * Request flag: when its value is "1", setRulesOrderedQ discards any rules_ordered_q left by
   * earlier rules instead of OR-ing onto it.
   */
  public static final String _lw_list_conflict = "_lw_list_conflict";
  // Listed documents match first; everything else falls back to the original query with its original defType
  private static final String ORDERED_Q_FMT = "({!lucene v=$rules_ordered_q}) OR (-({!lucene v=$rules_ordered_q}) {!%s v=$"+ORIG_Q_PARAM+"})";
  /**
   * Fallback separator, used when some value contains the normal separator.
   */
  private static final String ALT_SEPARATOR = "<|>";

  @Annotations.SchemaProperty(name = "field_name", title = "Field Name", description = "Set the field name used by this rule to match the specified values.", required = true, defaultValue = "id")
  protected final String fieldName;

  @Annotations.SchemaProperty(name = "field_values", title = "Field Values", description = "List of values for the specified field.", required = true)
  @Annotations.ArrayProperty(minItems = 1)
  protected final List<String> fieldValues = new LinkedList<>();

  protected AbstractListRule(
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
    super(id, name, createdOn, updatedOn, enabled, description, matching, priority, search_terms, tags, groups, effective_range, filters, response_values);
    // Null and empty lists are both rejected, so every instance has at least one value.
    if (fieldValues == null || fieldValues.isEmpty())
      throw new IllegalArgumentException("Must provide at least 1 value.");
    
    this.fieldValues.addAll(fieldValues);
    this.fieldName = fieldName;
  }

  /**
   * Returns a two-element array: [0] is a terms local-params query that reads its values from the
   * request parameter valueParamName, and [1] is the joined value string to store under that
   * parameter. A comma separator and the termsFilter method are left out of the local params. For
   * example, a null separator and method with values [a, b] on field id give "{!terms v=$p f=id}"
   * and "a,b".
   */
  protected String[] constructTermsQuery(String valueParamName, String fieldName, String termsQuerySeparator, String termsQueryMethod, List<String> fieldValues) {
    String separatorParam = (termsQuerySeparator == null || ",".equals(termsQuerySeparator)) ? "" : " separator="+termsQuerySeparator;
    String methodParam = termsQueryMethod == null || "termsFilter".equals(termsQueryMethod) ? "" : " method="+termsQueryMethod;
    String sep = termsQuerySeparator == null ? "," : termsQuerySeparator;
    String joinedFieldValues;
    boolean hasSep = fieldValues.stream().anyMatch(f -> f.contains(sep));
    // values containing the separator are joined with the alternate separator instead
    if (hasSep && fieldValues.stream().anyMatch(f -> f.contains(AbstractListRule.ALT_SEPARATOR))) {
      throw new IllegalArgumentException("At least one supplied field value contains a " + sep +
              " and " + AbstractListRule.ALT_SEPARATOR + " which conflict with terms query construction. Please supply the 'terms_query_separator_s' hidden property to set a non-conflicting separator");
    } else if (hasSep) {
      separatorParam = " separator="+AbstractListRule.ALT_SEPARATOR;
      joinedFieldValues = String.join(AbstractListRule.ALT_SEPARATOR, fieldValues);
    } else {
      joinedFieldValues = String.join(sep, fieldValues);
    }
    return new String[]{"{!terms v=$"+valueParamName+" f="+fieldName+methodParam+separatorParam+"}", joinedFieldValues};
  }

  @JsonProperty("field_name")
  public String getFieldName() { return fieldName; }

  @JsonProperty("field_values")
  public List<String> getFieldValues() { return fieldValues; }

  /**
   * Copies q into ORIG_Q_PARAM only if nothing is stored there yet. Later calls therefore still
   * return the user's query after q has been rewritten, even when several list rules run on one
   * request.
   */
  protected String origQ(Request request) {
    String origQ = request.getFirstParam(ORIG_Q_PARAM);
    if (origQ == null) {
      origQ = request.getFirstParam("q");
      request.putSingleParam(ORIG_Q_PARAM, origQ);
    }

    return origQ;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AbstractListRule)) return false;
    if (!super.equals(o)) return false;
    AbstractListRule that = (AbstractListRule) o;
    return Objects.equals(fieldName, that.fieldName) && Objects.equals(fieldValues, that.fieldValues);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), fieldName, fieldValues);
  }

  /**
   * Each value i is stored as rules_item_<ruleId>_<i> and matched by a term query with a constant
   * score (^=). For a bury list the scores are initialBoost*(size-i), e.g. 0.001 with 3 values
   * gives 0.003, 0.002, 0.001. Otherwise they count down by 1 from initialBoost, e.g. 1E06 gives
   * 1000000.0, 999999.0, 999998.0. Clauses from earlier rules are kept and OR-ed unless the
   * conflict flag is "1".
   */
  public static void setRulesOrderedQ(Request request, String ruleId, String fieldName, List<String> fieldValues, double initialBoost, String listType) {
    StringBuilder sb = new StringBuilder();
    String existingOrderedQ = request.getFirstParam("rules_ordered_q");
    if (existingOrderedQ != null && !existingOrderedQ.isEmpty() && !"1".equals(request.getFirstParam(_lw_list_conflict)))
      sb.append(existingOrderedQ).append(" OR ");

    for (int i = 0; i < fieldValues.size(); i++) {
      String paramName = "rules_item_" + ruleId + "_" + i;
      request.putSingleParam(paramName, fieldValues.get(i));
      sb.append("({!term f=").append(fieldName).append(" v=$").append(paramName).append("})^=");
      double boost;
      if (BuryListRule.TYPE.equals(listType)) {
        boost = initialBoost * (double)(fieldValues.size() - i);
      } else {
        boost = initialBoost;
        initialBoost--;
      }
      sb.append(boost);
      if (fieldValues.size() - 1 != i)
        sb.append(" OR ");
    }

    request.putSingleParam("rules_ordered_q", sb.toString().trim());
  }

  public String getOrderedQ(Request request) {
    // Parser for the fallback clause: the saved original defType if present, else the current
    // defType, else lucene. With defType=edismax, for example, the fallback becomes {!edismax
    // v=$...}.
    String defTypeParam = request.hasParam(ORIG_DEF_TYPE_PARAM) ? ORIG_DEF_TYPE_PARAM : "defType";
    String defType = request.hasParam(defTypeParam) ? request.getFirstParam(defTypeParam) : "lucene";
    return java.lang.String.format(ORDERED_Q_FMT, defType);
  }

  /**
   * Saves the incoming defType only once, so a second rule calling this does not record the lucene
   * value the first rule set.
   */
  public void setDefType(Request request, String defType) {
    if (!request.hasParam(ORIG_DEF_TYPE_PARAM) && request.hasParam("defType"))
      request.putSingleParam(ORIG_DEF_TYPE_PARAM, request.getFirstParam("defType"));

    request.putSingleParam("defType", defType);
  }
}
