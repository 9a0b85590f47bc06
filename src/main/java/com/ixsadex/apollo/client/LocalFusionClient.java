package com.ixsadex.apollo.client;

/**
 * Provides targets for calling internal services.
 */
public interface LocalFusionClient {

    /**
     * Returns the target for the given resource class.
     * @param discoverableService to construct a location for
     * @param <R>                The type of resource.
     * @return A instance of {@link FusionTarget}.
     */
    <R> FusionTarget<R> target(Class<R> discoverableService);

    /**
     * Returns the target for a named service.
     * @param serviceName to construct a location for
     * @return An instance of {@link FusionTarget}
     */
    FusionTarget<GenericProxyResource> target(String serviceName);
}
