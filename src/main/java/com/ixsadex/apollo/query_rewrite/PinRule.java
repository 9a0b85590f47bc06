/*
 * Implements the "pinned" rule, a boost-list rule that also moves matching documents to fixed
 * 1-based positions in the returned page. The constructor turns pinned_values into the plain value
 * list that BoostListRule expects, checked by checkForDupes. It keeps the PinnedValue list with
 * positions for reordering. applyToResponse reorders only when the page starts at absolute
 * position 0, and in every case it then applies the rule's response values. The static
 * toPinnedValues rebuilds PinnedValue objects from parallel value and position lists.
 */
package com.ixsadex.apollo.query_rewrite;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ixsadex.apollo.common.models.QueryRewrite;
import com.ixsadex.apollo.common.models.Rule;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.solr.response.AbstractResponse;
import com.ixsadex.apollo.solr.response.ResponseDocument;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@Annotations.SchemaPropertyOverrides(
  values = {
    @Annotations.SchemaPropertyOverride(field = "field_values", hints = "hidden")
  }
)
@JsonTypeName("pinned")
public class PinRule extends BoostListRule {
  public static final String TYPE = "pinned";

  /**
   * Extracts a list of {@link PinnedValue} objects from the value and position field values stored in a Solr doc.
   */
  public static List<PinnedValue> toPinnedValues(Object values, Object positions) {
    List<PinnedValue> pinnedValues;
    // Anything other than a List, including null, yields an immutable empty list.
    if (values == null || !(values instanceof List)) {
      pinnedValues = Collections.emptyList();
    } else {
      List<String> fieldValues = (List)values;
      // Positions are used only when they also arrive as a List. A positions list shorter than the
      // values list makes get throw IndexOutOfBoundsException.
      List<Integer> positionsList = (positions != null && positions instanceof List) ? (List)positions : null;
      String value;
      Integer position;
      pinnedValues = new ArrayList<>(fieldValues.size());
      for (int v=0; v < fieldValues.size(); v++) {
        value = fieldValues.get(v);
        // Without positions, values are numbered by order: [a,b,c] become positions 1, 2 and 3.
        position = (positionsList != null) ? positionsList.get(v) : (v+1);
        pinnedValues.add(new PinnedValue(value, position));
      }
    }
    return pinnedValues;
  }

  // A value and its target position. Position may be null, and reorderDocuments then never pins
  // that value.
  public static class PinnedValue implements Serializable {

    @Annotations.SchemaProperty(
      name = "value",
      title = "Value",
      description = "Value to boost",
      required = true
    )
    private final String value;

    @Annotations.SchemaProperty(
      name = "position",
      title = "Position",
      description = "Absolute position in the first page of results (1-based index)",
      required = true
    )
    private final Integer position;

    @JsonCreator
    public PinnedValue(@JsonProperty("value") String value,
                       @JsonProperty("position") Integer position)
    {
      // Empty or null values are rejected when the object is built, including during
      // deserialization. Position is not checked here, so zero, negative or oversized positions
      // are accepted and later ignored by reorderDocuments.
      if (value == null || value.isEmpty()) {
        throw new IllegalArgumentException("Value must not be null or empty.");
      }

      this.value = value;
      this.position = position;
    }

