package com.ixsadex.apollo.call.impl;

import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;
import com.ixsadex.apollo.security.HttpMethod;

import java.net.URI;

import javax.ws.rs.client.Client;

/**
 * An HTTP call to a Fusion service found through service discovery. It is sent to the resolved
 * instance URL, but authorized against the service path, as if the user called the API.
 */
public class ServiceCall extends HttpCall {
  private final CallParams serviceCallParams;

  public ServiceCall(Client client, CallParams serviceCallParams, CallParams httpCallParams) {
    super(client, httpCallParams);
    this.serviceCallParams = serviceCallParams;
  }

  @Override
  public boolean isAuthorized() throws Exception {
    URI uri = new URI(serviceCallParams.uri);
    CallMethod method = serviceCallParams.method == null ? CallMethod.GET : serviceCallParams.method;
    String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
    return AuthorizationContextThreadLocal.getOrDefault().isAuthorized(HttpMethod.valueOf(method.toHttpString()), path);
  }
}
