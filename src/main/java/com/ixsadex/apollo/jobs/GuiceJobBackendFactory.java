/*
 * Looks up the backend factory bound for a job type name and creates a new backend for each call,
 * using the caller's authorization context.
 */
package com.ixsadex.apollo.jobs;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.component.ClientFactory;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class GuiceJobBackendFactory implements JobBackendFactory {

    private final Map<String, JobBackend.Factory<? extends JobBackend>> backendFactories;
    private final ClientFactory clientFactory;

    @Inject
    GuiceJobBackendFactory(Map<String, JobBackend.Factory<? extends JobBackend>> backendFactories,
                           ClientFactory clientFactory) {
        // Copied into an immutable map, so later changes to the injected map are not seen, and
        // null keys or values fail here.
        this.backendFactories = ImmutableMap.copyOf(backendFactories);
        this.clientFactory = clientFactory;
    }

    @Override
    public JobBackend getBackendForName(String jobType, AuthorizationContext authorizationContext) {
        JobBackend.Factory<? extends JobBackend> factory = backendFactories.get(jobType);
        if (factory == null) {
            // An unknown type fails fast rather than returning null.
            throw new IllegalArgumentException("No job backend for type " + jobType);
        }
        return factory.create(authorizationContext);
    }

    @Override
    public List<String> getNames() {
        // Returns a new mutable list on each call, in the map's iteration order.
        return new ArrayList<>(backendFactories.keySet());
    }
}
