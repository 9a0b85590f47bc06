package com.ixsadex.apollo.pipeline.component;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.crud.UpdateFunction;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.store.ItemReadStore;

import javax.ws.rs.core.Response;

/**
 * Pre-update step that ties the payload ID to the ID taken from the request path.
 */
public class IdPathCheckUpdateStrategy<T extends PipelineDefinition<T>> implements UpdateFunction.PreUpdate<T> {
  private final String idFromPath;

  public IdPathCheckUpdateStrategy(final String idFromPath) {
    this.idFromPath = idFromPath;
  }

  @Override
  public ItemReadStore.ItemAndVersion<T> apply(ItemReadStore.ItemAndVersion<T> entityAndVersion) throws ComponentError {
    return entityAndVersion.map((pipeline, version) -> {
      // If the payload does not include an ID, take the one from the path
      if (!pipeline.hasId()) {
        // A payload without an ID is filled from the path, so the two never disagree after this
        // step.
        return pipeline.newId(idFromPath);
      } else {
        // Check to see if they're changing the ID of an object
        if (!pipeline.getId().equals(idFromPath)) {
          throw new ComponentError(new RESTError(Response.Status.BAD_REQUEST, Errors.WebApplication, "Cannot change the ID of an entity"));
        }
      }

      return pipeline;
    });
  }
}
