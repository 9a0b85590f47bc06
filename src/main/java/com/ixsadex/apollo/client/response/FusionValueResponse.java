package com.ixsadex.apollo.client.response;

import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.core.Response;

/**
 * A FusionResponse that also holds the value the call returned. A successful call may still carry
 * a null value when the target allowed null responses.
 */
public class FusionValueResponse<T> extends FusionResponse {

    private final T value;

    public FusionValueResponse(Response.StatusType status, T value, RESTError error) {
        super(status, error);
        this.value = value;
    }

    public static <T> FusionValueResponse<T> success(Response.StatusType status, T value) {
        return new FusionValueResponse<>(status, value, null);
    }

    public static <T> FusionValueResponse<T> failed(RESTError error) {
        return new FusionValueResponse<>(error.httpStatus, null, error);
    }

    /**
     * The value the call returned; null when the call failed or returned nothing.
     */
    public T get() {
        return value;
    }

    /**
     * The value, or the call's RESTError thrown.
     */
    public T orThrow() throws RESTError {
        throwIfFailed();
        return value;
    }

    /**
     * The value, or null when the call failed.
     */
    public T orNull() {
        return isSuccessful() ? value : null;
    }

    @Override
    public FusionValueResponse<T> ifSuccessful(Runnable action) {
        super.ifSuccessful(action);
        return this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(status=" + getStatusCode()
            + (isSuccessful() ? ", value=" + value : ", error=" + getError()) + ")";
    }
}
