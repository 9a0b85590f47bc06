/*
 * Pre-update check that rejects a pipeline whose stages name an unknown reference or type.
 * Redaction markers are cleared first, and then each stage in turn goes through the schema
 * validator. A StageRef is then resolved through the stage config registry to its stored
 * definition, and that definition's type must be in the allowed set. Unknown references and
 * unknown types throw a ComponentError marked BAD_REQUEST; a pipeline that passes is returned as
 * is.
 */
package com.ixsadex.apollo.pipeline.component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.component.crud.UpdateFunction;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.PipelineDefinitionMergeUtil;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.impl.StageRef;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.util.Set;

import javax.ws.rs.core.Response;

public class StageSchemaValidatingUpdateStrategy<T extends PipelineDefinition<T>> implements UpdateFunction.PreUpdate<T> {

  private final SchemaValidator validator;
  /**
   * Allowed stage type names. Any stage whose resolved type is missing from this set stops the
   * update.
   */
  private final Set<String> stageTypes;
  private final ItemReadWriteStore<StageConfig> stageConfigRegistry;

  public StageSchemaValidatingUpdateStrategy(ObjectMapper objectMapper,
                                             Set<String> stageTypes,
                                             ItemReadWriteStore<StageConfig> stageConfigRegistry) {
    // One validator is built from the given ObjectMapper and reused for every stage of every
    // update.
    this.validator = new SchemaValidator(objectMapper);
    this.stageTypes = stageTypes;
    this.stageConfigRegistry = stageConfigRegistry;
  }

  @Override
  public ItemReadStore.ItemAndVersion<T> apply(ItemReadStore.ItemAndVersion<T> entityAndVersion) throws ComponentError {
    return entityAndVersion.map((pipeline, version) -> {
      // Clear redaction markers from the pipeline before validating it
      PipelineDefinitionMergeUtil.clearRedactionFromPipeline(pipeline);

      // Stages are checked in order, and the first failing one ends the update with an exception.
      for (StageConfig initialStageConfig : pipeline.getStageConfigurations()) {
        // Validate the stage definition with the validator.
        validator.validateStageConfig(initialStageConfig);

        // If this was a REF to an external stage, we need to pull the
        // actual definition out so we can validate the type
        StageConfig stageConfig;
        // A StageRef passes the schema check only in its reference form. Its type is read from the
        // registry copy, which must exist, or the update fails with "Unknown stage reference".
        if (initialStageConfig instanceof StageRef) {
          stageConfig = stageConfigRegistry.getItem(initialStageConfig.getId()).orThrow(
              new ComponentError(Errors.General,
                  "Unknown stage reference '" + initialStageConfig.getId() + "'")
                  .applyRecommendedHttpStatus(Response.Status.BAD_REQUEST));
        } else {
          stageConfig = initialStageConfig;
        }

        String type = stageConfig.getType();

        // A null type skips the set check. For example, with stageTypes {"a"}, a stage of type "b"
        // is rejected, while a stage with no type passes.
        if (type != null) {
          if (!stageTypes.contains(type)) {
            throw new ComponentError(Errors.General,
                "Unknown stage type '" + type + "'. Valid stage types: " + stageTypes)
                .applyRecommendedHttpStatus(Response.Status.BAD_REQUEST);
          }
        }
      }

      return pipeline;
    });
  }
}
