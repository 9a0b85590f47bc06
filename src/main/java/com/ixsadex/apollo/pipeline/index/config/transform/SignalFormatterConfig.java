/*
 * Holds the settings of the signal formatting stage. Jackson builds it through the annotated
 * constructor and writes it back through the annotated getters. Allowed types are kept twice: as
 * an ordered list for serialization and as a set for membership tests. Both are exposed only as
 * unmodifiable views. The date helper is created lazily from the timestamp locale on first request
 * and is never written to JSON.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.DefaultValue;

@JsonTypeName(SignalFormatterConfig.TYPE)
@Annotations.Schema(
    type = SignalFormatterConfig.TYPE, title = "Format Signals",
    description = "This stage makes sure that incoming documents are properly formatted signal events.",
    category = "Document Filtering and Enrichment",
    categoryPriority = 7
)
public class SignalFormatterConfig extends StageConfig {

  private static final long serialVersionUID = 1058175156448727895L;

  public static final String TYPE = "signal-formatter";

  @Annotations.SchemaProperty(
      title = "Flatten",
      description = "Flatten nested values.",
      defaultValue = "true"
  )
  private final boolean flatten;

  @Annotations.SchemaProperty(
      title = "Allowed Types",
      description = "List of allowed signal types."
  )
  private final List<String> allowedTypes = new ArrayList<>();

  @Annotations.SchemaProperty(
      title = "Undefined Type",
      description = "Signal type when undefined. Null discards events with undefined type."
  )
  private final String undefinedType;

  @Annotations.SchemaProperty(
      title = "Timestamp Locale",
      description = "Use this locale when parsing timestamp information. Null uses platform default locale."
  )
  private final String timestampLocale;

  /**
   * Holds the same entries as allowedTypes, with duplicates collapsed; its getter is ignored by
   * Jackson, so it never appears in JSON.
   */
  private final Set<String> allowedTypesSet = new HashSet<>();

  /**
   * Transient, so Java serialization drops it; getDateUtils rebuilds it on demand.
   */
  private transient DateUtils dateUtils;

  @JsonCreator
  public SignalFormatterConfig(
      @JsonProperty("id") String id,
      @DefaultValue("true") @JsonProperty("flatten") Boolean flatten,
      @JsonProperty("allowedTypes") List<String> allowedTypes,
      @JsonProperty("undefinedType") String undefinedType,
      @JsonProperty("timestampLocale") String timestampLocale) {
    super(id);

    // A missing flatten value takes the schema default of true.
    this.flatten = (flatten == null) || flatten;

    // Null and empty input both leave the two collections empty. For example, ["click", "click",
    // "view"] gives a list of three entries and a set of two.
    if ((allowedTypes != null) && !allowedTypes.isEmpty()) {
      this.allowedTypes.addAll(allowedTypes);
      allowedTypesSet.addAll(allowedTypes);
    }

    this.undefinedType = undefinedType;
    this.timestampLocale = timestampLocale;
  }

  @JsonProperty("flatten")
  public boolean isFlatten() {
    return flatten;
  }

  @JsonProperty("allowedTypes")
  public List<String> getAllowedTypes() {
    return Collections.unmodifiableList(allowedTypes);
  }

  @JsonProperty("undefinedType")
  public String getUndefinedType() {
    return undefinedType;
  }

  @JsonProperty("timestampLocale")
  public String getTimestampLocale() {
    return timestampLocale;
  }

  @JsonIgnore
  public Set<String> getAllowedTypesSet() {
    return Collections.unmodifiableSet(allowedTypesSet);
  }

  @JsonIgnore
  public synchronized DateUtils getDateUtils() {
    if (dateUtils == null) {
      dateUtils = new DateUtils(true, timestampLocale, null);
    }

    return dateUtils;
  }
}
