package com.ixsadex.apollo.rest;

import javax.inject.Inject;
import javax.ws.rs.core.UriInfo;

import org.glassfish.hk2.api.Factory;

/**
 * Expose the {@code RequestParams} of the incoming request, built from its query parameters.
 */
public class RequestParamsFactory implements Factory<RequestParams> {

  private final UriInfo uriInfo;

  @Inject
  public RequestParamsFactory(UriInfo uriInfo) {
    this.uriInfo = uriInfo;
  }

  @Override
  public RequestParams provide() {
    return new RequestParams(uriInfo.getQueryParameters());
  }

  @Override
  public void dispose(RequestParams instance) {
    // do nothing
  }
}
