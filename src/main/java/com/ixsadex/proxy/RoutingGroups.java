package com.ixsadex.proxy;

/**
 * Names are matched case-insensitively by DefaultProxyEntry.canRouteGroup.
 */
public class RoutingGroups {
    /**
     * This is a special routing group that, if found, matches any other routing group
     */
    public static final String ALL = "all";

    public static final String ADMIN="admin";

    public static final String API="api";

    public static final String WEBAPP="webapp";
}
