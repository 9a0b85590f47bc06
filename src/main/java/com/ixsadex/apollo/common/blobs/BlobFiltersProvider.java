/*
 * Builds a per-request BlobFilterParams for HK2 injection from the request's query string. It
 * copies the parameters, turns the recognised keys into typed settings and removes them, then
 * stores every remaining key as a plain filter, apart from three listing options.
 */
package com.ixsadex.apollo.common.blobs;

import javax.inject.Inject;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.glassfish.hk2.api.Factory;

/**
 * This class extract the filters from the query parameters
 */
public class BlobFiltersProvider implements Factory<BlobFilterParams> {

    private final UriInfo uriInfo;

    @Inject
    BlobFiltersProvider(final UriInfo uriInfo) {
        this.uriInfo = uriInfo;
    }

    @Override
    public BlobFilterParams provide() {
        BlobFilterParams blobFilters = new BlobFilterParams();
        // Keys are removed from this copy, not from the map returned by UriInfo.
        MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
        queryParams.putAll(uriInfo.getQueryParameters());

        if (queryParams.containsKey("subtype")) {
            blobFilters.setBlobType(queryParams.getFirst("subtype"));
            queryParams.remove("subtype");
        }

        // Both keys feed setBlobType, so when a request gives both, resourceType runs second and
        // wins.
        if (queryParams.containsKey("resourceType")) {
            blobFilters.setBlobType(queryParams.getFirst("resourceType"));
            queryParams.remove("resourceType");
        }

        if (queryParams.containsKey("hidden")) {
            String hiddenString = queryParams.getFirst("hidden");
            // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" turn
            // hidden blobs off.
            blobFilters.setShowingHiddenBlobs(Boolean.valueOf(hiddenString));
            queryParams.remove("hidden");
        }

        // Only the first value of each remaining key is kept, so ?tag=a&tag=b stores tag=a.
        queryParams.entrySet().stream()
                .filter(entry -> !entry.getKey().equals("context"))
                .filter(entry -> !entry.getKey().equals("recurse"))
                .filter(entry -> !entry.getKey().equals("showdirs"))
                .forEach(entry -> {
                    blobFilters.put(entry.getKey(), entry.getValue().get(0));
                });

        return blobFilters;
    }

    @Override
    public void dispose(final BlobFilterParams instance) {

    }
}
