/*
 * Holds the settings of a deprecated HTML transformation stage: a record selector, a parent id
 * field, a body field, a list of selector-to-field mapping rules, fixed metadata field/value pairs
 * and a keep-parent flag. Jackson builds it through the annotated constructor, which fills each
 * omitted optional value with a default. The getters write the resulting values back out under the
 * same constant keys the constructor reads. The two nested rule types are built the same way, and
 * each logs its values at info level as it is created.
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

/**
 * <p>
 * Parse HTML with Jsoup and extract records and fields from it.
 * </p>
 * 
 */
@SuppressWarnings("deprecation")
@JsonTypeName(HTMLTransformConfig.TYPE)
@Schema(
    type=HTMLTransformConfig.TYPE,
    title="HTML Transformation (deprecated)",
    description="This stage transforms HTML using JSoup SDK",
    category="Deprecated",
    categoryPriority = 1
)
@Deprecated
public class HTMLTransformConfig extends StageConfig {

  private static final long serialVersionUID = -8354883771256935329L;

  public static final String TYPE = "html-transform";

  /**
   * Static, so the nested rule classes can use it to log each rule as Jackson creates them.
   */
  private static final transient Logger LOG = LoggerFactory.getLogger(HTMLTransformConfig.class);

  /**
   * These are the JSON and schema property names. The constructor, the getters and the
   * SchemaProperty annotations all use these constants, so renaming one changes the configuration
   * format in every place at once.
   */
  public static final String RECORD_SELECTOR = "recordSelector";
  public static final String PARENT_ID_FIELD = "parentIdField";
  public static final String DEFAULT_BODY_FIELD = "body";

  public static final String BODY_FIELD = "bodyField";
  public static final String MAPPINGS = "mappings";

  public static final String METADATA = "metadata";

  public static final String KEEP_PARENT = "keepParent";

  @SchemaProperty(title="Record Selector", name=RECORD_SELECTOR)
  private final String recordSelector;
  @SchemaProperty(title="Parent ID Field Name", name=PARENT_ID_FIELD)
  private final String parentIdField;
  @SchemaProperty(title="Body Field Name", name=BODY_FIELD, defaultValue=DEFAULT_BODY_FIELD)
  private final String bodyField;
  @SchemaProperty(title="HTML Mappings", name=MAPPINGS)
  private final List<HtmlMappingRule> mappings;
  @SchemaProperty(title="Additional Metadata", name=METADATA)
  private final List<AdditionalMetadata> metadata;
  @SchemaProperty(title="Should Keep Parent Document?", name=KEEP_PARENT, defaultValue="false")
  private final boolean keepParent;

  @JsonCreator
  public HTMLTransformConfig(
      @JsonProperty("id") String id,
      @JsonProperty(RECORD_SELECTOR) String recordSelector,
      @JsonProperty(PARENT_ID_FIELD) String parentIdField,
      @JsonProperty(BODY_FIELD) String bodyField,
      @JsonProperty(MAPPINGS) List<HtmlMappingRule> mappings,
      @JsonProperty(METADATA) List<AdditionalMetadata> metadata,
      @JsonProperty(KEEP_PARENT) Boolean keepParent
  ) {
    super(id);
    // Collections.unmodifiableList wraps the caller's list as a read-only view rather than copying
    // it, so later changes to that list still show through here. Null becomes an empty list so
    // callers can iterate without a null check.
    if (mappings != null) {
      this.mappings = Collections.unmodifiableList(mappings);
    } else {
      this.mappings = Collections.emptyList();
    }

    if (metadata != null) {
      this.metadata = Collections.unmodifiableList(metadata);
    } else {
      this.metadata = Collections.emptyList();
    }
    // Record selector and parent id field are kept exactly as given and may be null.
    this.recordSelector = recordSelector;
    this.parentIdField = parentIdField;
    // Only null or an empty string falls back to the default, and a blank such as " " is kept. For
    // example, "" or null gives "body", while "content" stays "content".
    if (bodyField != null && bodyField.length() > 0) {
      this.bodyField = bodyField;
    } else {
      this.bodyField = DEFAULT_BODY_FIELD;
    }
    // Unboxes the optional Boolean, so a JSON object without keepParent yields false and
    // serializes back out as false.
    this.keepParent = keepParent == null ? false : keepParent;
  }

