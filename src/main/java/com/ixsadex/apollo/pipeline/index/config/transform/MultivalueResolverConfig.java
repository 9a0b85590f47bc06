/*
 * Holds rules for reducing multivalued fields to one value: strategies chosen by type, strategies
 * chosen by field name, and field-to-creator pairs. Jackson builds it through the annotated
 * constructor, which turns each absent list into an empty one. The getters write the lists back
 * out under the same constant keys. Strategies are serialized through the ResolverStrategy enum in
 * lower case and can be read back in any case.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

@JsonTypeName(MultivalueResolverConfig.TYPE)
@Schema(type=MultivalueResolverConfig.TYPE,
    title="Resolve Multivalued Fields",
    description="Resolve multivalued fields into a single value based on rules",
    category="Field Transformation",
    categoryPriority = 6)
public class MultivalueResolverConfig extends StageConfig {

  private static final long serialVersionUID = -6144563410065169218L;

  public static final String TYPE = "multivalue-resolver";

  public static final String CREATOR_STRATEGY = "creatorStrategy";
  public static final String FIELD_STRATEGY = "fieldStrategy";
  public static final String TYPE_STRATEGY = "typeStrategy";

  public static final String INTEGER = "integer";
  public static final String LONG = "long";
  public static final String FLOAT = "float";
  public static final String DOUBLE = "double";
  public static final String STRING = "string";

  @SchemaProperty(title="Type Strategies",
      description="Mapping of types to a strategy. These supersede field strategies.",
      name=TYPE_STRATEGY)
  private final List<FieldAndResolverStrategy> typeStrategy;
  @SchemaProperty(title="Field Strategies",
      description="Mapping of fields to a strategy",
      name=FIELD_STRATEGY)
  private final List<FieldAndResolverStrategy> fieldStrategy;
  @SchemaProperty(title="Creator Strategies",
      description="Mapping of fields to a 'creator' name",
      name=CREATOR_STRATEGY)
  private final List<FieldAndCreator> creatorStrategy;

  @JsonCreator
  public MultivalueResolverConfig(
      @JsonProperty("id") String id,
      @JsonProperty(TYPE_STRATEGY) List<FieldAndResolverStrategy> typeStrategy,
      @JsonProperty(FIELD_STRATEGY) List<FieldAndResolverStrategy> fieldStrategy,
      @JsonProperty(CREATOR_STRATEGY) List<FieldAndCreator> creatorStrategy) {

    super(id);
    // Each list is wrapped as a read-only view over the caller's list, not copied, and null
    // becomes an empty list.
    if (typeStrategy == null) {
      this.typeStrategy = Collections.emptyList();
    } else {
      this.typeStrategy = Collections.unmodifiableList(typeStrategy);
    }
    if (fieldStrategy == null) {
      this.fieldStrategy = Collections.emptyList();
    } else {
      this.fieldStrategy = Collections.unmodifiableList(fieldStrategy);
    }
    if (creatorStrategy == null) {
      this.creatorStrategy = Collections.emptyList();
    } else {
      this.creatorStrategy = Collections.unmodifiableList(creatorStrategy);
    }
  }

  @JsonProperty(TYPE_STRATEGY)
  public List<FieldAndResolverStrategy> getTypeStrategy() {
    return typeStrategy;
  }

  @JsonProperty(FIELD_STRATEGY)
  public List<FieldAndResolverStrategy> getFieldStrategy() {
    return fieldStrategy;
  }

  @JsonProperty(CREATOR_STRATEGY)
  public List<FieldAndCreator> getCreatorStrategy() {
    return creatorStrategy;
  }

  /**
   * Pairs a field name with one strategy. The pick_first default is schema metadata only, so an
   * omitted strategy is stored as null.
   */
  public static class FieldAndResolverStrategy {
    @SchemaProperty(title="Field Name", required=true)
    private final String fieldName;
    @SchemaProperty(title="Resolver Strategy", required=true, defaultValue="pick_first")
    private final ResolverStrategy resolverStrategy;

    @JsonCreator
    public FieldAndResolverStrategy (
        @JsonProperty("fieldName") String fieldName,
        @JsonProperty("resolverStrategy") ResolverStrategy resolverStrategy
    )
    {
      this.fieldName = fieldName;
      this.resolverStrategy = resolverStrategy;
    }

    @JsonProperty("fieldName")
    public String getFieldName() {
      return fieldName;
    }

    @JsonProperty("resolverStrategy")
    public ResolverStrategy getResolverStrategy() {
      return resolverStrategy;
    }
  }

  /**
   * Pairs a field name with a creator name, both stored as given.
   */
  public static class FieldAndCreator {

    @SchemaProperty(title="Field Name", required=true)
    private final String fieldName;
    @SchemaProperty(title="Creator Name", required=true)
    private final String creatorName;

    @JsonCreator
    public FieldAndCreator(
        @JsonProperty("fieldName") String fieldName,
        @JsonProperty("creatorName") String creatorName
    ) {
      this.fieldName = fieldName;
      this.creatorName = creatorName;
    }

    @JsonProperty("fieldName")
    public String getFieldName() {
      return fieldName;
    }

    @JsonProperty("creatorName")
    public String getCreatorName() {
      return creatorName;
    }
  }

  public enum ResolverStrategy {
    PICK_FIRST,
    PICK_LAST,
    PICK_BY_CREATOR,
    CONCATENATE_UNIQUE,
    PICK_MIN,
    PICK_MAX,
    DEFAULT;

    /**
     * Upper-cases the JSON string before the enum lookup, so "pick_first", "Pick_First" and
     * "PICK_FIRST" all give PICK_FIRST. A name that matches no constant makes valueOf throw
     * IllegalArgumentException, and a null value fails at toUpperCase.
     */
    @JsonCreator
    public static ResolverStrategy create (String value) {
      return valueOf(value.toUpperCase());
    }

    @Override
    @JsonValue
    public String toString() {
      // Lower-cases the constant name for both toString and JSON output, so PICK_BY_CREATOR is
      // written as "pick_by_creator", which create reads back to the same constant. The schema
      // default "pick_first" uses this same form.
      return super.toString().toLowerCase();
    }
  }
}