    @JsonProperty("value") public String getValue() { return value; }
    @JsonProperty("position") public Integer getPosition() { return position; }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof PinnedValue)) return false;
      PinnedValue that = (PinnedValue) o;
      return Objects.equals(value, that.value) &&
        Objects.equals(position, that.position);
    }

    @Override
    public int hashCode() {
      return Objects.hash(value, position);
    }
  }

  // Kept next to the base fieldValues: the base gets only the values, while this list keeps the
  // positions that reorderDocuments needs.
  @Annotations.SchemaProperty(
      name = "pinned_values",
      title = "Pinned Documents",
      description = "A list of one or more documents to boost and pin to a specific position in the results (1-based index)",
      required = true
    )
  @Annotations.ArrayProperty( minItems = 1)
  private final List<PinnedValue> pinnedValues = new LinkedList<>();

  @JsonCreator
  public PinRule(@JsonProperty("id") String id,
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
                 @JsonProperty("pinned_values") List<PinnedValue> pinnedValues,
                 @JsonProperty("use_qec") Boolean useQec,
                 @JsonProperty("filters") List<Rule.KeyAndValue> filters,
                 @JsonProperty("response_values") List<Rule.KeyAndValue> responseValues)
  {
    // The constructor takes no field_values parameter, so field values are always derived from
    // pinned_values. Duplicate checking happens through toFieldValues before the base is built.
    super(id, name, createdAt, updatedAt, enabled, description, matching, priority,
      searchTerms, tags, groups, effectiveRange, fieldName, toFieldValues(fieldName, pinnedValues), useQec, filters, responseValues);

    // toFieldValues skips a null list, but addAll throws NullPointerException for a null
    // pinned_values.
    this.pinnedValues.addAll(pinnedValues);
  }

  private static final List<String> toFieldValues(String fieldName, List<PinnedValue> pinnedValues) {
    List<String> fieldValues = null;
    // Null or empty input leaves fieldValues null when it reaches checkForDupes.
    if (pinnedValues != null && !pinnedValues.isEmpty()) {
      fieldValues = pinnedValues.stream().map(pv -> pv.value).collect(Collectors.toList());
    }
    return checkForDupes(fieldName, fieldValues);
  }

  @JsonProperty("pinned_values") public List<PinnedValue> getPinnedValues() {
    return pinnedValues;
  }

  // @JsonIgnore keeps the derived values out of JSON, so only pinned_values is written and the
  // constructor can rebuild the field values from it.
  @Override
  @JsonIgnore
  public List<String> getFieldValues() {
    return fieldValues;
  }

  /**
   * Boosts documents matching a set of field values to specific positions.
   */
  public void applyToResponse(AbstractResponse response) {
    List<ResponseDocument> docs = response.getDocuments();
    if (docs != null && docs.size() > 0) {
      ResponseDocument firstDoc = docs.get(0);
      if (firstDoc.getAbsolutePosition() == 0) {
        // only pin results if first doc is already in the first position
        response.updateDocuments(reorderDocuments(docs));
      }
    }
    // Response values are applied whether or not reordering happened, and also for an empty or
    // missing document list.
    Rule.applyToResponse(response, responseValues);
  }

  /**
   * Rearranges the docs based on the rule for pinning documents to specific positions.
   */
  protected List<ResponseDocument> reorderDocuments(List<ResponseDocument> docs) {
    // The result has exactly as many slots as the input page, so any pin position past the page
    // size is ignored.
    ResponseDocument[] pinned = new ResponseDocument[docs.size()];
    LinkedList<ResponseDocument> others = new LinkedList<>();
    ResponseDocument next;
    for (Iterator<ResponseDocument> iter = docs.iterator(); iter.hasNext();) {
      next = iter.next();
      Object nextField = next.getField(fieldName);
      if (nextField != null) {
        boolean matched = false;
        // Each document is tested against every pin. A document matching two pins with different
        // positions fills both slots. A slot that is already taken keeps the first document in
        // page order.
        for (PinnedValue pv : pinnedValues) {
          int pos = (pv.position != null) ? pv.position - 1 : -1; // positions are 1-based not 0-based
          if (pos >= 0 && pos < pinned.length) {
            // Uses Object.equals between the stored field value and the pin's string, so a List or
            // numeric field value never equals it and stays unpinned.
            if (nextField.equals(pv.value) && pinned[pos] == null) {
              pinned[pos] = next;
              matched = true;
            }
          }
        }
        if (!matched) {
          others.add(next);
        }
      } else {
        others.add(next);
      }
    }

    // fill in gaps with remaining non-matching docs
    for (int p=0; p < pinned.length; p++) {
      if (pinned[p] == null) {
        pinned[p] = others.pop();
      }
    }

    // Arrays.asList returns a fixed-size list backed by the array, and this list is handed to
    // updateDocuments.
    return Arrays.asList(pinned);
  }

}
