package com.ixsadex.fusion.connector.plugin.api.security;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

/**
 * Builds a security filter for one or more access levels.
 */
public class DefaultSecurityFilterBuilder implements SecurityFilterBuilder {

  private final AccessControlInfo accessControlInfo;
  private final List<String> accesses;

  @Inject
  public DefaultSecurityFilterBuilder(
    AccessControlInfo accessControlInfo
  ) {
    this.accessControlInfo = accessControlInfo;
    // Accesses build up across calls and build() never clears them, so reusing a builder keeps the
    // earlier accesses.
    this.accesses = new ArrayList<>();
  }

  @Override
  public DefaultSecurityFilterBuilder withAccessControl(String access) {
    accesses.add(access);
    return this;
  }

  @Override
  public SecurityFilter build() {
    // Calling build() before adding any access throws.
    if (accesses.size() == 0) {
      throw new RuntimeException("Must provide at least one access");
    }

    final StringBuilder builder = new StringBuilder();

    // Limit to access collection
    builder.append(
      String.format(
        "{!join from=id to=%s fromIndex=%s}",
        "_lw_source_id_s",
        accessControlInfo.getAccessCollectionName()
      )
    );

    // Follow edges leaf to root
    builder.append(
      String.format(
        "{!graph from=%s to=%s returnOnlyLeaf=%b}",
        "owned_by_ss",
        "parents_ss",
        true
      )
    );

    // Every access is quoted separately inside the id term, joined by OR. For accesses a and b,
    // the tail is id:("a" OR "b").
    builder.append("id:(\"");
    // The counter is an AtomicInteger because a lambda can only capture effectively final locals.
    // It counts separators, so no " OR " follows the last access.
    AtomicInteger i = new AtomicInteger(0);
    int top = accesses.size()-1;
    accesses.stream().forEach(
      access -> {
        builder.append(access);
        if (i.get() < top) {
          builder.append("\" OR \"");
          i.incrementAndGet();
        }
      }
    );
    builder.append("\")");

    return new SecurityFilter(builder.toString());
  }

  @Override
  public SecurityFilter denyAll() {
    return new SecurityFilter(SecurityFilterConstants.DENY_ALL);
  }
}