  @JsonProperty(MAPPINGS)
  public List<HtmlMappingRule> getMappings() {
    return mappings;
  }

  @JsonProperty(METADATA)
  public List<AdditionalMetadata> getMetadata() {
    return metadata;
  }

  @JsonProperty(RECORD_SELECTOR)
  public String getRecordSelector() {
    return recordSelector;
  }

  @JsonProperty(PARENT_ID_FIELD)
  public String getParentIdField() {
    return parentIdField;
  }

  @JsonProperty(BODY_FIELD)
  public String getBodyField() {
    return bodyField;
  }

  @JsonProperty(KEEP_PARENT)
  public boolean isKeepParent() {
    return keepParent;
  }

  /**
   * Pairs a select rule with a target field, an optional attribute and a multivalue flag. Select
   * rule and field are marked required in the schema, but the constructor does not check them.
   */
  public static class HtmlMappingRule {

    public static final String SELECT_RULE = "selectRule";
    public static final String ATTRIBUTE = "attribute";
    public static final String FIELD = "field";
    public static final String MULTIVALUE = "multivalue";

    @SchemaProperty(title="Select Rule", name=SELECT_RULE, required=true)
    private final String selectRule;
    @SchemaProperty(title="Attribute", name=ATTRIBUTE)
    private final String attribute;
    @SchemaProperty(title="Field", name=FIELD, required=true)
    private final String field;
    @SchemaProperty(title="Multi Value", name=MULTIVALUE, defaultValue="false")
    private final boolean multivalue;

    @JsonCreator
    public HtmlMappingRule(
        @JsonProperty(SELECT_RULE) String selectRule,
        @JsonProperty(ATTRIBUTE) String attribute,
        @JsonProperty(FIELD) String field,
        @JsonProperty(MULTIVALUE) Boolean multivalue
    ) {
      this.selectRule = selectRule;
      this.field = field;
      this.multivalue = multivalue == null ? false : multivalue;
      this.attribute = attribute;
      // Logs the argument as received, so an omitted flag prints "null" even though the stored
      // value is false.
      LOG.info("Field " + field + " multivalue = " + multivalue);
    }

    @JsonProperty(SELECT_RULE)
    public String getSelectRule() {
      return selectRule;
    }

    @JsonProperty(FIELD)
    public String getField() {
      return field;
    }

    @JsonProperty(ATTRIBUTE)
    public String getAttribute() {
      // Null is mapped to "text" here rather than in the constructor, so the field stays null but
      // JSON output always carries "text". An empty string is returned unchanged.
      return attribute != null ? attribute : "text";
    }

    @JsonProperty(MULTIVALUE)
    public boolean getMultivalue() {
      return multivalue;
    }

    @Override
    public String toString() {
      // Shows only the select rule and the field; attribute and multivalue are left out.
      return "HtmlMappingRule [selectRule=" + selectRule + ", field=" + field + "]";
    }
  }

  /**
   * A fixed field name and value pair, both stored as given with no defaults applied.
   */
  public static class AdditionalMetadata {
    public static final String FIELD = "field";
    public static final String VALUE = "value";

    @SchemaProperty(title="Field", name=FIELD, required=true)
    private final String field;
    @SchemaProperty(title="Value", name=VALUE, required=true)
    private final String value;

    @JsonCreator
    public AdditionalMetadata(
        @JsonProperty(FIELD) String field,
        @JsonProperty(VALUE) String value
    ) {
      this.field = field;
      this.value = value;
      LOG.info("Field " + field + " value = " + value);
    }

    @JsonProperty(FIELD)
    public String getField() {
      return field;
    }

    @JsonProperty(VALUE)
    public String getValue() {
      return value;
    }
  }


}
