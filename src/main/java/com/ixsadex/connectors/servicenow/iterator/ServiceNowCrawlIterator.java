/*
 * Pages through every record of the table named key, ordered by creation time so that successive
 * offsets walk one consistent ordering.
 */
package com.ixsadex.connectors.servicenow.iterator;

import com.google.gson.Gson;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.ServiceNowService;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowRecordsWrapper;

/**
 * All records of a table, oldest first.
 */
public class ServiceNowCrawlIterator extends ServiceNowAbstractIterator<ServiceNowRecordsWrapper> {

  private final String key;

  public ServiceNowCrawlIterator(ServiceNowService service, ServiceNowContext context, String key, Gson gson) {
    super(service, context, gson, ServiceNowRecordsWrapper.class);
    this.key = key;
  }

  @Override
  protected String getTable() {
    return key;
  }

  @Override
  protected String getQuery() {
    // No filter, only ordering. getFields is inherited as null, so every column of every record is
    // returned.
    return "ORDERBYsys_created_on";
  }
}
