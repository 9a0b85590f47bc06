package com.ixsadex.connectors.servicenow.wrapper;

/**
 * The group sys_ids a user belongs to.
 */
public class ServiceNowGroupsWrapper extends ServiceNowBaseListWrapper {
  private static final long serialVersionUID = 1L;
}
