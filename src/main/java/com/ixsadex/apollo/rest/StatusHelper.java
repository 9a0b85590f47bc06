package com.ixsadex.apollo.rest;

import javax.ws.rs.core.Response;

/**
 * Turns numeric HTTP status codes into JAX-RS status types, including codes that
 * {@link Response.Status} does not list.
 */
public final class StatusHelper {

  public static final Response.StatusType REQUEST_ENTITY_TOO_LARGE = custom(413, "Request Entity Too Large");

  private StatusHelper() {
  }

  /**
   * The standard status for the code, or a status of the code's family with a generic reason. A
   * code that is no HTTP status (e.g. 0 from an error body without one, as Jetty's JSON error pages
   * are) is a server error.
   */
  public static Response.StatusType fromStatusCode(int statusCode) {
    if (statusCode < 100 || statusCode > 599) {
      return Response.Status.INTERNAL_SERVER_ERROR;
    }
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
