package com.ixsadex.fusion.connector.plugin.api.security;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Base class that can be used by connectors to enforce security. Each data source filter is expressed as a
 * {!query} clause referencing a nested parameter, and these clauses are ORed together with the public data source
 * and external docs clauses.
 */
public class BaseSecurityEnforcer {

  /**
   * Build {@link SecurityFilter} using the supplied data source security trimming maps and public datasources ids.
   *
   * @param connectorSourcedSecurityFilters map containing data source id as key, and the data source user filter as the value
   * @param publicDataSourceIds public data source ids, nullable
   * @param isV4 when false, the inner data source filter is wrapped in a clause restricting it to its data source
   *
   * @return security filter that can be consumed by a security trimming component
   */
  public SecurityFilter buildSecurityFilter(Map<String, SecurityFilter> connectorSourcedSecurityFilters,
                                            List<String> publicDataSourceIds,
                                            boolean isV4) {
    final List<String> querizedClauses = Lists.newArrayList();
    final Map<String, String> nestedQueries = Maps.newHashMap();
    for(Map.Entry<String, SecurityFilter> trimmingData : connectorSourcedSecurityFilters.entrySet()) {
      final String dsid = SecurityFilterUtil.escapeQueryChars(trimmingData.getKey());
      // The parameter name uses the raw id, while the escaped id is only used inside query text.
      final String paramName = SecurityFilterConstants.DS_PREFIX + trimmingData.getKey();
      String dsFilter;
      if (!isV4) {
        // Both clauses are required, so a user filter only grants access to documents of its own
        // data source.
        dsFilter = String.format("+(+{!field f=%s}%s) +(%s)",
            "_lw_data_source_s",
            dsid,
            trimmingData.getValue().getFilter());
      } else {
        dsFilter = trimmingData.getValue().getFilter();
      }
      nestedQueries.put(paramName, dsFilter);
      // each data source trimming clause is referenced through a {!query} parameter
      querizedClauses.add(String.format("{!query v=$%s}", paramName));
    }

    if (publicDataSourceIds != null && !publicDataSourceIds.isEmpty()) {
      // deterministic parameter name derived from the sorted public data source ids
      String publicDocsParam = generatePublicDocsParamName(publicDataSourceIds);
      querizedClauses.add(String.format("{!terms f=%s v=$%s}",
          "_lw_data_source_s",
          publicDocsParam));
      nestedQueries.put(publicDocsParam, String.join(",", publicDataSourceIds));

    }
    // append external docs query
    querizedClauses.add(SecurityFilterConstants.EXT_DOCS_QUERY);
    // The external docs clause is always added, so the filter never has zero clauses.
    nestedQueries.put(SecurityFilterConstants.EXT_DOCS_PARAM, SecurityFilterConstants.EXT_DOCS_PARAM_VALUE);

    final String securityFilter = SecurityFilterConstants.LUCENE_OR_OP + " " + String.join(" ", querizedClauses);
    return new SecurityFilter(securityFilter, nestedQueries);
  }


  /**
   * Merges list of {@link SecurityFilter} and returns merged output
   *
   * @param securityFilters filters to merge, null entries are ignored
   * @return merged filter, a deny-all filter when no non-null filter was supplied
   */
  public static SecurityFilter mergeSecurityFilters(final List<SecurityFilter> securityFilters) {
    // make sure we won't crash if null filter was supplied
    final List<SecurityFilter> notNullFilters = securityFilters.stream()
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    if (notNullFilters.isEmpty()) {
      // No filters means nothing is visible, not everything.
      return new SecurityFilter(SecurityFilterConstants.DENY_ALL);
    }

    // The single filter is returned as the same instance, not a copy.
    if (notNullFilters.size() == 1) {
      // a single filter is returned as is
      return notNullFilters.get(0);
    }

    final Map<String, String> nestedClauses = new HashMap<>();
    final List<String> queries = Lists.newArrayList();
    notNullFilters.forEach(securityFilter -> {
      // Parentheses keep each filter's own operator prefix from applying to the other merged
      // filters.
      queries.add("(" + securityFilter.getFilter() + ")");
      // On a key collision the later filter's value wins; shared keys such as the external docs
      // parameter carry the same value.
      nestedClauses.putAll(securityFilter.getNestedClauses());
    });
    final String query = String.format("%s %s",
        SecurityFilterConstants.LUCENE_OR_OP,
        String.join(" ", queries));
    return new SecurityFilter(query, nestedClauses);
  }

  /**
   * Merges list of one or more {@link SecurityFilter} and returns merged output
   *
   * @param securityFilters filters to merge, null entries are ignored
   * @return merged filter, a deny-all filter when no non-null filter was supplied
   */
  public static SecurityFilter mergeSecurityFilters(final SecurityFilter... securityFilters) {
    // Only null entries are skipped; a null array itself throws.
    return mergeSecurityFilters(Arrays.asList(securityFilters));
  }

  /**
   * generate stable param name given a list of arbitrary long public docs
   *
   * @param dataSourceIds public docs ids
   *
   * @return stable name derived from the hash of the sorted ids
   */
  protected String generatePublicDocsParamName(List<String> dataSourceIds) {
    // Sorting makes the name independent of list order, so [b, a] and [a, b] produce the same
    // parameter.
    Object[] ids = dataSourceIds.stream().sorted().toArray();
    int id = Objects.hash(ids);
    // A negative hash gives eight hex digits with no minus sign, so the name never contains '-'.
    String hex = Integer.toHexString(id);
    return String.format(SecurityFilterConstants.PUBLIC_DOCS_PARAM, hex);
  }
}
