/*
 * Pages through the sys_dictionary rows of the table named key and returns each row's column name
 * and internal type, which the fields wrapper maps from name to type.
 */
package com.ixsadex.connectors.servicenow.iterator;

import com.google.gson.Gson;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.ServiceNowService;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowFieldsWrapper;

/**
 * The columns of a table (sys_dictionary entries of the table name).
 */
public class ServiceNowFieldsIterator extends ServiceNowAbstractIterator<ServiceNowFieldsWrapper> {

  private final String key;

  public ServiceNowFieldsIterator(ServiceNowService service, ServiceNowContext context, String key, Gson gson) {
    super(service, context, gson, ServiceNowFieldsWrapper.class);
    this.key = key;
  }

  @Override
  protected String getTable() {
    return "sys_dictionary";
  }

  @Override
  protected String getQuery() {
    // Matches only rows stored under this exact table name. The table's own row has no element and
    // is dropped by the fields deserializer.
    return "name=" + key;
  }

  @Override
  protected String getFields() {
    return "element,internal_type";
  }
}
