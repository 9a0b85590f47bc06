/*
 * Pages through sys_group_has_role rows for the group whose sys_id is key, returning only each
 * granted role's sys_id.
 */
package com.ixsadex.connectors.servicenow.iterator;

import com.google.gson.Gson;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.ServiceNowService;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowGroupRolesWrapper;

/**
 * The roles granted to the group with the given sys_id.
 */
public class ServiceNowGroupRolesIterator extends ServiceNowAbstractIterator<ServiceNowGroupRolesWrapper> {

  private final String key;

  public ServiceNowGroupRolesIterator(ServiceNowService service, ServiceNowContext context, String key, Gson gson) {
    super(service, context, gson, ServiceNowGroupRolesWrapper.class);
    this.key = key;
  }

  @Override
  protected String getTable() {
    return "sys_group_has_role";
  }

  @Override
  protected String getQuery() {
    // Compares the group reference field with a sys_id, so key must be a sys_id and not a group
    // name.
    return "group=" + key;
  }

  @Override
  protected String getFields() {
    // Dot-walked, so each row carries the role's sys_id under this dotted key.
    return "role.sys_id";
  }
}
