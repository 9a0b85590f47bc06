package com.ixsadex.apollo.client.response;

import com.ixsadex.apollo.common.error.RESTError;

import java.util.function.Consumer;

import javax.ws.rs.core.Response;

/**
 * Outcome of one call made through a FusionTarget: the HTTP status the service answered with, and
 * the RESTError when the call failed. Failures are carried, not thrown, until throwIfFailed.
 */
public class FusionResponse {

    private final Response.StatusType status;
    private final RESTError error;

    public FusionResponse(Response.StatusType status, RESTError error) {
        this.status = status;
        this.error = error;
    }

    public static FusionResponse success(Response.StatusType status) {
        return new FusionResponse(status, null);
    }

    public static FusionResponse failure(RESTError error) {
        return new FusionResponse(error.httpStatus, error);
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public boolean hasError() {
        return error != null;
    }

    /**
     * The error of a failed call, null when the call succeeded.
     */
    public RESTError getError() {
        return error;
    }

    public Response.StatusType getStatus() {
        return status;
    }

    /**
     * The numeric status, or -1 when no status is known.
     */
    public int getStatusCode() {
        return status == null ? -1 : status.getStatusCode();
    }

    public void throwIfFailed() throws RESTError {
        if (error != null) {
            throw error;
        }
    }

    /**
     * Runs the action only when the call succeeded.
     */
    public FusionResponse ifSuccessful(Runnable action) {
        if (isSuccessful()) {
            action.run();
        }
        return this;
    }

    /**
     * Hands the error to the handler only when the call failed.
     */
    public FusionResponse elseHandle(Consumer<RESTError> handler) {
        if (!isSuccessful()) {
            handler.accept(error);
        }
        return this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(status=" + getStatusCode() + (error == null ? "" : ", error=" + error) + ")";
    }
}
