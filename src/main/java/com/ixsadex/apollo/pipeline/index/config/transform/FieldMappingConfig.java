/*
 * Holds the settings of a field-mapping stage: an ordered list of mapping rules, an optional rule
 * applied to fields that no listed rule matches, and a flag allowing reserved fields to be mapped.
 * Jackson builds it through the four-argument constructor, while the shorter one serves code that
 * leaves the flag off. Nulls are replaced at construction, so the rule list and the flag are never
 * null, though the unmapped rule may be.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeName(FieldMappingConfig.TYPE)
@Schema(
    type = FieldMappingConfig.TYPE,
    title = "Field Mapping",
    description = "Add, copy, move, or delete fields on a document",
    category = "Field Transformation",
    categoryPriority = 6
)
public class FieldMappingConfig extends StageConfig {
  private static final Logger LOG = LoggerFactory.getLogger(FieldMappingConfig.class);

  private static final long serialVersionUID = 4109433589202511225L;

  public static final String TYPE = "field-mapping";

  /**
   * The getter uses this constant as its JSON name, so the serialized key and this constant cannot
   * drift apart.
   */
  public static final String RESERVED_FIELDS_MAPPING_ALLOWED_FLAG = "reservedFieldsMappingAllowed";

  @SchemaProperty(
      title = "Allow System Fields Mapping?",
      defaultValue = "false",
      hints = "advanced"
  )
  private final Boolean reservedFieldsMappingAllowed;

  @SchemaProperty(
      title = "Field Mappings",
      description = "List of mapping rules",
      hints = "advanced"
  )
  private final List<FieldMappingRule> mappings;

  /**
   * Serves as both the schema name and the getter's JSON property, which keeps the two identical.
   */
  private static final String UNMAPPED = "unmapped";
  /**
   * Rule that applies to unmapped fields.
   */
  @SchemaProperty(
      title = "Unmapped Fields",
      description = "If fields do not match any of the field mapping rules, these rules will apply.",
      name = UNMAPPED,
      hints = "advanced"
  )
  private final FieldMappingRule unmapped;

  /**
   * Delegates with the flag set to FALSE, so code using this constructor never allows reserved
   * fields to be mapped.
   */
  public FieldMappingConfig(String id, List<FieldMappingRule> mappings, FieldMappingRule unmapped) {
    this(id, mappings, unmapped, Boolean.FALSE);
  }

  @JsonCreator
  public FieldMappingConfig(@JsonProperty("id") String id,
                            @JsonProperty("mappings") List<FieldMappingRule> mappings,
                            @JsonProperty("unmapped") FieldMappingRule unmapped,
                            @JsonProperty("reservedFieldsMappingAllowed") Boolean reservedFieldsMappingAllowed) {
    super(id);
    if (mappings != null) {
      // unmodifiableList wraps the caller's list rather than copying it: nobody can change it
      // through this config, but changes to the original list still show through.
      this.mappings = Collections.unmodifiableList(mappings);
    } else {
      this.mappings = Collections.emptyList();
    }
    this.unmapped = unmapped;
    // A missing flag becomes FALSE, so isReservedFieldsMappingAllowed never returns null.
    this.reservedFieldsMappingAllowed = reservedFieldsMappingAllowed == null ? Boolean.FALSE : reservedFieldsMappingAllowed;

  }

  @JsonProperty("mappings")
  public List<FieldMappingRule> getMappings() {
    return mappings;
  }

  @JsonProperty(UNMAPPED)
  public FieldMappingRule getUnmapped() {
    return unmapped;
  }

  @JsonProperty(RESERVED_FIELDS_MAPPING_ALLOWED_FLAG)
  public Boolean isReservedFieldsMappingAllowed() {
    return reservedFieldsMappingAllowed;
  }
}
