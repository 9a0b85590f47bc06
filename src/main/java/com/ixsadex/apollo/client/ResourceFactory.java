package com.ixsadex.apollo.client;

import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.function.Consumer;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Builds client resource proxies for a service found through discovery.
 */
public interface ResourceFactory {

    /**
     * @param resourceClass      the JAX-RS annotated client interface
     * @param serviceName        the service to call
     * @param client             the Jersey client that sends the requests
     * @param headersIn          headers sent with every request
     * @param headersOut         filled with the headers of the latest response
     * @param queryParams        query parameters sent with every request
     * @param statusCodeConsumer told the HTTP status of every response
     * @param authContext        the context requests are checked against, null for the default
     */
    <R> R newResource(Class<R> resourceClass, String serviceName, Client client,
                      MultivaluedMap<String, String> headersIn, MultivaluedMap<String, String> headersOut,
                      MultivaluedMap<String, String> queryParams, Consumer<Integer> statusCodeConsumer,
                      AuthorizationContext authContext);

    /**
     * True when at least one instance of the service is registered.
     */
    boolean isAvailable(String serviceName);
}
