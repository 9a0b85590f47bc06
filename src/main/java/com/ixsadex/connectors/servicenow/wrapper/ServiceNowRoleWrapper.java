package com.ixsadex.connectors.servicenow.wrapper;

/**
 * The role sys_ids of a user.
 */
public class ServiceNowRoleWrapper extends ServiceNowBaseListWrapper {
  private static final long serialVersionUID = 1L;
}
