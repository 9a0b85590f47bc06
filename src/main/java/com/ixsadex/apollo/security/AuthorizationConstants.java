/*
 * Names of the headers that carry a user's auth version, ID, name, roles, realm, permissions and
 * token between services. AuthorizationContext writes them, always with version "0".
 */
package com.ixsadex.apollo.security;

public class AuthorizationConstants {
  /**
   * "fusion-auth" begins the version and token header names but not the "fusion-user-" ones.
   */
  public static final String FUSION_AUTH_HEADER_PREFIX = "fusion-auth";
  public static final String FUSION_AUTH_VERSION = "fusion-auth-version";
  public static final String FUSION_USER_ID = "fusion-user-id";
  public static final String FUSION_USER_PERMISSIONS = "fusion-user-permissions";
  public static final String FUSION_USER_ROLE_NAMES = "fusion-user-role-names";
  public static final String FUSION_USER_REALM_NAME = "fusion-user-realm-name";
  public static final String FUSION_USER_REALM_TYPE = "fusion-user-realm-type";
  public static final String FUSION_AUTH_TOKEN = "fusion-auth-token";

  public static final String FUSION_AUTH_VERSION_0 = "0";
  public static final String ANONYMOUS_USER = "anonymous";


  public static final String FUSION_USER_NAME = "fusion-user-name";

}
