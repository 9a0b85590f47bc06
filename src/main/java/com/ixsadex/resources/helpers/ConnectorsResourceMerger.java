package com.ixsadex.resources.helpers;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.responses.ConnectorInfoResponse;
import com.ixsadex.connectors.suggester.Suggester;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterConstants;
import com.ixsadex.fusion.connector.plugin.api.suggester.ConnectorConfigSuggestionChecker;
import com.ixsadex.fusion.connector.plugin.api.suggester.SuggestionChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

@SuppressWarnings("unchecked")
public class ConnectorsResourceMerger {

  /**
   * Merge list of string types from V3 and V4 into one.
   *
   * @param v3Response      Types from V3.
   * @param v4Response v4 types.
   * @return Set of types.
   */
  public static Set<String> mergeConnectorTypes(Set<String> v3Response, List<ConnectorInfoResponse> v4Response) {
    // The v3 set is mutated and returned. Names already present are not duplicated.
    v3Response.addAll(
        v4Response.stream()
            .map(ConnectorInfoResponse::getName)
            .collect(Collectors.toList())
    );
    return v3Response;
  }

  /**
   * Merges v3 connectors all types and category to v4 connectors types.
   *
   * @param v3Response   Map response to do the merge.
   * @param v4Connectors Connectors to be added to type/category.
   * @return Map with v3 and v4 merged.
   */
  public static Map<String, Map<String, Collection<Map<String, String>>>> mergeConnectorTypesByCategory(
      Map<String, Map<String, Collection<Map<String, String>>>> v3Response,
      List<ConnectorInfoResponse> v4Connectors) {
    Map<String, Map<String, Collection<Map<String, String>>>> response = new HashMap<>();

    // add v4 category and types
    v4Connectors.forEach(connector -> {
      if (response.containsKey(connector.getSchema().getCategory())) {
        Map<String, Collection<Map<String, String>>> byCategory = response.get(connector.getSchema().getCategory());
        byCategory.put(connector.getName(), buildConnectorByCategory(connector));
      } else {
        Map<String, Collection<Map<String, String>>> byCategory = new HashMap<>();
        byCategory.put(connector.getName(), buildConnectorByCategory(connector));
        response.put(connector.getSchema().getCategory(), byCategory);
      }
    });

    // add v3 category and types
    v3Response.forEach((category, connector) -> {
      if (response.containsKey(category)) {
        Map<String, Collection<Map<String, String>>> byCategory = response.get(category);
        connector.forEach(byCategory::put);
      } else {
        // The v3 inner map itself is placed in the result, so the returned map shares it with the
        // input.
        response.put(category, connector);
      }
    });
    return response;
  }

  /**
   * Each v4 connector becomes a one-element immutable list holding its name and title.
   */
  private static List<Map<String, String>> buildConnectorByCategory(ConnectorInfoResponse connector) {
    return ImmutableList.<Map<String, String>>builder()
        .add(ImmutableMap.<String, String>builder()
                 .put("name", connector.getName())
                 .put("title", connector.getSchema().getTitle())
                 .build())
        .build();
  }

