/*
 * Pluggable base, configured through a named list, that returns the ACL tags for a user name; init
 * does nothing by default.
 */
package com.ixsadex.security;

import java.util.Set;

import org.apache.solr.common.util.NamedList;
import org.apache.solr.util.plugin.NamedListInitializedPlugin;

public abstract class ACLTagProvider implements NamedListInitializedPlugin {
  public abstract Set<String> getACLTagsForUser(String userName);
  public void init(NamedList args) {}
}
