package com.ixsadex.apollo.rest;

import javax.ws.rs.core.Response;

/**
 * Maps numeric HTTP status codes to JAX-RS status types, including codes that
 * Response.Status does not define.
 */
public class StatusHelper {
  public static final Response.StatusType REQUEST_ENTITY_TOO_LARGE = custom(413, "Request Entity Too Large");

  private StatusHelper() {
  }

  public static Response.StatusType fromStatusCode(int statusCode) {
    Response.Status status = Response.Status.fromStatusCode(statusCode);
    if (status != null) {
      return status;
    }
    if (statusCode == 413) {
      return REQUEST_ENTITY_TOO_LARGE;
    }
    return custom(statusCode, "HTTP " + statusCode);
  }

  public static Response.Status.Family getFamily(int statusCode) {
    return Response.Status.Family.familyOf(statusCode);
  }

  private static Response.StatusType custom(final int code, final String reason) {
    return new Response.StatusType() {
      @Override
      public int getStatusCode() {
        return code;
      }

      @Override
      public Response.Status.Family getFamily() {
        return Response.Status.Family.familyOf(code);
      }

      @Override
      public String getReasonPhrase() {
        return reason;
      }

      @Override
      public String toString() {
        return code + " " + reason;
      }
    };
  }
}