  /**
   * The security filter for V3 and V4 has the following format:
   *
   * Clause 1
   * -----------------------------------------------------------------------------------------------
   * |   V3Clause 1                                           AND        V4Clause 1
   * |   denied_by_docs:(alice OR group1) AND "x,y,z"   or     denied_by:(alice OR group1) AND "x,y,z"
   * -----------------------------------------------------------------------------------------------
   *
   *          AND
   *
   * Clause 2
   * ------------------------------------------------------------------------------------------------
   * |   V3Clause 2                                            AND          V4Clause 2
   * |   allowed_by:(alice OR group1) or allowed_by:*       or allowed_by:(alice OR group1)
   * ------------------------------------------------------------------------------------------------
   *
   *           AND
   *
   * Clause 3
   * ------------------------------------------------------------------------------------------------
   * |  V3Clause 3                                                                  AND       V4Clause N
   * |  securityId:("a" OR "b" OR "c") and (-_lw_ctx_t:* or docType:sort_<datasource_id>)
   * ------------------------------------------------------------------------------------------------
   *
   * Since several data sources may exist on V3 and V4, each of those will have a combination of
   * clauses 1, 2 and 3, as above (V3 and V4 clauses). Multiple clauses within the same version
   * will be OR'ed. The filter will look like this:
   *
   * (V3Clause 1 AND (V3Clause 2) AND V3Clause3) AND (V4Clause 1 AND (V4Clause 2) AND V4Clause 3)
   *
   * Rules (code below):
   *  - The filter_query is combined with an AND
   *
   * @param v3Filter security filter from v3
   * @param v4Filter security filter from v4
   * @return security filter with v3 and v4
   */
  public static SecurityFilter mergeSecurityFilters(SecurityFilter v3Filter, SecurityFilter v4Filter) {
    boolean v3isNull = v3Filter == null;
    boolean v4isNull = v4Filter == null;

    // With no filter from either side, everything is denied rather than left unfiltered. With one
    // side missing, the other is returned as is.
    if (v3isNull && v4isNull) {
      return new SecurityFilter(SecurityFilterConstants.DENY_ALL);
    } else if (!v3isNull && v4isNull) {
      return v3Filter;
    } else if (v3isNull && !v4isNull) {
      return v4Filter;
    }

    // actual v3 and v4 the merge logic

    // combine filter query
    String v3FilterQuery = v3Filter.getFilter();
    String v4FilterQuery = v4Filter.getFilter();

    // drop the wrapped valid data sources clause from the v4 filter query
    String filterToBeReplaced = SecurityFilterConstants.LUCENE_AND_OP + " " +
            String.format(SecurityFilterConstants.QUERY_FORMAT, SecurityFilterConstants.WRAPPED_VALID_DATA_SOURCES);
    // Only the v4 reference to the wrapped clause is dropped, so the merged query refers to the
    // combined clause once, through the v3 part.
    String v4FixedFilterQuery = v4FilterQuery.replace(filterToBeReplaced, "");

    Map<String, String> nestedClauses = new HashMap<>();

    // extract wrapped valid data sources and combine them
    String v3NestedClause = v3Filter.getNestedClauses().remove(SecurityFilterConstants.WRAPPED_VALID_DATA_SOURCES);
    // Removing the wrapped clause mutates both input filters' nested-clause maps, so the putAll
    // calls below never copy it. Keep this step before them.
    String v4NestedClause = v4Filter.getNestedClauses().remove(SecurityFilterConstants.WRAPPED_VALID_DATA_SOURCES);

    // drop the orphan documents clause from the v4 wrapped valid data sources
    String clauseToBeReplaced = SecurityFilterConstants.LUCENE_OR_OP + " "  + SecurityFilterConstants.ORPHAN_DOCUMENTS_QUERY;
    // The orphan-documents alternative is kept only from the v3 side, so it appears once in the
    // combined clause.
    String v4FixedNestedClause = v4NestedClause.replace(clauseToBeReplaced, "");


    // add all nested clauses here except the wrapped clause
    nestedClauses.putAll(v3Filter.getNestedClauses());
    // When both filters carry the same nested-clause key, the v4 value wins.
    nestedClauses.putAll(v4Filter.getNestedClauses());

    // add the combined nested clause
    nestedClauses.put(SecurityFilterConstants.WRAPPED_VALID_DATA_SOURCES, v3NestedClause + v4FixedNestedClause);

    return new SecurityFilter(v3FilterQuery + v4FixedFilterQuery, nestedClauses);
  }

  /**
   * Merge suggestions from v3 and v4 connectors endpoints.
   *
   * @param v3Response suggestions from v3.
   * @param v4Response suggestions from v4.
   * @return response with merged v3 and v4 suggestions.
   */
  public static List<Map<String, Object>> mergeSuggestions(Response v3Response, Response v4Response) {
    // A response that is null or has no entity counts as absent and adds nothing.
    boolean v3Status = v3Response != null && v3Response.hasEntity();
    boolean v4Status = v4Response != null && v4Response.hasEntity();

    if (!v3Status && !v4Status) {
      return Collections.emptyList();
    } else {
      List<Map<String, Object>> response = new ArrayList<>();

      if (v3Status) {
        response.addAll(v3Response.readEntity(ConnectorsConstants.LIST_MAP_TYPE));
      }

      if (v4Status) {
        response.addAll(v4Response.readEntity(ConnectorsConstants.LIST_MAP_TYPE));
      }

      response = response.stream()
              .sorted(Comparator.comparing(s -> {
                String fullType = ((String)s.get("type"));
                // Any type not starting with "lucid." is taken to start with "ixsadex.", since
                // only that prefix length is stripped.
                String prefix = fullType.startsWith("lucid.") ? "lucid." : "ixsadex.";
                // For example, "ixsadex.foo-bar" gives "FOO_BAR", which must name an enum
                // constant or valueOf throws IllegalArgumentException.
                String type = (fullType.substring(prefix.length(), fullType.length())).replace("-", "_").toUpperCase();
                // The priority is negated so that higher priorities sort first.
                return -((SuggestionChecker) (prefix.equals("lucid.") ? Suggester.DataSourceSuggestionChecker.valueOf(type) :
                        ConnectorConfigSuggestionChecker.valueOf(type))).getPriority();
              }))
              .collect(Collectors.toList());

      return response;
    }
  }
}
