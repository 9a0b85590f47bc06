/*
 * Contract that turns a list of principals into a search security filter.
 */
package com.ixsadex.connectors.security;

import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.List;

public interface AclProcessor {
  SecurityFilter buildSearchFilter(List<Principal> principals);
}
