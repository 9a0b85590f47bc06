/*
 * Restores or clears secret values in pipeline definitions whose secrets were replaced by the
 * "xXx-Redacted-xXx" marker. copyPipelineSecretsFromOldSelf pairs each new stage with the old
 * stage of the same id and turns both into Jackson trees. It then walks them with
 * copyStageSecretsFromOldSelf to put old values back where the new tree holds the marker, and
 * converts the result back into a stage. copySecretsFromOther and clearRedactionFromPipeline work
 * on stage objects through a SchemaProcessor visitor and touch only encrypted string properties,
 * filling them from a named source stage or nulling out marker values. All conversions share one
 * static ObjectMapper.
 */
package com.ixsadex.apollo.pipeline;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.pipeline.schema.AccessibleProperty;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ReflectionUtils;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessor;
import com.ixsadex.apollo.pipeline.schema.StringType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineDefinitionMergeUtil {
  private static final ObjectMapper mapper = ObjectMapperFactory.create();

  private static final Logger log = LoggerFactory.getLogger(PipelineDefinitionMergeUtil.class);


  /**
   * If two stages share an id, the later one in the list overwrites the earlier in the map.
   */
  public static <T extends PipelineDefinition<T>> Map<String, StageConfig> stagesAsMap(T pipeline) {
    Map<String, StageConfig> stageMap = new HashMap<>();
    for (StageConfig stageConfig : pipeline.getStageConfigurations()) {
      stageMap.put(stageConfig.getId(), stageConfig);
    }
    return stageMap;
  }

  /**
   * Value fields with these names are never overwritten from the old node, even if they hold the
   * marker.
   */
  private static final Set<String> UpdateFieldBlacklist = Sets.newHashSet("id", "type");

  /**
   * Mutates newNode in place and walks only its fields, so a field present only in oldNode is
   * ignored. Example: new {"pw":"xXx-Redacted-xXx","pw2":"b"} with old {"pw":"a"} becomes
   * {"pw":"a","pw2":"b"}.
   */
  public static void copyStageSecretsFromOldSelf(ObjectNode oldNode, ObjectNode newNode) {
    Iterator<String> fields = newNode.fieldNames();

    while (fields.hasNext()) {
      String field = fields.next();
      JsonNode newChild = newNode.get(field);
      JsonNode oldChild = oldNode.get(field);
      if (oldChild != null) {
        // Only merge nodes of the same concrete node type
        if (!oldChild.getClass().equals(newChild.getClass())) {
          log.warn("Old node does not match new node type, skipping");
          continue;
        }
        if (newChild.isObject()) {
          copyStageSecretsFromOldSelf((ObjectNode) oldChild, (ObjectNode) newChild);
        } else if (newChild.isValueNode() && !UpdateFieldBlacklist.contains(field)) {
          if (newChild.isTextual() && newChild.asText().equals("xXx-Redacted-xXx")) {
            newNode.put(field, oldChild);
          }
        }
      }
    }

  }


  public static <T extends PipelineDefinition<T>> T copyPipelineSecretsFromOldSelf(T oldPipeline, T newPipeline) {
    // Throws IllegalStateException when the ids differ.
    Preconditions.checkState(oldPipeline.getId().equals(newPipeline.getId()), "Pipelines must have the same ID in order merge them");

    Map<String, StageConfig> existingStages = stagesAsMap(oldPipeline);

    List<StageConfig> mergedStages = new ArrayList<>();
    for (StageConfig newStage : newPipeline.getStageConfigurations()) {

      StageConfig existingStage = existingStages.get(newStage.getId());

      StageConfig stageToAdd;
      // A stage with no old counterpart is kept as it is, and old stages missing from the new
      // pipeline are dropped.
      if (existingStage == null) {
        stageToAdd = newStage;
      } else {
        ObjectNode newStageNode = mapper.convertValue(newStage, ObjectNode.class);
        ObjectNode existingStageNode = mapper.convertValue(existingStage, ObjectNode.class);
        copyStageSecretsFromOldSelf(existingStageNode, newStageNode);
        // Converts back to the new stage's runtime class, so subclass-specific fields survive the
        // round trip.
        stageToAdd = mapper.convertValue(newStageNode, newStage.getClass());
      }
      mergedStages.add(stageToAdd);
    }

    // On a shared key the new pipeline's value wins, and keys found only in the old pipeline are
    // kept.
    Map<String, String> mergedProperties = new HashMap<>(oldPipeline.getProperties());
    mergedProperties.putAll(newPipeline.getProperties());

    Map<String, Object> mergedAdditionalProperties = new HashMap<>(oldPipeline.getAdditionalProperties());
    mergedAdditionalProperties.putAll(newPipeline.getAdditionalProperties());

    return oldPipeline.getFactory().newPipelineDefinition(newPipeline.getId(), mergedStages, mergedProperties, mergedAdditionalProperties);
  }

  public static <T extends PipelineDefinition<T>> void copySecretsFromOther(@Nullable T sourcePipeline, T targetPipeline) {
    // A null source is allowed; then nothing is copied, but each target stage still loses its
    // secretSourceStageId entry.
    Preconditions.checkNotNull(targetPipeline, "Pipeline which we are copying secrets into cannot be null");

    for (StageConfig stageConfig : targetPipeline.getStageConfigurations()) {
      // Removing the entry consumes the hint, so it is not left in the target stage's additional
      // properties.
      String passwordSourceStageId = (String) stageConfig.getAdditionalProperties().remove("secretSourceStageId");

      final Optional<StageConfig> sourceStage;

      if ((sourcePipeline != null) && (passwordSourceStageId != null)) {
        // Uses the first source stage whose id matches; if none matches, the stage is left
        // untouched.
        sourceStage = sourcePipeline.getStageConfigurations().stream()
            .filter(sc -> sc.getId().equals(passwordSourceStageId))
            .findFirst();
      } else {
        sourceStage = Optional.empty();
      }

      if (sourceStage.isPresent()) {
        // Values are looked up by property name, so a source stage without that property supplies
        // null.
        Map<String, Object> sourceStageAsMap = mapper.convertValue(sourceStage.get(), new TypeReference<Map<String, Object>>() {
        });

        // Fill missing or redacted encrypted fields with the values from the source stage
        SchemaProcessor schemaProcessor = new SchemaProcessor(
            new SchemaProcessor.Visitor() {
              @Override
              public void visitProperty(Object object, @Nullable Object value, AccessibleProperty property, AnyType anyType) {
                if (anyType instanceof StringType && ((StringType) anyType).isEncrypted()) {
                  // Fills both missing (null) and marker values, unlike
                  // clearRedactionFromPipeline, which acts on marker values only.
                  if (value == null || value.equals("xXx-Redacted-xXx")) {
                    String replacementValue = (String) sourceStageAsMap.get(property.getName());
                    ReflectionUtils.setValueForProperty(object, property, replacementValue);
                  }
                }
              }
            });

        schemaProcessor.process(stageConfig);

      }

    }
  }

  /**
   * Sets every encrypted string property that equals the marker to null, so the marker is never
   * kept as a real secret; other values are left alone.
   */
  public static <T extends PipelineDefinition<T>> void clearRedactionFromPipeline(T targetPipeline) {


    for (StageConfig stageConfig : targetPipeline.getStageConfigurations()) {

      SchemaProcessor schemaProcessor = new SchemaProcessor(
          new SchemaProcessor.Visitor() {
            @Override
            public void visitProperty(Object object, @Nullable Object value, AccessibleProperty property, AnyType anyType) {
              if (anyType instanceof StringType && ((StringType) anyType).isEncrypted()) {
                if (value != null && value.equals("xXx-Redacted-xXx")) {
                  ReflectionUtils.setValueForProperty(object, property, null);
                }
              }
            }
          });

      schemaProcessor.process(stageConfig);

    }

  }

}
