package com.ixsadex.connectors.servicenow.wrapper;

import java.util.ArrayList;

/**
 * The names of the tables returned by a sys_db_object query.
 */
public class ServiceNowTablesWrapper extends ArrayList<String> {
  private static final long serialVersionUID = 1L;
}
