/*
 * Hands out targets that share one ResourceFactory and one Jersey client. Each target call makes a
 * new DefaultFusionTarget, so headers and parameters set on one target never reach another.
 */
package com.ixsadex.apollo.client;

import javax.ws.rs.client.Client;

/**
 * Every target call builds a new DefaultFusionTarget over the shared Jersey client.
 */
public class DefaultFusionClient implements FusionClient {

    private final ResourceFactory resourceFactory;
    private final Client jerseyClient;

    public DefaultFusionClient(ResourceFactory resourceFactory, Client jerseyClient) {
        this.resourceFactory = resourceFactory;
        this.jerseyClient = jerseyClient;
    }

    @Override
    public <R> FusionTarget<R> target(Class<R> resourceClass) {
        return new DefaultFusionTarget<>(resourceFactory, jerseyClient, resourceClass);
    }

    @Override
    public FusionTarget<GenericProxyResource> target(String serviceName) {
        // The name is passed as given, so the three-argument constructor's lookup of a service
        // name on the resource class is skipped.
        return new DefaultFusionTarget<>(resourceFactory, jerseyClient, GenericProxyResource.class, serviceName);
    }
}
