/*
 * Describes one find-and-replace rule for a single source field, with its find and replace strings
 * given inline as key-value pairs. Jackson builds it through the constructor and writes it back
 * through the getters.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

public class FindReplaceRule {

  @SchemaProperty(
          name = "sourceField",
          title = "Source Field",
          required = true
  )
  private final String sourceField;

  @SchemaProperty(
          name = "caseSensitive",
          title = "Case sensitive",
          defaultValue = "true"
  )
  private final Boolean caseSensitive;

  @SchemaProperty(
          name = "keyValues",
          title = "find and replace strings list",
          required = true
  )
  private final List<KeyValue> keyValues;

  /**
   * Only keyValues gets a default, an empty list, and a non-null list is wrapped read-only rather
   * than copied; caseSensitive stays null when absent despite its schema default of true.
   */
  @JsonCreator
  public FindReplaceRule(@JsonProperty("sourceField") String sourceField,
                         @JsonProperty("caseSensitive") Boolean caseSensitive,
                         @JsonProperty("keyValues") List<KeyValue> keyValues){
    this.sourceField = sourceField;
    this.caseSensitive = caseSensitive;
    if (keyValues != null) {
      this.keyValues = Collections.unmodifiableList(keyValues);
    } else {
      this.keyValues = Collections.emptyList();
    }
  }

  @JsonProperty("keyValues")
  public List<KeyValue> getKeyValues() {
    return keyValues;
  }

  @JsonProperty("sourceField")
  public String getSourceField() {
    return sourceField;
  }

  @JsonProperty("caseSensitive")
  public Boolean getCaseSensitive() {
    return caseSensitive;
  }

}
