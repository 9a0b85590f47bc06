/*
 * Builds a Solr local-params security filter whose clauses are parameter references, so the actual
 * filter text travels in a separate parameter map. buildSecurityFilter turns per-data-source
 * connector filters, an optional public data source list and an external docs clause into one
 * query prefixed by LUCENE_OR_OP. mergeSecurityFilters flattens several such filters into one
 * query with a single external docs clause and the union of their parameters. The public docs
 * parameter name is derived from the sorted ids, so the same set of ids always gives the same
 * name.
 */
package com.ixsadex.connectors.security;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterConstants;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class BaseSecurityEnforcer {

  /**
   * Group 1 captures the fromIndex collection name of a join query; because callers use find(),
   * the join may appear anywhere in the filter.
   */
  public static final Pattern JOIN_QUERY_MATCHER = Pattern.compile("\\{!join .*fromIndex=([\\._A-Za-z0-9\\-]+).*");

  /**
   * Each map key is a data source id. Join filters sharing a fromIndex collapse into one clause,
   * while every other filter gets its own clause keyed by DS_PREFIX plus the id. A null or empty
   * publicDataSourceIds adds no public clause.
   */
  public SecurityFilter buildSecurityFilter(Map<String, SecurityFilter> connectorSourcedSecurityFilters, List<String> publicDataSourceIds) {
    List<String> queries = Lists.newArrayList();
    Map<String, String> params = Maps.newHashMap();

    // generate queries and corresponding parameters
    for (Map.Entry<String, SecurityFilter> entry : connectorSourcedSecurityFilters.entrySet()) {
      // The escaped id is used only in the non-join field query; parameter keys and the join
      // branch's terms list use the raw id.
      final String dsid = SecurityFilterUtil.escapeQueryChars(entry.getKey());
      String key = SecurityFilterConstants.DS_PREFIX + entry.getKey();

      String filter = entry.getValue().getFilter();
      Matcher matcher = JOIN_QUERY_MATCHER.matcher(filter);
      if (matcher.find()) {
        // if it's a join query, then the parameter name is based on the fromIndex, so multiple DS that
        // are using the same join query can reuse it without duplicating
        String aclCollection = matcher.group(1);
        String joinGraphQueryName = String.format("joingraph_query_%s", aclCollection);
        String dsIdQueryName = String.format("dsid_query_%s", aclCollection);
        // Example: ds1 and ds2 both join fromIndex=acl. ds1 stores joingraph_query_acl with its
        // filter, sets dsid_query_acl to {!terms f=_lw_data_source_s}ds1 and adds one clause. ds2
        // only extends dsid_query_acl to ...ds1,ds2, adding no clause and not storing its own
        // filter text.
        if (params.containsKey(joinGraphQueryName)) {
          params.put(dsIdQueryName, params.get(dsIdQueryName) + "," + entry.getKey());
        } else {
          final String dsIdQuery = String.format("{!terms f=%s}%s", "_lw_data_source_s", entry.getKey());
          params.put(dsIdQueryName, dsIdQuery);
          params.put(key, String.format("_query_:\"{!lucene q.op=AND} {!query v=$%s} {!query v=$%s}\"", joinGraphQueryName, dsIdQueryName));
          params.put(joinGraphQueryName, filter);
          queries.add(String.format("{!query v=$%s}", key));
        }
      } else {
        // A non-join clause ANDs an exact match on the data source field with the connector's own
        // filter, each stored under a key derived from DS_PREFIX plus the id.
        String fieldFilterKey = key + "_lw_field";
        String dsFilterKey = key + "_lw_dsfilter";
        params.put(key, String.format("_query_:\"{!lucene q.op=AND} {!query v=$%s} {!query v=$%s}\"", fieldFilterKey, dsFilterKey));
        params.put(fieldFilterKey, String.format("{!field f=%s}%s", "_lw_data_source_s", dsid));
        params.put(dsFilterKey, filter);
        queries.add(String.format("{!query v=$%s}", key));
      }
    }

    // Public data sources are matched as a terms list stored comma-joined, under a parameter whose
    // name depends only on the set of ids.
    if (publicDataSourceIds != null && !publicDataSourceIds.isEmpty()) {
      String publicDocsParam = generatePublicDocsParamName(publicDataSourceIds);
      queries.add(String.format("{!terms f=%s v=$%s}", "_lw_data_source_s", publicDocsParam));
      params.put(publicDocsParam, String.join(",", publicDataSourceIds));
    }
    // add query to include "external docs"
    queries.add(SecurityFilterConstants.EXT_DOCS_QUERY);
    params.put(SecurityFilterConstants.EXT_DOCS_PARAM, SecurityFilterConstants.EXT_DOCS_PARAM_VALUE);

    return new SecurityFilter(SecurityFilterConstants.LUCENE_OR_OP + " " + String.join(" ", queries), params);
  }

  /**
   * Null entries are dropped, and if none remain the result denies all. Filters with null or empty
   * text add nothing, so a list made only of such filters still yields the OR prefix plus the
   * external docs clause. Nested clauses are merged in order, so a later filter overwrites an
   * earlier parameter with the same key.
   */
  public static SecurityFilter mergeSecurityFilters(List<SecurityFilter> securityFilters) {
    // ignore null security filters
    securityFilters = securityFilters.stream().filter(Objects::nonNull).collect(Collectors.toList());

    if (securityFilters.isEmpty()) {
      return new SecurityFilter(SecurityFilterConstants.DENY_ALL);
    }

    Map<String, String> params = new HashMap<>();
    List<String> queries = Lists.newArrayList();

    securityFilters
      .stream()
      .filter((securityFilter) -> !Strings.isNullOrEmpty(securityFilter.getFilter()))
      .forEach((securityFilter) -> {
        // Removing the first q.op=OR local params leaves the single outer operator added below;
        // the leftover whitespace is collapsed by the final replaceAll.
        String filter = securityFilter
          .getFilter()
          .replaceFirst("\\{\\!lucene q.op=OR\\}", "")
          // remove external docs query from each match wrapper - we'll add in one place
          .replaceAll("\\{\\!query v=\\$external_docs\\}", "");
        queries.add(filter);
        params.putAll(securityFilter.getNestedClauses());
      });

    // add query to include "external docs"
    queries.add(SecurityFilterConstants.EXT_DOCS_QUERY);
    params.put(SecurityFilterConstants.EXT_DOCS_PARAM, SecurityFilterConstants.EXT_DOCS_PARAM_VALUE);

    String query = String.format("%s %s", SecurityFilterConstants.LUCENE_OR_OP, String.join(" ", queries)).replaceAll("\\s+", " ");

    return new SecurityFilter(query, params);
  }

  /**
   * Varargs form of the list merge; null elements are dropped the same way.
   */
  public static SecurityFilter mergeSecurityFilters(SecurityFilter... securityFilters) {
    return mergeSecurityFilters(Arrays.asList(securityFilters));
  }

  protected String generatePublicDocsParamName(List<String> ids) {
    // sort the IDs to get the same parameter name no matter which order they appear in the list
    Object[] sortedIds = ids.stream().sorted().toArray();
    // Objects.hash receives the sorted array as its varargs, so it hashes the element sequence;
    // [b, a] and [a, b] both sort to [a, b] and give the same hex suffix.
    return String.format(SecurityFilterConstants.PUBLIC_DOCS_PARAM, Integer.toHexString(Objects.hash(sortedIds)));
  }
}
