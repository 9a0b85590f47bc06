package com.ixsadex.apollo.pipeline.component;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.component.crud.UpdateFunction;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.PipelineDefinitionMergeUtil;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pre-update step. A request may name a source pipeline under the "secretSourcePipelineId"
 * property, and secrets are then copied from that pipeline into the incoming one.
 */
public class CopySecretsUpdateStrategy<T extends PipelineDefinition<T>> implements UpdateFunction.PreUpdate<T> {
  private static final Logger LOG = LoggerFactory.getLogger(CopySecretsUpdateStrategy.class);
  private final ItemReadWriteStore<T> pipelineDefinitionRegistry;

  public CopySecretsUpdateStrategy(ItemReadWriteStore<T> pipelineDefinitionRegistry) {
    this.pipelineDefinitionRegistry = pipelineDefinitionRegistry;
  }

  @Override
  public ItemReadStore.ItemAndVersion<T> apply(ItemReadStore.ItemAndVersion<T> entityAndVersion) throws ComponentError {
    return entityAndVersion.map((pipeline, version) -> {
      // Must remove the secretSourcePipelineId property first
      Object passwordSourcePipelineId = pipeline.getProperties().remove("secretSourcePipelineId");

      // See if the request named a different pipeline to bring secrets from
      if (passwordSourcePipelineId != null) {
        // Grab the pipeline that was named, apply secrets from that
        ItemReadStore.ItemAndVersion<T> sourcePipeline = pipelineDefinitionRegistry.getItem(passwordSourcePipelineId.toString());

        // The named pipeline does not exist, so no secrets are imported
        if (!sourcePipeline.isPresent()) {
          LOG.warn("Specified Pipeline for sourcing secrets '" + passwordSourcePipelineId + "' does not exist, will not import any secrets");

          // Just wipe it clean or add no passwords
          PipelineDefinitionMergeUtil.copySecretsFromOther(null, pipeline);
        }
        // They wanted another pipeline
        else {
          PipelineDefinitionMergeUtil.copySecretsFromOther(sourcePipeline.get(), pipeline);
        }
      } else {
        // No source pipeline was named
        PipelineDefinitionMergeUtil.copySecretsFromOther(null, pipeline);
      }

      // The same instance is returned. Any return value of copySecretsFromOther is not used.
      return pipeline;
    });
  }
}
