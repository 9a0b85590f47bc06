/*
 * Creates FusionTarget instances that share one resource factory and JAX-RS client, either for a
 * resource interface or, by service name, for GenericProxyResource.
 */
package com.ixsadex.apollo.client;

import javax.ws.rs.client.Client;

public class DefaultLocalFusionClient implements LocalFusionClient {

    private final ResourceFactory resourceFactory;
    private final Client jerseyClient;

    public DefaultLocalFusionClient(ResourceFactory resourceFactory,
                                    Client jerseyClient) {
        this.resourceFactory = resourceFactory;
        this.jerseyClient = jerseyClient;
    }

    @Override
    public <R> FusionTarget<R> target(Class<R> resourceClass) {
        return new DefaultFusionTarget<>(resourceFactory, jerseyClient, resourceClass);
    }

    /**
     * A target looked up by name always has GenericProxyResource as its resource type.
     */
    @Override
    public FusionTarget<GenericProxyResource> target(String serviceName) {
        return new DefaultFusionTarget<>(resourceFactory, jerseyClient, GenericProxyResource.class, serviceName);
    }
}
