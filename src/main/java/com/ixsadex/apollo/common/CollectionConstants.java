/*
 * Names the collections service, its API path, its ZooKeeper location, and the policy parameter
 * together with four named values.
 */
package com.ixsadex.apollo.common;

public class CollectionConstants {
    public static final String SERVICE_NAME = "collections";
    public static final String API_PATH = "/" + SERVICE_NAME;

    public static final String DEFAULT_REQUEST_HANDLER = "select";

    public static final String ZK_COLLECTION_PATH = "/collections";

    @Deprecated public static final String DEFAULT_QUERY_PROFILE = "default";
    @Deprecated public static final String DEFAULT_INDEX_PROFILE = "default";

    /**
     * A suffix to append to a name, so "x" plus this suffix gives "x_stored_parameters".
     */
    public static final String DEFAULT_STORED_PARAMETER_SUFFIX = "_stored_parameters";
    public static final String DEFAULT_PARAMETERS_FIELD = "parameters_ss";

    @Deprecated
    public static final String DEFAULT_COLLECTION_NAME = "default";

    /**
     * POLICY_PARAM is the parameter name, and the four constants below are the values defined for
     * it here.
     */
    public static final String POLICY_PARAM = "policy";

    public static final String SYSTEM_POLICY = "system";
    public static final String SEARCH_POLICY = "search";
    public static final String ANALYTICS_POLICY = "analytics";
    public static final String FUSION_POLICY = "fusion";
}
