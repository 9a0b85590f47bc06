/*
 * Pages through records of the table named key that were updated after since, ordered by update
 * time, with all columns returned.
 */
package com.ixsadex.connectors.servicenow.iterator;

import com.google.gson.Gson;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.ServiceNowService;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowRecordsWrapper;

/**
 * The records of a table created or changed after a time ("yyyy-MM-dd HH:mm:ss"), oldest change first.
 */
public class ServiceNowNewAndModifiedIterator extends ServiceNowAbstractIterator<ServiceNowRecordsWrapper> {

  private final String key;
  /**
   * Inserted into the query unchanged, so its format reaches the server as given.
   */
  private final String since;

  public ServiceNowNewAndModifiedIterator(ServiceNowService service, ServiceNowContext context, String key, String since, Gson gson) {
    super(service, context, gson, ServiceNowRecordsWrapper.class);
    this.key = key;
    this.since = since;
  }

  @Override
  protected String getTable() {
    return key;
  }

  @Override
  protected String getQuery() {
    // The comparison is strict: a record updated in the very second given by since is not
    // returned.
    return "sys_updated_on>" + since + "^ORDERBYsys_updated_on";
  }
}
