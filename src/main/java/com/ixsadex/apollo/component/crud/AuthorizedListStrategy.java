/*
 * Per-entity list test that keeps an entity only when the current authorization context authorizes
 * its resource; the context is fetched from the supplier on every call, so each test sees the
 * context in effect at that moment.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.function.Supplier;

/**
 * Keeps only the entities the caller may access.
 */
public class AuthorizedListStrategy<E extends Entity> implements ListFunction.PostList<E> {
  private final Supplier<AuthorizationContext> authorizationContextSupplier;

  public AuthorizedListStrategy(Supplier<AuthorizationContext> authorizationContextSupplier) {
    this.authorizationContextSupplier = authorizationContextSupplier;
  }

  @Override
  public boolean test(E entity) {
    AuthorizationContext context = authorizationContextSupplier.get();
    // With no context, every entity passes; otherwise the decision is made on the entity's
    // FusionResource.
    return context == null || context.isAuthorized(FusionResource.of(entity));
  }
}
