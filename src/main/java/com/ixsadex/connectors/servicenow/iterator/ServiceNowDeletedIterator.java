/*
 * Pages through sys_audit_delete rows for the table named key, oldest deletion first, returning
 * only the deleted record's key and its table name.
 */
package com.ixsadex.connectors.servicenow.iterator;

import com.google.gson.Gson;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.ServiceNowService;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowRecordsWrapper;

/**
 * The deletions recorded for a table (sys_audit_delete; "documentkey" is the deleted sys_id).
 */
public class ServiceNowDeletedIterator extends ServiceNowAbstractIterator<ServiceNowRecordsWrapper> {

  private final String key;

  public ServiceNowDeletedIterator(ServiceNowService service, ServiceNowContext context, String key, Gson gson) {
    super(service, context, gson, ServiceNowRecordsWrapper.class);
    this.key = key;
  }

  @Override
  protected String getTable() {
    return "sys_audit_delete";
  }

  @Override
  protected String getQuery() {
    // For example, key "incident" gives "tablename=incident^ORDERBYsys_created_on".
    return "tablename=" + key + "^ORDERBYsys_created_on";
  }

  @Override
  protected String getFields() {
    // Only these two columns are fetched, which keeps each deletion row small.
    return "documentkey,tablename";
  }
}
