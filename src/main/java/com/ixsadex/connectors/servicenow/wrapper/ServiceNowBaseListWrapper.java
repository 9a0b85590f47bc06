package com.ixsadex.connectors.servicenow.wrapper;

import java.util.ArrayList;

/**
 * A list of ServiceNow sys_ids read from one field of a Table API result (roles, groups, ACLs).
 */
public class ServiceNowBaseListWrapper extends ArrayList<String> {
  private static final long serialVersionUID = 1L;
}
