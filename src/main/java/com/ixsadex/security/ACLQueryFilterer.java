/*
 * Pluggable base, configured through a named list, that builds a security filter from a searching
 * user's ACL tags and user name; init does nothing by default.
 */
package com.ixsadex.security;

import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.Set;

import org.apache.solr.common.util.NamedList;
import org.apache.solr.util.plugin.NamedListInitializedPlugin;

public abstract class ACLQueryFilterer implements NamedListInitializedPlugin {
  public void init(NamedList args) {}
  public abstract SecurityFilter buildFilter(Set<String> searchingUserAclTags, String userName);
}
