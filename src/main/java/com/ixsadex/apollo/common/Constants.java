package com.ixsadex.apollo.common;

public class Constants {
    /**
     * Versioned API path prefix.
     */
    public static final String API_PATH = "/v1";

    /**
     * Wildcard path matching all endpoints under API_PATH.
     */
    public static final String API_WILDCARD_PATH = API_PATH + "/*";

    /**
     * Wildcard uri path for requests that are not addressed through API_PATH.
     */
    public static final String API_OTHER_VERSION_PATH = "/*";

    /**
     * Curator prefixes paths with its namespace, so under "core" the services path "/services"
     * becomes "/core/services".
     */
    public static final String DEFAULT_CURATOR_NAMESPACE = "core";
    public static final String DEFAULT_CURATOR_SERVICES_PATH = "/services";
}
