/*
 * Holds one autocomplete entry. Jackson builds it through the JsonCreator constructor and writes
 * it back through the annotated getters under the same property names. The constructor normalises
 * surfacePriority and userFields, so readers never see null for either. Because of NON_NULL
 * inclusion, only canonicalForm, canonicalType, canonicalLabel, surfaceForm and title can be left
 * out when the entry is serialised.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One autocomplete entry: a surface form (what the user types or sees) for a canonical thing,
 * identified by canonical form and type (e.g. "collection:products" of type "fusion-object").
 * Higher surface priority ranks first. User fields are arbitrary string attributes that queries
 * can filter on.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AutocompleteDocument {
  /**
   * The SchemaProperty marks are schema metadata; the constructor still accepts null for fields
   * marked required.
   */
  @Annotations.SchemaProperty(title = "Canonical Form", required = true)
  private final String canonicalForm;
  @Annotations.SchemaProperty(title = "Canonical Type", required = true)
  private final String canonicalType;
  @Annotations.SchemaProperty(title = "Canonical Label")
  private final String canonicalLabel;
  @Annotations.SchemaProperty(title = "Surface Form", required = true)
  private final String surfaceForm;
  /**
   * The schema default of 0 matches what the constructor substitutes for a missing priority.
   */
  @Annotations.SchemaProperty(title = "Surface Priority", defaultValue = "0")
  private final Long surfacePriority;
  @Annotations.SchemaProperty(title = "Title")
  private final String title;
  @Annotations.SchemaProperty(title = "User Fields")
  private final Map<String, String> userFields;

  @JsonCreator
  public AutocompleteDocument(@JsonProperty("canonicalForm") String canonicalForm,
                              @JsonProperty("canonicalType") String canonicalType,
                              @JsonProperty("canonicalLabel") String canonicalLabel,
                              @JsonProperty("surfaceForm") String surfaceForm,
                              @JsonProperty("surfacePriority") Long surfacePriority,
                              @JsonProperty("title") String title,
                              @JsonProperty("userFields") Map<String, String> userFields) {
    this.canonicalForm = canonicalForm;
    this.canonicalType = canonicalType;
    this.canonicalLabel = canonicalLabel;
    this.surfaceForm = surfaceForm;
    // A null or absent priority becomes 0, so JSON without surfacePriority reads back as 0 and is
    // written out as 0.
    this.surfacePriority = surfacePriority == null ? 0L : surfacePriority;
    this.title = title;
    // The copy into a LinkedHashMap keeps insertion order, and later changes to the caller's map
    // don't reach this document. Null becomes an empty map, so userFields is always written, at
    // least as {}.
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

  @JsonProperty("userFields")
  public Map<String, String> getUserFields() {
    // Returns the internal map, so changing it changes this document's equality and its serialised
    // form.
    return userFields;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AutocompleteDocument)) return false;
    AutocompleteDocument that = (AutocompleteDocument) o;
    // All seven fields take part, including the user fields and the normalised priority, so a null
    // priority and an explicit 0 compare equal.
    return Objects.equals(canonicalForm, that.canonicalForm) && Objects.equals(canonicalType, that.canonicalType)
        && Objects.equals(canonicalLabel, that.canonicalLabel) && Objects.equals(surfaceForm, that.surfaceForm)
        && Objects.equals(surfacePriority, that.surfacePriority) && Objects.equals(title, that.title)
        && Objects.equals(userFields, that.userFields);
  }

  @Override
  public int hashCode() {
    // Hashes only three of the fields that equals compares, so equal documents still hash alike.
    return Objects.hash(canonicalForm, canonicalType, surfaceForm);
  }

  @Override
  public String toString() {
    // Leaves out the label, title and user fields.
    return "AutocompleteDocument{canonicalForm='" + canonicalForm + "', canonicalType='" + canonicalType
        + "', surfaceForm='" + surfaceForm + "', surfacePriority=" + surfacePriority + "}";
  }
}
