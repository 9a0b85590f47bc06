/*
 * Fixed table from gRPC status codes to JAX-RS HTTP statuses, used to turn failed RPC calls into
 * REST responses. The enum constants hold the pairs, and a static block copies them into a HashMap
 * when the class is initialized, so getStatusCode is a single map lookup.
 */
package com.ixsadex.apollo.resources;

import io.grpc.Status;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Maps gRPC status codes to HTTP response statuses.
 */
public enum GrpcStatusCodeMapper {
    /**
     * Each constant pairs one gRPC code with an HTTP status. Several codes share 500.
     * PERMISSION_DENIED maps to 403 and UNAUTHENTICATED to 401.
     */
    OK(Status.Code.OK, Response.Status.OK),
    CANCELLED(Status.Code.CANCELLED, Response.Status.BAD_REQUEST),
    UNKNOWN(Status.Code.UNKNOWN, Response.Status.INTERNAL_SERVER_ERROR),
    INVALID_ARGUMENT(Status.Code.INVALID_ARGUMENT, Response.Status.BAD_REQUEST),
    DEADLINE_EXCEEDED(Status.Code.DEADLINE_EXCEEDED, Response.Status.REQUEST_TIMEOUT),
    NOT_FOUND(Status.Code.NOT_FOUND, Response.Status.NOT_FOUND),
    ALREADY_EXISTS(Status.Code.ALREADY_EXISTS, Response.Status.CONFLICT),
    PERMISSION_DENIED(Status.Code.PERMISSION_DENIED, Response.Status.FORBIDDEN),
    RESOURCE_EXHAUSTED(Status.Code.RESOURCE_EXHAUSTED, Response.Status.INTERNAL_SERVER_ERROR),
    FAILED_PRECONDITION(Status.Code.FAILED_PRECONDITION, Response.Status.PRECONDITION_FAILED),
    ABORTED(Status.Code.ABORTED, Response.Status.INTERNAL_SERVER_ERROR),
    OUT_OF_RANGE(Status.Code.OUT_OF_RANGE, Response.Status.PRECONDITION_FAILED),
    UNIMPLEMENTED(Status.Code.UNIMPLEMENTED, Response.Status.NOT_IMPLEMENTED),
    INTERNAL(Status.Code.INTERNAL, Response.Status.INTERNAL_SERVER_ERROR),
    UNAVAILABLE(Status.Code.UNAVAILABLE, Response.Status.SERVICE_UNAVAILABLE),
    DATA_LOSS(Status.Code.DATA_LOSS, Response.Status.INTERNAL_SERVER_ERROR),
    UNAUTHENTICATED(Status.Code.UNAUTHENTICATED, Response.Status.UNAUTHORIZED);

    /**
     * Filled only in the static block below. The constructors cannot add to it, because enum
     * constants are built before this field is initialized.
     */
    final static Map<Status.Code, Response.StatusType> grpcToHttpMapping = new HashMap<>();

    static {
        // If two constants shared a gRPC code, the later one in declaration order would overwrite
        // the earlier one here.
        Arrays
            .stream(GrpcStatusCodeMapper.values())
            .forEach(mapping -> grpcToHttpMapping
                .put(mapping.grpcCode, mapping.status)
            );
    }

    private final Status.Code grpcCode;
    private final Response.StatusType status;

    GrpcStatusCodeMapper(Status.Code grpcCode, Response.StatusType status) {
        this.grpcCode = grpcCode;
        this.status = status;
    }

    /**
     * Example: ALREADY_EXISTS returns Response.Status.CONFLICT (409). A code with no constant, or
     * null, returns null.
     */
    public static Response.StatusType getStatusCode(Status.Code grpcCode) {
        return grpcToHttpMapping.get(grpcCode);
    }
}
