/*
 * Holds one shared cache of GlobPermission lists keyed by a pair of strings, which callers fill
 * and read through getPermissionCache. A listener registered with LinkManager empties the entire
 * cache on every link addition, removal or update, so no entry computed before a link change is
 * served after it.
 */
package com.ixsadex.apollo.component;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Singleton;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkCache;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.security.GlobPermission;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;

@Singleton
@AutoBindSingleton
public class AppComponent {
    private final Cache<Pair<String, String>, List<GlobPermission>> permissionCache;

    @Inject
    public AppComponent(LinkManager linkManager) {
        // Built with no size limit or expiry, so entries leave only when a link event clears the
        // cache.
        permissionCache = CacheBuilder.newBuilder().build();
        linkManager.addLinkChangeListener(new LinkCache.LinkChangeAware() {
            @Override
            public void onLinkRemoved(Link link) {
                // The whole cache is cleared rather than only the affected keys, because the
                // listener does not map a link to the cached pairs.
                permissionCache.invalidateAll();
            }

            @Override
            public void onLinkAdded(Link link) {
                permissionCache.invalidateAll();
            }

            @Override
            public void onLinkUpdated(Link link) {
                permissionCache.invalidateAll();
            }
        });
    }

    public Cache<Pair<String, String>, List<GlobPermission>> getPermissionCache() {
        return permissionCache;
    }

}
