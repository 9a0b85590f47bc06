/*
 * Builds a JDK dynamic proxy of the resource interface whose method calls go to a
 * ClientResourceProxy. The handler gets a supplier instead of a URL, so each request asks the
 * LoadBalancedServiceFinder to pick an instance again. Availability checks go straight to the same
 * finder.
 */
package com.ixsadex.apollo.client;

import com.ixsadex.apollo.security.AuthorizationContext;

import java.lang.reflect.Proxy;
import java.util.function.Consumer;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Builds ClientResourceProxy instances whose service URL is looked up again, through the
 * LoadBalancedServiceFinder, on every request.
 */
public class DefaultResourceFactory implements ResourceFactory {

    private final LoadBalancedServiceFinder serviceFinder;

    public DefaultResourceFactory(LoadBalancedServiceFinder serviceFinder) {
        this.serviceFinder = serviceFinder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <R> R newResource(Class<R> resourceClass, String serviceName, Client client,
                             MultivaluedMap<String, String> headersIn, MultivaluedMap<String, String> headersOut,
                             MultivaluedMap<String, String> queryParams, Consumer<Integer> statusCodeConsumer,
                             AuthorizationContext authContext) {
        // Passing null for GenericProxyResource makes rootUrl cut the path at the API segment.
        // With the class itself, its @Path("/") trims to empty and the registered path would be
        // kept whole.
        Class<?> pathClass = resourceClass.equals(GenericProxyResource.class) ? null : resourceClass;
        ClientResourceProxy handler = new ClientResourceProxy(client, headersIn, headersOut, queryParams,
            () -> serviceFinder.findServiceUrl(serviceName, pathClass), statusCodeConsumer, authContext);
        // The proxy is defined in the interface's own class loader and implements only that
        // interface, which is why the unchecked cast to R holds.
        return (R) Proxy.newProxyInstance(resourceClass.getClassLoader(), new Class<?>[]{resourceClass}, handler);
    }

    @Override
    public boolean isAvailable(String serviceName) {
        return serviceFinder.isAvailable(serviceName);
    }
}
