/*
 * Builds the connectors service's gRPC errors through static factories. Each factory picks a
 * status code and calls one private builder, which joins a message and optional details into the
 * status description and attaches any cause.
 */
package com.ixsadex.fusion.service.connectors.api.exceptions;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

/**
 * An error of the connectors service with the gRPC status it is reported with. Thrown from a gRPC
 * service method (or passed to a response observer's onError) it reaches the caller as that status
 * and description.
 */
public class ServiceException extends StatusRuntimeException {

  /**
   * Private, so every instance comes from a factory below with its description and cause already
   * set on the status.
   */
  private ServiceException(Status status) {
    super(status);
  }

  private static ServiceException of(Status status, String message, String details, Throwable cause) {
    // Null or empty details leave the message alone. For example, message "Bad config" with
    // details "missing id" gives "Bad config: missing id".
    String description = details == null || details.isEmpty() ? message : message + ": " + details;
    return new ServiceException(status.withDescription(description).withCause(cause));
  }

  public static ServiceException internal(String message, Throwable cause) {
    // The cause's message becomes the details. A null cause, or one without a message, leaves just
    // the message as the description.
    return of(Status.INTERNAL, message, cause == null ? null : cause.getMessage(), cause);
  }

  public static ServiceException notFound(String message) {
    return of(Status.NOT_FOUND, message, null, null);
  }

  public static ServiceException notFound(String message, String details) {
    return of(Status.NOT_FOUND, message, details, null);
  }

  public static ServiceException invalidArgument(String message) {
    return of(Status.INVALID_ARGUMENT, message, null, null);
  }

  public static ServiceException invalidArgument(String message, String details) {
    return of(Status.INVALID_ARGUMENT, message, details, null);
  }

  public static ServiceException invalidArgument(String message, Throwable cause) {
    return of(Status.INVALID_ARGUMENT, message, cause == null ? null : cause.getMessage(), cause);
  }

  public static ServiceException alreadyExists(String message) {
    return of(Status.ALREADY_EXISTS, message, null, null);
  }

  public static ServiceException failedPrecondition(String message) {
    return of(Status.FAILED_PRECONDITION, message, null, null);
  }

  public static ServiceException unavailable(String message) {
    return of(Status.UNAVAILABLE, message, null, null);
  }
}
