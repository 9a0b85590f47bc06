/*
 * Pages through sys_security_acl_role rows that link active read ACLs named key to roles,
 * returning only each row's role sys_id.
 */
package com.ixsadex.connectors.servicenow.iterator;

import com.google.gson.Gson;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.ServiceNowService;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowACLWrapper;

/**
 * The roles that the read ACLs of a table require.
 */
public class ServiceNowACLIterator extends ServiceNowAbstractIterator<ServiceNowACLWrapper> {

  /**
   * Compared exactly against sys_security_acl.name.
   */
  private final String key;

  public ServiceNowACLIterator(ServiceNowService service, ServiceNowContext context, String key, Gson gson) {
    super(service, context, gson, ServiceNowACLWrapper.class);
    this.key = key;
  }

  @Override
  protected String getTable() {
    return "sys_security_acl_role";
  }

  @Override
  protected String getQuery() {
    // The three conditions are joined by "^", meaning AND. For example, key "incident" gives
    // "sys_security_acl.name=incident^sys_security_acl.operation.name=read^sys_security_acl.active=true".
    return "sys_security_acl.name=" + key + "^sys_security_acl.operation.name=read^sys_security_acl.active=true";
  }

  @Override
  protected String getFields() {
    // A dot-walked field: each result row carries the role's sys_id under this dotted key.
    return "sys_user_role.sys_id";
  }
}
