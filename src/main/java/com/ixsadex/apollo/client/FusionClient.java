package com.ixsadex.apollo.client;

/**
 * Provides targets for calling the REST resources of the platform's services, wherever they run.
 */
public interface FusionClient {

    /**
     * Returns a new target for the given client resource interface.
     */
    <R> FusionTarget<R> target(Class<R> resourceClass);

    /**
     * Returns a new target that proxies plain requests to the named service.
     */
    FusionTarget<GenericProxyResource> target(String serviceName);
}
