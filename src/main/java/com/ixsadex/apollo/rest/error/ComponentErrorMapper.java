package com.ixsadex.apollo.rest.error;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps the errors that resources and components throw (RESTError and the other ComponentErrors) to
 * the response they describe: their status and their error entity.
 */
@Provider
public class ComponentErrorMapper extends LoggingExceptionMapper implements ExceptionMapper<ComponentError> {

  @java.lang.Override
  public Response toResponse(ComponentError e) {
    log(e);
    RESTError error = e instanceof RESTError ? (RESTError) e : e.toRESTError();
    return error.toResponse();
  }
}
