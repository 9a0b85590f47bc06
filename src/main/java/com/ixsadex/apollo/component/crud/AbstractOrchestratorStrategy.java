/*
 * Merges request query parameters with extra key/value pairs for the orchestrator strategies.
 * Subclasses assign uriInfoSupplier before getParameters runs, and values from addParameter
 * override query values with the same key.
 */
package com.ixsadex.apollo.component.crud;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

public class AbstractOrchestratorStrategy {

    private final Map<String, String> additionalParameters = new HashMap<>();

    protected Supplier<UriInfo> uriInfoSupplier;

    public void addParameter(String key, String value) {
        additionalParameters.put(key, value);
    }

    /**
     * Builds a new map on each call. Example: the query a=1&a=2 plus addParameter("a","x") gives
     * a=[x], because putSingle replaces both query values.
     */
    protected MultivaluedMap<String, String> getParameters() {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();

        MultivaluedMap<String, String> externalParams = uriInfoSupplier.get().getQueryParameters();
        if (externalParams != null) {
            params.putAll(externalParams);
        }

        // additional parameters replace any query parameter with the same key
        for (String key : additionalParameters.keySet()) {
            params.putSingle(key, additionalParameters.get(key));
        }

        return params;
    }
}
