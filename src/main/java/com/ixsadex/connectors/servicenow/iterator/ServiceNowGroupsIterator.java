/*
 * Pages through sys_user_grmember rows whose member's email equals key, returning only each
 * group's sys_id.
 */
package com.ixsadex.connectors.servicenow.iterator;

import com.google.gson.Gson;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.ServiceNowService;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowGroupsWrapper;

/**
 * The groups of the user with the given email.
 */
public class ServiceNowGroupsIterator extends ServiceNowAbstractIterator<ServiceNowGroupsWrapper> {

  private final String key;

  public ServiceNowGroupsIterator(ServiceNowService service, ServiceNowContext context, String key, Gson gson) {
    super(service, context, gson, ServiceNowGroupsWrapper.class);
    this.key = key;
  }

  @Override
  protected String getTable() {
    return "sys_user_grmember";
  }

  @Override
  protected String getQuery() {
    // Dot-walks from the membership to the user's email. The whole query is URL-encoded in
    // buildURL, so "@" or "+" in key reaches the server intact.
    return "user.email=" + key;
  }

  @Override
  protected String getFields() {
    return "group.sys_id";
  }
}
