package com.ixsadex.apollo.client;

import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.security.AuthorizationContext;

import javax.ws.rs.core.MultivaluedMap;

/**
 * A call target for one client resource type R. Headers, query parameters and the authorization
 * context set here apply to every later call made through the target; the setters change this
 * target and return it for chaining.
 *
 * get and run never throw for a failed call: the RESTError is carried by the returned response.
 * getUnchecked and runChecked also accept calls that throw checked exceptions; any exception the
 * call throws comes back wrapped in an UncheckedResponseError.
 */
public interface FusionTarget<R> {

    FusionTarget<R> queryParam(String name, String value);

    FusionTarget<R> queryParams(MultivaluedMap<String, String> params);

    /**
     * Drops every value of the parameter, then sets the given one.
     */
    FusionTarget<R> replaceQueryParam(String name, String value);

    FusionTarget<R> header(String name, String value);

    FusionTarget<R> removeHeader(String name);

    /**
     * Sets the Accept header to the given media types.
     */
    FusionTarget<R> accepts(String... mediaTypes);

    /**
     * The authorization context the calls are checked against and whose headers they carry.
     */
    FusionTarget<R> authContext(AuthorizationContext authorizationContext);

    /**
     * By default a call that returns null fails with a NullResponse error; with true, null is a
     * successful value.
     */
    FusionTarget<R> allowNullResponses(boolean allow);

    /**
     * True when the service has at least one registered instance.
     */
    boolean isAvailable();

    <T> FusionValueResponse<T> get(RequestCallable<R, T> call);

    <T, X extends Throwable> FusionValueResponse<T> getUnchecked(CheckedCallable<R, T, X> call);

    FusionResponse run(RequestRunnable<R> call);

    <X extends Throwable> FusionResponse runChecked(CheckedRunnable<R, X> call);

    @FunctionalInterface
    interface RequestCallable<R, T> {
        T apply(R resource) throws RESTError;
    }

    @FunctionalInterface
    interface RequestRunnable<R> {
        void apply(R resource) throws RESTError;
    }

    @FunctionalInterface
    interface CheckedCallable<R, T, X extends Throwable> {
        T apply(R resource) throws X;
    }

    @FunctionalInterface
    interface CheckedRunnable<R, X extends Throwable> {
        void apply(R resource) throws X;
    }

    /**
     * Thrown by getUnchecked and runChecked when the call itself threw; the cause is what it threw.
     */
    class UncheckedResponseError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public UncheckedResponseError(Throwable cause) {
            super(cause == null ? null : cause.getMessage(), cause);
        }
    }
}
