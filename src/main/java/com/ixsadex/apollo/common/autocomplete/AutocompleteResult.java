/*
 * Represents one suggestion as it is read from and written to JSON. Jackson builds it through the
 * annotated constructor, which passes the document fields up to AutocompleteDocument. Any JSON
 * property not named there goes into additionalProperties through the any-setter. On output the
 * any-getter writes those entries back as top-level properties next to the named ones, and null
 * members are left out.
 */
package com.ixsadex.apollo.common.autocomplete;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.models.AutocompleteDocument;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One autocomplete suggestion: the stored document that matched (surface form, what it stands for,
 * title, user fields) and, when context was requested, a highlighted snippet. Other stored fields
 * are additional properties, which results can be grouped by.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AutocompleteResult extends AutocompleteDocument {
  private final String snippet;
  /**
   * Insertion-ordered and initially empty; it fills only through setAdditionalProperty, so unknown
   * fields are written back in the order they were read.
   */
  private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

  @JsonCreator
  public AutocompleteResult(@JsonProperty("canonicalForm") String canonicalForm,
                            @JsonProperty("canonicalType") String canonicalType,
                            @JsonProperty("canonicalLabel") String canonicalLabel,
                            @JsonProperty("surfaceForm") String surfaceForm,
                            @JsonProperty("surfacePriority") Long surfacePriority,
                            @JsonProperty("title") String title,
                            @JsonProperty("snippet") String snippet,
                            @JsonProperty("userFields") Map<String, String> userFields) {
    super(canonicalForm, canonicalType, canonicalLabel, surfaceForm, surfacePriority, title, userFields);
    this.snippet = snippet;
  }

  @JsonProperty("snippet")
  public String getSnippet() {
    return snippet;
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }

  @JsonAnySetter
  public void setAdditionalProperty(String key, Object value) {
    // A repeated key overwrites the earlier value.
    additionalProperties.put(key, value);
  }

  @Override
  public String toString() {
    // Prints only the identifying fields, not the title, snippet, user fields or extra properties.
    return "AutocompleteResult{canonicalForm='" + getCanonicalForm() + "', canonicalType='" + getCanonicalType()
        + "', surfaceForm='" + getSurfaceForm() + "'}";
  }
}
