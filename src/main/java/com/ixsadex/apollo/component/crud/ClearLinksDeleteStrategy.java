/*
 * Post-delete step that asks the link manager to remove the links of the deleted resource once the
 * deletion itself has succeeded.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.links.LinkManager;

import java.util.function.Supplier;

import javax.ws.rs.core.UriInfo;

/**
 * Removes every link that involves the deleted resource.
 */
public class ClearLinksDeleteStrategy implements DeleteFunction.PostDelete {
  private final LinkManager linkManager;
  private final Supplier<UriInfo> uriInfoSupplier;

  public ClearLinksDeleteStrategy(LinkManager linkManager, Supplier<UriInfo> uriInfoSupplier) {
    this.linkManager = linkManager;
    this.uriInfoSupplier = uriInfoSupplier;
  }

  @Override
  public boolean apply(FusionResource resourceToDelete, int version) {
    // The version argument plays no part, and the step always reports true, so it never makes the
    // assembled delete report false.
    linkManager.unlink(resourceToDelete);
    return true;
  }
}
