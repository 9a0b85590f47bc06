/*
 * Pages through sys_user_has_role rows for the user whose email is key, returning only each role's
 * sys_id, optionally narrowed to the admin role.
 */
package com.ixsadex.connectors.servicenow.iterator;

import com.google.gson.Gson;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.ServiceNowService;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowRoleWrapper;

/**
 * The roles of the user with the given email; only the admin role when adminOnly is set.
 */
public class ServiceNowRolesIterator extends ServiceNowAbstractIterator<ServiceNowRoleWrapper> {

  private final String key;
  /**
   * When true, an extra condition narrows the rows to the admin role, so the pages come back empty
   * for a user without it.
   */
  private final boolean adminOnly;

  public ServiceNowRolesIterator(ServiceNowService service, ServiceNowContext context, String key, boolean adminOnly, Gson gson) {
    super(service, context, gson, ServiceNowRoleWrapper.class);
    this.key = key;
    this.adminOnly = adminOnly;
  }

  @Override
  protected String getTable() {
    return "sys_user_has_role";
  }

  @Override
  protected String getQuery() {
    // With adminOnly the query reads "user.email=<key>^role.name=admin"; without it, just
    // "user.email=<key>".
    return "user.email=" + key + (adminOnly ? "^role.name=admin" : "");
  }

  @Override
  protected String getFields() {
    // Dot-walked, so each row carries the role's sys_id under this dotted key.
    return "role.sys_id";
  }
}
