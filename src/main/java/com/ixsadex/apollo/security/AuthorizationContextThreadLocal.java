/*
 * Keeps one optional AuthorizationContext per thread, starting empty. getOrDefault falls back to
 * the allow-all DEFAULT, and set(null) empties the slot. A value stays with its thread until set
 * again.
 */
package com.ixsadex.apollo.security;

import java.util.Optional;

public class AuthorizationContextThreadLocal {
  private static final ThreadLocal<Optional<AuthorizationContext>> AUTHORIZATION_CONTEXT_THREAD_LOCAL = ThreadLocal.withInitial(Optional::empty);

  public static Optional<AuthorizationContext> get() {
    return AUTHORIZATION_CONTEXT_THREAD_LOCAL.get();
  }

  public static AuthorizationContext getOrDefault() {
    return AUTHORIZATION_CONTEXT_THREAD_LOCAL.get().orElse(AuthorizationContext.DEFAULT);
  }

  public static void set(AuthorizationContext authorizationContext) {
    AUTHORIZATION_CONTEXT_THREAD_LOCAL.set(Optional.ofNullable(authorizationContext));
  }

}
