package com.ixsadex.connectors.servicenow.wrapper;

/**
 * The role sys_ids granted to a group.
 */
public class ServiceNowGroupRolesWrapper extends ServiceNowBaseListWrapper {
  private static final long serialVersionUID = 1L;
}
