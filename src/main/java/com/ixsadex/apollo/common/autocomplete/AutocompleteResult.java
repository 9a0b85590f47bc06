package com.ixsadex.apollo.common.autocomplete;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One autocomplete suggestion: the matched surface form, what it stands for (canonical form,
 * type and label), its title and, when context was requested, a highlighted snippet. Other stored
 * fields (e.g. user fields) are additional properties, which results can be grouped by.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AutocompleteResult {
  private final String canonicalForm;
  private final String canonicalType;
  private final String canonicalLabel;
  private final String surfaceForm;
  private final Long surfacePriority;
  private final String title;
  private final String snippet;
  private final Map<String, String> userFields;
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
    this.canonicalForm = canonicalForm;
    this.canonicalType = canonicalType;
    this.canonicalLabel = canonicalLabel;
    this.surfaceForm = surfaceForm;
    this.surfacePriority = surfacePriority;
    this.title = title;
    this.snippet = snippet;
    this.userFields = userFields == null ? new LinkedHashMap<>() : new LinkedHashMap<>(userFields);
  }

  @JsonProperty("canonicalForm")
  public String getCanonicalForm() {
    return canonicalForm;
  }

  @JsonProperty("canonicalType")
  public String getCanonicalType() {
    return canonicalType;
  }

  @JsonProperty("canonicalLabel")
  public String getCanonicalLabel() {
    return canonicalLabel;
  }

  @JsonProperty("surfaceForm")
  public String getSurfaceForm() {
    return surfaceForm;
  }

  @JsonProperty("surfacePriority")
  public Long getSurfacePriority() {
    return surfacePriority;
  }

  @JsonProperty("title")
  public String getTitle() {
    return title;
  }

  @JsonProperty("snippet")
  public String getSnippet() {
    return snippet;
  }

  @JsonProperty("userFields")
  public Map<String, String> getUserFields() {
    return userFields;
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }

  @JsonAnySetter
  public void setAdditionalProperty(String key, Object value) {
    additionalProperties.put(key, value);
  }

  @Override
  public String toString() {
    return "AutocompleteResult{canonicalForm='" + canonicalForm + "', canonicalType='" + canonicalType
        + "', surfaceForm='" + surfaceForm + "'}";
  }
}
