package com.ixsadex.connectors.servicenow.client;

import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowResponseWrapper;

/**
 * HTTP access to a ServiceNow instance. start() before the first request, shutdown() at the end.
 */
public interface ServiceNowClient {

  void setContext(ServiceNowContext context);

  void start();

  /** GETs a URL with the current access token. */
  ServiceNowResponseWrapper get(String url) throws Exception;

  /**
   * Asks the instance's OAuth endpoint for tokens: with the user's credentials, or with the
   * context's refresh token when refresh is true.
   */
  ServiceNowResponseWrapper requestAccessToken(boolean refresh) throws Exception;

  void shutdown();
}
