/*
 * Runs on each incoming request before its resource method. It builds an AuthorizationContext from
 * the request headers, using the injected key ring provider, and places it in a per-thread holder
 * so code later on the same request thread can read it.
 */
package com.ixsadex.apollo.rest;

import com.ixsadex.apollo.rest.security.AuthorizationContextProvider;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;
import com.ixsadex.apollo.security.KeyRingProvider;

import java.io.IOException;

import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class AuthorizationContextFilter implements ContainerRequestFilter {
    private static final Logger LOG = LoggerFactory.getLogger(AuthorizationContextFilter.class);

    /**
     * Passed straight to the context builder; this filter never reads keys itself.
     */
    private final KeyRingProvider keyRingProvider;

    @Inject
    public AuthorizationContextFilter(KeyRingProvider keyRingProvider) {
        this.keyRingProvider = keyRingProvider;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // Builds an AuthorizationContext based on the request headers
        // and stores it in the thread-local.
        AuthorizationContext authorizationContext = AuthorizationContextProvider.buildAuthorizationContext(keyRingProvider, requestContext.getHeaders());
        // The set call runs unconditionally for every request, so the stored value always comes
        // from the current request's headers.
        AuthorizationContextThreadLocal.set(authorizationContext);
    }
}
