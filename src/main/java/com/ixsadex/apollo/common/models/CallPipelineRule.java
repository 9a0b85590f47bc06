/*
 * Models a rule that names a pipeline to call, and controls its JSON form through a custom Jackson
 * serializer while a Jackson creator constructor reads it back. The serializer writes the rule as
 * one flat object, skipping null or empty strings and lists and writing additional properties as
 * strings. The constructor accepts return parameters either as a ready list or as two parallel
 * lists of keys and policies, and getters expose the result as a list or as a key-to-policy map.
 * The type reported on output is the custom type when one is set, otherwise the fixed
 * call_pipeline type.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.pipeline.query.config.ParamAndValue;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

@JsonTypeName("call_pipeline")
@JsonSerialize(using = CallPipelineRule.CallPipelineRuleSerializer.class)
public class CallPipelineRule extends Rule {

  public static final String TYPE = "call_pipeline";

  /**
   * Writes fields by hand instead of letting Jackson inspect getters, so only the fields named in
   * serialize appear in the output.
   */
  public static class CallPipelineRuleSerializer extends JsonSerializer<CallPipelineRule> {

    @Override
    public Class<CallPipelineRule> handledType() {
      return CallPipelineRule.class;
    }

    /**
     * Ignores the type serializer and delegates to serialize, so no type id is added; the kind of
     * rule is carried only by the explicit type field.
     */
    @Override
    public void serializeWithType(CallPipelineRule rule, JsonGenerator jgen, SerializerProvider provider, TypeSerializer typeSer) throws IOException {
      serialize(rule, jgen, provider);
    }

    @Override
    public void serialize(CallPipelineRule rule, JsonGenerator jgen, SerializerProvider provider) throws IOException {
      jgen.writeStartObject();

      jgen.writeStringField("id", rule.id);
      // With a custom type, the same value is written under both type and custom_type; without
      // one, type is TYPE and custom_type is left out.
      if (rule.customRuleType != null) {
        jgen.writeStringField("type", rule.customRuleType);
        jgen.writeStringField("custom_type", rule.customRuleType);
      } else {
        jgen.writeStringField("type", TYPE);
      }
      // These go through the local helper, which drops null and empty strings, whereas id and type
      // above are always written, even when null.
      writeStringField(jgen, "doc_type", "rule");
      writeStringField(jgen, "display_type", rule.getDisplayType());
      writeStringField(jgen, "name", rule.name);
      writeStringField(jgen, "description", rule.description);
      writeStringField(jgen, "groups", rule.groups);
      writeStringField(jgen, "pipeline_id", rule.pipelineId);
      writeStringField(jgen, "matching", rule.matching);

      // Priority is left out when null rather than written as a default number.
      if (rule.getPriority() != null) {
        jgen.writeNumberField("priority", rule.getPriority());
      }
      // A null flag is written as false rather than left out, so the output always carries both
      // booleans.
      jgen.writeBooleanField("enabled", (rule.enabled != null) ? rule.enabled : false);
      jgen.writeBooleanField("deployed", (rule.deployed != null) ? rule.deployed : false);

      // write each non-empty list as an array
      writeList(jgen, "pipeline_return_params", rule.returnParams);
      writeList(jgen, "search_terms", rule.searchTerms);
      writeList(jgen, "effective_range", rule.effectiveRange);
      writeList(jgen, "filters", rule.filters);
      writeList(jgen, "tags", rule.tags);
      writeList(jgen, "response_values", rule.responseValues);

      // Reviewer and review date are written only when review is set, so a reviewer without a
      // review never appears.
      if (rule.review != null) {
        jgen.writeStringField("review", rule.review.toString());
        writeStringField(jgen, "reviewer", rule.reviewer);
        if (rule.reviewedOn != null) {
          jgen.writeObjectField("reviewedOn", rule.reviewedOn);
        }
      }

      if (rule.createdOn != null) {
        jgen.writeObjectField("createdOn", rule.createdOn);
      }
      if (rule.updatedOn != null) {
        jgen.writeObjectField("updatedOn", rule.updatedOn);
      }

      // Each non-null additional property becomes a top-level string field produced by toString,
      // sitting alongside the fixed fields; null values are skipped.
      for (Map.Entry<String,Object> entry : rule.getAdditionalProperties().entrySet()) {
        Object addValue = entry.getValue();
        if (addValue != null) {
          jgen.writeStringField(entry.getKey(), addValue.toString());
        }
      }

      jgen.writeEndObject();
    }

    /**
     * Writes the list as an array of objects serialized by Jackson, and leaves the field out when
     * the list is null or empty; for example an empty tags list yields no tags key.
     */
    protected void writeList(JsonGenerator jgen, String fieldName, List pojos) throws IOException {
      if (pojos != null && !pojos.isEmpty()) {
        jgen.writeArrayFieldStart(fieldName);
        for (Object p : pojos)
          jgen.writeObject(p);
        jgen.writeEndArray();
      }
    }

    /**
     * Shared by the optional string fields: null and empty both mean the key is left out, so an
     * empty description never appears in the output.
     */
    protected void writeStringField(JsonGenerator jgen, String fieldName, String fieldValue)
            throws IOException
    {
      if (fieldValue != null && !fieldValue.isEmpty()) {
        jgen.writeStringField(fieldName, fieldValue);
      }
    }
  }

  /**
   * Mutable through setPipelineId, unlike the custom type, which is fixed at construction.
   */
  @Annotations.SchemaProperty(name = "pipeline_id", title = "Pipeline ID", description = "ID of Pipeline to call", required = true)
  protected String pipelineId;

  /**
   * Null for a plain call_pipeline rule; when set it replaces TYPE in both getType and the
   * serialized type field.
   */
  @Annotations.SchemaProperty(name = "custom_type", title = "Custom Rule Type", description = "Custom Rule Type")
  protected final String customRuleType;

  /**
   * Defaults to the custom type in the constructor but can be replaced later through
   * setDisplayType.
   */
  @Annotations.SchemaProperty(
      name = "display_type",
      title = "Display Type",
      description = "Human-friendly name for this custom rule type."
  )
  protected String displayType;

  /**
   * Never null and filled only in the constructor; the getter returns this same list, so changes
   * made through it change the rule.
   */
  @Annotations.SchemaProperty(name = "pipeline_return_params", title="Return Parameter Policy Override", description = "For the parameters returned from the pipeline, apply to the main request using the specified policy override, default is append")
  private final List<ParamAndValue> returnParams = new LinkedList<>();

  /**
   * Passes the common rule fields to Rule, then resolves the display type and the return
   * parameters; the date fields are read with QueryRewrite.DateDeser.
   */
  @JsonCreator
  public CallPipelineRule(@JsonProperty("id") String id,
                          @JsonProperty("custom_type") String customRuleType,
                          @JsonProperty("display_type") String displayType,
                          @JsonProperty("name") String name,
                          @JsonProperty("createdOn") @JsonDeserialize(using = QueryRewrite.DateDeser.class, as=Date.class) Date createdAt,
                          @JsonProperty("updatedOn") @JsonDeserialize(using = QueryRewrite.DateDeser.class, as=Date.class) Date updatedAt,
                          @JsonProperty("enabled") Boolean enabled,
                          @JsonProperty("description") String description,
                          @JsonProperty("matching") String matching,
                          @JsonProperty("priority") Integer priority,
                          @JsonProperty("search_terms") List<String> searchTerms,
                          @JsonProperty("tags") List<String> tags,
                          @JsonProperty("groups") String groups,
                          @JsonProperty("effective_range") List<String> effectiveRange,
                          @JsonProperty("filters") List<KeyAndValue> filters,
                          @JsonProperty("response_values") List<KeyAndValue> responseValues,
                          @JsonProperty("pipeline_id") String pipelineId,
                          @JsonProperty("pipeline_return_params") List<ParamAndValue> returnParams,
                          @JsonProperty("pipeline_return_param_keys") List<String> returnParamKeys,
                          @JsonProperty("pipeline_return_param_policies") List<String> returnParamPolicies)
  {
    super(id, name, createdAt, updatedAt, enabled, description,
            matching, priority, searchTerms, tags, groups, effectiveRange, filters, responseValues);
    this.pipelineId = pipelineId;
    this.customRuleType = customRuleType;
    // A null display type falls back to the custom type; for example custom_type "promo" with no
    // display_type gives display type "promo".
    this.displayType = (displayType != null) ? displayType : customRuleType;

    // A present pipeline_return_params list, even an empty one, wins, and the separate key and
    // policy lists are then ignored.
    if (returnParams != null) {
      this.returnParams.addAll(returnParams);
    } else {
      // fall back to return params given as separate parallel lists of keys and policies
      if (nonEmpty(returnParamKeys) && nonEmpty(returnParamPolicies)) {
        // Keys and policies are paired by index, so their lengths must match; keys [a, b] with
        // policies [p] throws IllegalArgumentException.
        int numKeys = returnParamKeys.size();
        if (numKeys != returnParamPolicies.size())
          throw new IllegalArgumentException("returnParam keys/policies for rule don't match up! "+returnParamKeys+", "+returnParamPolicies);

        // Each pair becomes a ParamAndValue with an empty value and the policy parsed by forValue;
        // keys [a, b] with policies [x, y] give (a, "", forValue(x)) and (b, "", forValue(y)). If
        // either list is null or empty, no return params are added.
        for (int k=0; k < numKeys; k++) {
          this.returnParams.add(new ParamAndValue(returnParamKeys.get(k), "", ParamAndValue.ParamUpdatePolicy.forValue(returnParamPolicies.get(k))));
        }
      }
    }
  }

  /**
   * Always throws UnsupportedOperationException; this rule type cannot be applied to a request
   * through this method.
   */
  @Override
  public void applyToRequest(Request request) {
    throw new UnsupportedOperationException("applyToRequest not supported!");
  }

  @JsonProperty("pipeline_return_params")
  public List<ParamAndValue> getPipelineReturnParams() {
    return returnParams;
  }

  /**
   * Builds a key-to-policy map from the return params and is kept out of JSON. Collectors.toMap
   * throws IllegalStateException when two params share a key, and an empty list returns the shared
   * immutable empty map.
   */
  @JsonIgnore
  public Map<String, ParamAndValue.ParamUpdatePolicy> getPipelineReturnParamPolicies() {
    return (!returnParams.isEmpty())
            ? returnParams.stream().collect(Collectors.toMap(ParamAndValue::getKey, ParamAndValue::getPolicy))
            : Collections.EMPTY_MAP;
  }

  @JsonProperty("pipeline_id")
  public String getPipelineId() {
    return pipelineId;
  }

  public void setPipelineId(String pipelineId) {
    this.pipelineId = pipelineId;
  }

  @JsonProperty("custom_type")
  public String getCustomRuleType() {
    return customRuleType;
  }

  @Override
  @JsonProperty("type")
  public String getType() {
    // Mirrors the serializer's choice, so the reported type and the written type field always
    // agree.
    return customRuleType != null ? customRuleType : TYPE;
  }

  @Override
  @JsonProperty("display_type")
  public String getDisplayType() {
    return displayType;
  }

  public void setDisplayType(String displayType) {
    this.displayType = displayType;
  }

  /**
   * Compares the Rule fields through super.equals plus the four fields declared here; hashCode
   * combines the same set, which keeps the two consistent.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof CallPipelineRule)) return false;
    if (!super.equals(o)) return false;
    CallPipelineRule that = (CallPipelineRule) o;
    return Objects.equals(customRuleType, that.customRuleType) &&
            Objects.equals(returnParams, that.returnParams) &&
            Objects.equals(displayType, that.displayType) &&
            Objects.equals(pipelineId, that.pipelineId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), customRuleType, pipelineId, returnParams, displayType);
  }
}
