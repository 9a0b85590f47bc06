package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.links.LinkManager;

import java.util.function.Supplier;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Lets the deletion go on only when the resource is within the requested contexts ("context" query
 * parameters); true without contexts.
 */
public class InContextDeleteStrategy implements DeleteFunction.PreDelete {
  private final InContextListStrategy<Entity> inContext;

  public InContextDeleteStrategy(Supplier<MultivaluedMap<String, String>> queryParamSupplier, LinkManager linkManager) {
    this.inContext = new InContextListStrategy<>(queryParamSupplier, linkManager);
  }

  @Override
  public boolean apply(FusionResource resourceToDelete, int version) {
    return inContext.test(resourceToDelete);
  }
}
