package com.ixsadex.apollo.pipeline.component;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.component.crud.UpdateFunction;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.PipelineDefinitionMergeUtil;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import javax.ws.rs.core.Response;

/**
 * Pre-update step that checks the If-Match version against the stored pipeline and carries stored
 * secrets into the update.
 */
public class MergePipelineUpdateStrategy<T extends PipelineDefinition<T>> implements UpdateFunction.PreUpdate<T> {
  private final ItemReadWriteStore<T> pipelineDefinitionRegistry;

  public MergePipelineUpdateStrategy(ItemReadWriteStore<T> pipelineDefinitionRegistry) {
    this.pipelineDefinitionRegistry = pipelineDefinitionRegistry;
  }

  @Override
  public ItemReadStore.ItemAndVersion<T> apply(ItemReadStore.ItemAndVersion<T> entityAndVersion) throws ComponentError {
    if (entityAndVersion.isPresent()) {
      T pipeline = entityAndVersion.get();
      int version = entityAndVersion.version();

      // Is there an existing object at this identifier?
      ItemReadStore.ItemAndVersion<T> existingPipelineAndVersion = pipelineDefinitionRegistry.getItem(pipeline.getId());
      // If so keep the requested version (update)
      // If not assume an unseen version (so even a "*" test will test for an "absent" version (create)
      int versionToUpdate = existingPipelineAndVersion.isPresent() ? version : IfMatchHeader.DEFAULT.toInt();

      // A specific version passes only when the pipeline already exists. For example, If-Match 3
      // on an ID that is not stored turns into the default version, fails here, and gives HTTP
      // 409, while the default If-Match goes through as a create.
      if (version != IfMatchHeader.DEFAULT.toInt() && version != versionToUpdate) {
        throw new ComponentError(Errors.General,
            "Failed to satisfy If-Match condition for Pipeline " + entityAndVersion.get().getId()).applyRecommendedHttpStatus(Response.Status.CONFLICT);
      }

      if (existingPipelineAndVersion.isPresent()) {
        // Clean the new pipeline of any redacted secrets injected
        pipeline = PipelineDefinitionMergeUtil.copyPipelineSecretsFromOldSelf(
            existingPipelineAndVersion.get(),
            pipeline);
      }

      return ItemReadStore.ItemAndVersion.of(pipeline, versionToUpdate);
    }

    // Absent input stays absent, with no lookup and no version check.
    return ItemReadStore.ItemAndVersion.absent();
  }
}
