/*
 * Pre-update step that keeps a pipeline's existing id and otherwise assigns one drawn from
 * UUIDSupplier.DEFAULT, so later steps and the store always have an id to key on.
 */
package com.ixsadex.apollo.pipeline.component;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.component.crud.UpdateFunction;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.schema.UUIDSupplier;
import com.ixsadex.apollo.store.ItemReadStore;

public class IdGeneratingUpdateStrategy<T extends PipelineDefinition<T>> implements UpdateFunction.PreUpdate<T> {
  @Override
  public ItemReadStore.ItemAndVersion<T> apply(ItemReadStore.ItemAndVersion<T> entityAndVersion) throws ComponentError {
    return entityAndVersion.map((pipeline, version) -> {
      // Generate a random ID if the client did not set one
      if (!pipeline.hasId()) {
        // The pipeline that newId returns replaces the original as the mapped result.
        return pipeline.newId(UUIDSupplier.DEFAULT.get());
      }

      return pipeline;
    });
  }
}
