/*
 * Holds one autocomplete request as immutable values. A Builder collects the optional settings,
 * turning empty strings into null and accumulating user filters, and build(prefix) copies its
 * state into a new query, so later builder calls do not affect queries already built. Unset
 * options come back from the getters as empty Optionals.
 */
package com.ixsadex.apollo.common.autocomplete;

import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * An autocomplete request: the typed prefix plus optional restrictions (type, app, user field
 * filters), result limits and grouping. Built with newBuilder().
 */
public class AutocompleteQuery {
  private final String prefix;
  private final String typeFilter;
  private final String appId;
  /**
   * Not wrapped in an Optional: this is null when the builder never set it.
   */
  private final AuthorizationContext authContext;
  private final Integer limit;
  private final Integer groupLimit;
  private final String groupBy;
  private final boolean includeContext;
  private final boolean bypassCache;
  private final Map<String, List<String>> userFilters;

  private AutocompleteQuery(Builder b, String prefix) {
    // A null prefix becomes "", so getPrefix never returns null.
    this.prefix = prefix == null ? "" : prefix;
    this.typeFilter = b.typeFilter;
    this.appId = b.appId;
    this.authContext = b.authContext;
    this.limit = b.limit;
    this.groupLimit = b.groupLimit;
    this.groupBy = b.groupBy;
    this.includeContext = b.includeContext;
    this.bypassCache = b.bypassCache;
    Map<String, List<String>> filters = new LinkedHashMap<>();
    // Each value list is copied and made read-only, and so is the map, so values added to the
    // builder after build do not reach this query; the fields keep the order they were first added
    // in.
    b.userFilters.forEach((k, v) -> filters.put(k, Collections.unmodifiableList(new ArrayList<>(v))));
    this.userFilters = Collections.unmodifiableMap(filters);
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public String getPrefix() {
    return prefix;
  }

  public Optional<String> getTypeFilter() {
    return Optional.ofNullable(typeFilter);
  }

  public Optional<String> getAppId() {
    return Optional.ofNullable(appId);
  }

  public AuthorizationContext getAuthContext() {
    return authContext;
  }

  public Optional<Integer> getLimit() {
    return Optional.ofNullable(limit);
  }

  public Optional<Integer> getGroupLimit() {
    return Optional.ofNullable(groupLimit);
  }

  public Optional<String> getGroupBy() {
    return Optional.ofNullable(groupBy);
  }

  public boolean isIncludeContext() {
    return includeContext;
  }

  public boolean isBypassCache() {
    return bypassCache;
  }

  /** User field name to the accepted values (any of them matches). */
  public Map<String, List<String>> getUserFilters() {
    return userFilters;
  }

  @Override
  public String toString() {
    return "AutocompleteQuery{prefix='" + prefix + "', typeFilter=" + typeFilter + ", appId=" + appId + ", limit=" + limit
        + ", groupLimit=" + groupLimit + ", groupBy=" + groupBy + ", userFilters=" + userFilters + "}";
  }

  public static class Builder {
    private String typeFilter;
    private String appId;
    private AuthorizationContext authContext;
    private Integer limit;
    private Integer groupLimit;
    private String groupBy;
    private boolean includeContext;
    private boolean bypassCache;
    private final Map<String, List<String>> userFilters = new LinkedHashMap<>();

    private Builder() {
    }

    public Builder setTypeFilter(String typeFilter) {
      // emptyToNull makes "" and null mean the same thing, so getTypeFilter is empty for either;
      // setAppId and setGroupBy work the same way.
      this.typeFilter = emptyToNull(typeFilter);
      return this;
    }

    public Builder setAppId(String appId) {
      this.appId = emptyToNull(appId);
      return this;
    }

    public Builder setAuthContext(AuthorizationContext authContext) {
      this.authContext = authContext;
      return this;
    }

    /**
     * Any Integer, including null, is stored as given; null means no limit is set.
     */
    public Builder setLimit(Integer limit) {
      this.limit = limit;
      return this;
    }

    public Builder setGroupLimit(Integer groupLimit) {
      this.groupLimit = groupLimit;
      return this;
    }

    public Builder setGroupBy(String groupBy) {
      this.groupBy = emptyToNull(groupBy);
      return this;
    }

    public Builder withIncludeContext(boolean includeContext) {
      this.includeContext = includeContext;
      return this;
    }

    public Builder withBypassCache(Boolean bypassCache) {
      // A null Boolean counts as false, e.g. withBypassCache(null) leaves isBypassCache false.
      this.bypassCache = bypassCache != null && bypassCache;
      return this;
    }

    public Builder addUserFilter(String field, String value) {
      // Repeated calls for one field append instead of replacing: ("region", "eu") and then
      // ("region", "us") give region -> [eu, us]. Duplicate values are kept.
      userFilters.computeIfAbsent(field, k -> new ArrayList<>()).add(value);
      return this;
    }

    public AutocompleteQuery build(String prefix) {
      return new AutocompleteQuery(this, prefix);
    }

    private static String emptyToNull(String s) {
      return s == null || s.isEmpty() ? null : s;
    }
  }
}
