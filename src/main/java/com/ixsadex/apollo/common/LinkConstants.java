/*
 * Names the links service, its API path and its store path.
 */
package com.ixsadex.apollo.common;

public class LinkConstants {
    public static final String NAME = "links";
    public static final String API_PATH = "/links";
    public static final String ZK_STORE_PATH = "/links";
}
