/*
 * Moves a list of documents to the top of results, in list order. When QEC is enabled and the
 * field is id, the values go to Solr's elevation component as elevateIds. Otherwise the shared
 * ordered-query helpers rewrite q so listed documents get constant scores counting down from one
 * million. Duplicate values are rejected before the parent copies the list.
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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@JsonTypeName(BoostListRule.TYPE)
public class BoostListRule extends AbstractListRule {

  public static final String TYPE = "boost_list";

  @Annotations.SchemaProperty(name = "use_qec", title = "Use Query Elevation Component", defaultValue = "false", description="Set true to use Solr's QEC to force-elevate documents to the top. QEC only supports elevation through \"id\" field. Failure to configure the QEC in Solr correctly while having this box checked will cause this rule to stop working.")
  private final Boolean useQec;

  @JsonCreator
  public BoostListRule(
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
      @JsonProperty("use_qec") Boolean useQec,
      @JsonProperty("filters") List<KeyAndValue> filters,
      @JsonProperty("response_values") List<KeyAndValue> response_values) {
    // checkForDupes runs as an argument expression, so duplicates fail before the parent validates
    // or copies the values.
    super(id, name, createdOn, updatedOn, enabled, description, matching, priority, search_terms, tags, groups, effective_range, fieldName, checkForDupes(fieldName, fieldValues), filters, response_values);
    // Null becomes false, so unboxing useQec in applyToRequest cannot throw.
    this.useQec = useQec != null ? useQec : Boolean.FALSE;
  }

  @JsonProperty("use_qec")
  public Boolean getUseQec() {
    return useQec;
  }

  protected void applyToRequest(Request request) {
    // The elevation path needs both the flag and a field named id in any case; with any other
    // field the ordered query is used even when useQec is true.
    if (useQec && fieldName.equalsIgnoreCase("id")) {
      request.addParam("elevateIds", String.join(",", fieldValues));
    } else {
      // Must run before q is overwritten below, so the saved original is the user's query.
      origQ(request);
      // Scores count down from 1E06 by 1 per position, so earlier values rank higher.
      setRulesOrderedQ(request, id, fieldName, fieldValues, 1E06, TYPE);
      request.putSingleParam("q", getOrderedQ(request));
      setDefType(request, "lucene");
    }
  }

  /**
   * Example: [a, b, a] gives a set of size 2, fewer than 3, so the scan reports a as the first
   * repeated value. Null or empty input fails with the field name in the message.
   */
  protected static final List<String> checkForDupes(String fieldName, List<String> fieldValues) {
    if (fieldValues == null || fieldValues.isEmpty())
      throw new IllegalArgumentException("Must provide at least one "+fieldName+" to boost on!");

    Set<String> dupeCheck = new HashSet<>();
    dupeCheck.addAll(fieldValues);
    if (dupeCheck.size() < fieldValues.size()) {
      String firstDupe = "?";
      List<String> findDupeForError = new ArrayList<>(fieldValues.size());
      for (String next : fieldValues) {
        if (findDupeForError.contains(next)) {
          firstDupe = next;
          break;
        } else {
          findDupeForError.add(next);
        }
      }
      throw new IllegalArgumentException("List of "+fieldName+" values to boost should not contain duplicates! Value " + firstDupe + " appears more than once.");
    }
    return fieldValues;
  }
}
