package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.names.FusionResource;

/**
 * Deletes one resource at the given version (-1 for any); true when it was deleted.
 */
@FunctionalInterface
public interface DeleteFunction {

  boolean apply(FusionResource resourceToDelete, int version) throws ComponentError;

  /**
   * A step before the deletion: false stops it, and the delete reports false.
   */
  @FunctionalInterface
  interface PreDelete {
    boolean apply(FusionResource resourceToDelete, int version) throws ComponentError;
  }

  /**
   * A step after the deletion (events, link clean-up).
   */
  @FunctionalInterface
  interface PostDelete {
    boolean apply(FusionResource resourceToDelete, int version) throws ComponentError;
  }
}
