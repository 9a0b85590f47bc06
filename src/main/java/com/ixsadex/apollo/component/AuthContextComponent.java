/*
 * Builds and caches one AuthContext per search cluster id, creating each lazily on first request.
 * registerClient attaches that context's auth feature to a JAX-RS client, and the two invalidate
 * methods force a rebuild on the next request.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.auth.AuthContext;
import com.ixsadex.apollo.common.models.SearchCluster;

import java.util.concurrent.ExecutionException;

import javax.ws.rs.client.Client;

@Singleton
public class AuthContextComponent {
    private final Cache<String, AuthContext> authContextCache;

    public AuthContextComponent() {
        authContextCache = CacheBuilder.newBuilder().build();
    }

    public AuthContext getAuthContext(final SearchCluster searchCluster) {
        try {
            // Guava's get-with-loader runs createAuthContext only when the id is absent, and
            // concurrent callers for the same id wait for that single load.
            return authContextCache.get(searchCluster.getId(), () -> AuthContext.createAuthContext(searchCluster));
        } catch (ExecutionException e) {
            // The loader's real exception is unwrapped and rethrown unchecked. Runtime exceptions
            // and errors pass through as they are.
            throw Throwables.propagate(e.getCause());
        }
    }

    public void registerClient(final SearchCluster searchCluster, final Client client) {
        client.register(getAuthContext(searchCluster).getAuthFeature());
    }

    public void invalidateAll() {
        authContextCache.invalidateAll();
    }

    /**
     * The key is a search cluster id, the same value used as the cache key in getAuthContext.
     */
    public void invalidate(final String key) {
        authContextCache.invalidate(key);
    }
}
