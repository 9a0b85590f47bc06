/*
 * Turns any Jackson JsonProcessingException that reaches the JAX-RS runtime into an error
 * response. The exception is logged first through the inherited log method. Its concrete type then
 * picks an HTTP status and an error code, and its message becomes the error detail.
 */
package com.ixsadex.apollo.rest.error;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class JsonExceptionMapper extends LoggingExceptionMapper implements ExceptionMapper<JsonProcessingException> {

  @java.lang.Override
  public Response toResponse(JsonProcessingException e) {
    log(e);
    RESTError error;
    // Parse and mapping failures come from the incoming request body, so both map to 400.
    // Jackson's three named subtypes do not extend one another, so the order of these checks does
    // not change the result.
    if (e instanceof JsonParseException) {
      error = new RESTError(Response.Status.BAD_REQUEST,
          Errors.JsonParse,
          e.getMessage());
    } else if (e instanceof JsonMappingException) {
      error = new RESTError(Response.Status.BAD_REQUEST,
          Errors.JsonMapping,
          e.getMessage());
    } else if (e instanceof JsonGenerationException) {
      // Generation fails while the server is writing output, so it is reported as a server error
      // and not blamed on the request.
      error = new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
        Errors.JsonGenerate,
        e.getMessage());
    } else {
      // Catch-all so that every other JsonProcessingException subtype still gets a response, as a
      // 500 with the JsonUnknown code.
      error = new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
        Errors.JsonUnknown,
        e.getMessage());
    }
    return error.toResponse();
  }
}
