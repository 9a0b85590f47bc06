package com.ixsadex.connectors.servicenow.wrapper;

/**
 * The role sys_ids a table's read ACLs require.
 */
public class ServiceNowACLWrapper extends ServiceNowBaseListWrapper {
  private static final long serialVersionUID = 1L;
}
