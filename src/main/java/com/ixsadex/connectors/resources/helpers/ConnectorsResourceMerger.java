/*
 * Static helpers that combine results from two sources, named v3 and v4, into one response. The
 * type and category merges fold v4 connector descriptions into the v3 shape. The suggestion merge
 * concatenates both lists and orders them by checker priority. The security filter methods only
 * delegate to BaseSecurityEnforcer.
 */
package com.ixsadex.connectors.resources.helpers;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.responses.ConnectorInfoResponse;
import com.ixsadex.connectors.security.BaseSecurityEnforcer;
import com.ixsadex.connectors.suggester.Suggester;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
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

public class ConnectorsResourceMerger {

    /**
     * Adds the v4 names to the given set and returns that same set, so the caller's set is
     * changed.
     */
    public static Set<String> mergeConnectorTypes(Set<String> v3Response, List<ConnectorInfoResponse> connectorInfoResponse) {
        v3Response.addAll(connectorInfoResponse.stream().map(ConnectorInfoResponse::getName).collect(Collectors.toList()));
        return v3Response;
    }

    /**
     * v4 connectors are grouped first, then v3 entries are added. A v3 entry with the same
     * category and name overwrites the v4 one. For example, v4 "a" in category "repo" plus v3
     * "repo" -> {"b": ...} gives "repo" -> {"a", "b"}.
     */
    public static Map<String, Map<String, Collection<Map<String, String>>>> mergeConnectorTypesByCategory(Map<String, Map<String, Collection<Map<String, String>>>> v3Response, List<ConnectorInfoResponse> v4Connectors) {
        Map<String, Map<String, Collection<Map<String, String>>>> response = new HashMap<>();
        v4Connectors.forEach(connector -> {
            // Within v4, a later connector with the same name and category replaces the earlier
            // one.
            if (response.containsKey(connector.getSchema().getCategory())) {
                Map<String, Collection<Map<String, String>>> byCategory = response.get(connector.getSchema().getCategory());
                byCategory.put(connector.getName(), buildConnectorByCategory(connector));
            }
            else {
                Map<String, Collection<Map<String, String>>> byCategory = new HashMap<>();
                byCategory.put(connector.getName(), buildConnectorByCategory(connector));
                response.put(connector.getSchema().getCategory(), byCategory);
            }
        });
        v3Response.forEach((category, connector) -> {
            if (response.containsKey(category)) {
                Map<String, Collection<Map<String, String>>> byCategory = response.get(category);
                connector.forEach(byCategory::put);
            }
            else {
                // A category found only in v3 reuses v3's inner map as-is rather than a copy.
                response.put(category, connector);
            }
        });
        return response;
    }

    /**
     * Each v4 connector becomes an immutable one-element list holding a map with its name and
     * schema title.
     */
    private static List<Map<String, String>> buildConnectorByCategory(ConnectorInfoResponse connector) {
        return ImmutableList.<Map<String, String>>builder().add(ImmutableMap.<String, String>builder()
                .put("name", connector.getName()).put("title", connector.getSchema().getTitle()).build()).build();
    }

    public static SecurityFilter mergeSecurityFilters(SecurityFilter... securityFilters) {
        return BaseSecurityEnforcer.mergeSecurityFilters(securityFilters);
    }

    public static SecurityFilter mergeSecurityFilters(List<SecurityFilter> securityFilters) {
        return BaseSecurityEnforcer.mergeSecurityFilters(securityFilters);
    }

    public static List<Map<String, Object>> mergeSuggestions(Response v3Response, Response v4Response) {
        // A null response or one with no entity is skipped. If both are skipped, an immutable
        // empty list is returned.
        boolean v3Status = v3Response != null && v3Response.hasEntity();
        boolean v4Status = v4Response != null && v4Response.hasEntity();
        if (!v3Status && !v4Status) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> response = new ArrayList<>();
        if (v3Status) {
            // The entity is read as a list of maps, and v3 entries are added before v4 entries.
            response.addAll((Collection<? extends Map<String, Object>>) v3Response.readEntity(ConnectorsConstants.LIST_MAP_TYPE));
        }
        if (v4Status) {
            response.addAll((Collection<? extends Map<String, Object>>) v4Response.readEntity(ConnectorsConstants.LIST_MAP_TYPE));
        }
        // Sorts by descending checker priority. The sort is stable, so equal priorities keep v3
        // entries before v4. Any type not starting with "lucid." is assumed to carry the
        // "ixsadex." prefix. For example, "lucid.a-b" becomes "A_B" and is looked up in
        // DataSourceSuggestionChecker. A missing type or an unknown constant name throws.
        response = response.stream().sorted(Comparator.comparing(s -> {
            String fullType = (String) s.get("type");
            String prefix = fullType.startsWith("lucid.") ? "lucid." : "ixsadex.";
            String type = fullType.substring(prefix.length(), fullType.length()).replace("-", "_").toUpperCase();
            SuggestionChecker suggestionChecker = prefix.equals("lucid.") ? Suggester.DataSourceSuggestionChecker.valueOf(type)
                    : ConnectorConfigSuggestionChecker.valueOf(type);
            return suggestionChecker.getPriority() * -1;
        })).collect(Collectors.toList());
        return response;
    }

}
