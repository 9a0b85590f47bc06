/*
 * Describes one find-and-replace rule whose search terms come from a list stored as a blob: the
 * field to edit, the blob name, the replacement text and whether matching respects case. Jackson
 * builds it from JSON through the constructor and writes it back through the getters.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

public class FindListReplaceRule {

  @SchemaProperty(
          name = "sourceField",
          title = "Source Field",
          required = true
  )
  private final String sourceField;

  @SchemaProperty(
          name = "listLocation",
          title = "Blob Name of the List",
          required = true
  )
  @StringProperty(blobType = BlobResourceType.UNSPECIFIED, reference = FusionResourceType.BLOB)
  private final String listLocation;

  @SchemaProperty(
          name = "replacementValue",
          title = "Replacement Value",
          defaultValue = ""
  )
  private final String replacementValue;

  @SchemaProperty(
          name = "caseSensitive",
          title = "Case Sensitive",
          defaultValue = "true"
  )
  private final Boolean caseSensitive;

  /**
   * Values are stored exactly as given: the schema defaults of an empty replacement and
   * case-sensitive matching are not applied here, so missing keys stay null.
   */
  @JsonCreator
  public FindListReplaceRule(@JsonProperty("sourceField") String sourceField,
                             @JsonProperty("listLocation") String listLocation,
                             @JsonProperty("replacementValue") String replacementValue,
                             @JsonProperty("caseSensitive") Boolean caseSensitive) {
    this.sourceField = sourceField;
    this.listLocation = listLocation;
    this.replacementValue = replacementValue;
    this.caseSensitive = caseSensitive;
  }

  @Override
  public String toString() {
    return "FindReplaceRule{" +
            "sourceField='" + sourceField + '\'' +
            ", listLocation='" + listLocation + '\'' +
            ", replacementValue='" + replacementValue + '\'' +
            ", caseSensitive=" + caseSensitive +
            '}';
  }


  @JsonProperty("sourceField")
  public String getSourceField() {
    return sourceField;
  }

  @JsonProperty("listLocation")
  public String getListLocation() {
    return listLocation;
  }

  @JsonProperty("replacementValue")
  public String getReplacementValue() {
    return replacementValue;
  }

  @JsonProperty("caseSensitive")
  public Boolean getCaseSensitive() {
    return caseSensitive;
  }
}
