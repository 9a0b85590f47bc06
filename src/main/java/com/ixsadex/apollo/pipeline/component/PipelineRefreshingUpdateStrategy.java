/*
 * Post-update step that asks a pipeline client resource to refresh the just-stored pipeline, named
 * by its id. It then hands the pipeline on unchanged, so it can follow any other post-update step.
 */
package com.ixsadex.apollo.pipeline.component;

import com.ixsadex.apollo.client.resources.AbstractPipelineClientResource;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.crud.UpdateFunction;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.function.Supplier;

public class PipelineRefreshingUpdateStrategy<T extends PipelineDefinition<T>> implements UpdateFunction.PostUpdate<T> {
  private final Supplier<? extends AbstractPipelineClientResource> resourceClientSupplier;

  /**
   * Only the supplier is kept, not a resource, so each refresh uses whatever resource instance the
   * supplier gives at that moment.
   */
  public PipelineRefreshingUpdateStrategy(Supplier<? extends AbstractPipelineClientResource> resourceClientSupplier) {
    this.resourceClientSupplier = resourceClientSupplier;
  }

  @Override
  public ItemReadStore.ItemAndVersion<T> apply(ItemReadStore.ItemAndVersion<T> entityAndVersion) throws ComponentError {
    return entityAndVersion.map((pipeline, version) -> {
      // Ask the pipeline resource to refresh the updated pipeline
      resourceClientSupplier.get().refreshPipeline(entityAndVersion.get().getId());

      return pipeline;
    });
  }
}
