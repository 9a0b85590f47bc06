/*
 * Holds the options of the stage that maps pipeline document fields to Solr dynamic field names.
 * Jackson builds it through the annotated constructor, which replaces every absent option with a
 * default, so each getter returns a non-null value after construction. The getters carry the same
 * JSON property names as the constructor parameters. A serialized instance therefore reads back
 * into the same settings, even where a getter's name differs from its property.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeName(SolrDynamicFieldNameMappingConfig.TYPE)
@Annotations.Schema(
  type = SolrDynamicFieldNameMappingConfig.TYPE,
  title = "Solr Dynamic Field Name Mapping",
  description = "Map pipeline document fields to a Solr dynamic fields",
  category = "Field Transformation",
  categoryPriority = 6
)
public class SolrDynamicFieldNameMappingConfig extends StageConfig {
  /**
   * Used as both the Jackson type name and the schema type, so the two always agree.
   */
  public static final String TYPE = "solr-dynamic-field-name-mapping";

  private static final Logger LOG = LoggerFactory.getLogger(SolrDynamicFieldNameMappingConfig.class);

  @Annotations.SchemaProperty(
    title = "Duplicate Single-Valued Fields as Multi-Valued Fields",
    description = "This option enables indexing of a field data into both single-valued and multi-valued Solr fields. " +
      "For example, a field 'phone' hinted as a \"string\" type and containing only one value will be indexed into a 'phone_s " +
      "without this option enabled. However, if the option is enabled, the 'phone' field will be indexed into both 'phone_s' " +
      "(single-valued) and 'phone_ss' (multi-valued) fields.",
    defaultValue = "false",
    hints = "advanced"
  )
  private final Boolean duplicateSingleValuedFields;

  @Annotations.SchemaProperty(
    title = "Field Not To Map",
    description = "The list of Pipeline Document fields to exclude from processing.",
    hints = "advanced")
  private List<String> fieldsToExclude;

  @Annotations.SchemaProperty(
    title = "Text Fields Advanced Indexing",
    description = "This option enables indexing of a text data (not exceeding certain max length) into both tokenized and non-tokenized fields. For example a field 'name' containing \"John Smith\", if not hinted or finalized in previous stages, without this option enabled will be indexed into a \"text\" type field by default (name_t). But if the option is enabled, it will be indexed into both 'name_t' and 'name_s' fields allowing relevant search using 'name_t' field (by matching to a 'Smith' query) and also proper faceting and sorting using 'name_s' field (using value 'John Smith' for sorting or faceting).",
    defaultValue = "true",
    hints = "advanced"
  )
  private final Boolean advancedTextFieldsIndexing;

  /**
   * No range check is made, so zero or negative values are stored as given.
   */
  @Annotations.SchemaProperty(
      title = "Max Length for Advanced Indexing of Text Fields",
      defaultValue = "100",
      hints = "advanced")
  private final Integer maxTextLengthForAdvancedIndexing;

  @JsonCreator
  public SolrDynamicFieldNameMappingConfig(
      @JsonProperty("id") String id,
      @JsonProperty("duplicateSingleValuedFields") Boolean duplicateSingleValuedFields,
      @JsonProperty("fieldsToExclude") List<String> fieldsToExclude,
      @JsonProperty("advancedTextFieldsIndexing") Boolean advancedTextFieldsIndexing,
      @JsonProperty("maxTextLengthForAdvancedIndexing") Integer maxTextLengthForAdvancedIndexing) {
    super(id);

    // For example, JSON holding only an id yields false, an empty exclusion list, true and 100.
    // These match the defaults declared in the schema annotations for the three options that
    // declare one.
    this.duplicateSingleValuedFields = duplicateSingleValuedFields == null ? false : duplicateSingleValuedFields;
    // A supplied list is stored by reference, not copied. The substitute empty list is immutable,
    // so in that case callers cannot add to what getFieldsToExclude returns.
    this.fieldsToExclude = (fieldsToExclude == null) ? Collections.<String>emptyList() : fieldsToExclude;
    this.advancedTextFieldsIndexing = advancedTextFieldsIndexing == null ? true : advancedTextFieldsIndexing;
    this.maxTextLengthForAdvancedIndexing = maxTextLengthForAdvancedIndexing == null ? 100 : maxTextLengthForAdvancedIndexing;
  }

  /**
   * Returns Boolean rather than boolean, but the constructor guarantees it is never null; the same
   * holds for the other Boolean and Integer getters.
   */
  @JsonProperty("duplicateSingleValuedFields")
  public Boolean isDuplicationOfSingleValuedFieldsEnabled() {
    return duplicateSingleValuedFields;
  }

  @JsonProperty("fieldsToExclude")
  public List<String> getFieldsToExclude() {
    return fieldsToExclude;
  }

  @JsonProperty("advancedTextFieldsIndexing")
  public Boolean isAdvancedTextFieldsIndexingEnabled() {
    return advancedTextFieldsIndexing;
  }

  @JsonProperty("maxTextLengthForAdvancedIndexing")
  public Integer getMaxTextLengthForAdvancedIndexing() {
    return maxTextLengthForAdvancedIndexing;
  }
}
