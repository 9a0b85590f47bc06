/*
 * Collects headers, query parameters, an authorization context and a null policy, then runs caller
 * lambdas against a proxy that the ResourceFactory builds fresh for each call. Each call copies
 * the headers and query parameters, so later changes to the target do not reach a proxy already
 * handed out. The proxy reports the HTTP status through an AtomicInteger that starts at -1, and
 * statusOf turns that value into the response status. Failures pass through unwrap and
 * toRESTError: get and run fold them into a failed response, while getUnchecked and runChecked
 * throw UncheckedResponseError.
 */
package com.ixsadex.apollo.client;

import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.StatusHelper;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A FusionTarget that builds a fresh client resource proxy, through the ResourceFactory, for every
 * call, so one target can be used for several calls in a row. The target itself is not meant to be
 * changed while calls are running.
 */
public class DefaultFusionTarget<R> implements FusionTarget<R> {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultFusionTarget.class);

    /**
     * Message of the 500 NullResponse error that valueResponse returns when a call yields null and
     * allowNullResponses is false.
     */
    static final String NULL_RESPONSE_MESSAGE = "Got an unexpected null value";

    private final ResourceFactory resourceFactory;
    private final Client client;
    private final Class<R> resourceClass;
    private final String serviceName;
    /**
     * Multivalued, so adding a header or query parameter twice keeps both values. newResource
     * copies these maps for each proxy.
     */
    private final MultivaluedMap<String, String> headers = new MultivaluedHashMap<>();
    private final MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
    /**
     * Null unless set, and passed unchanged to every proxy built after it is set.
     */
    private AuthorizationContext authorizationContext;
    private boolean allowNullResponses = false;

    /**
     * Targets the service named by the resource class's @ServiceName.
     */
    public DefaultFusionTarget(ResourceFactory resourceFactory, Client client, Class<R> resourceClass) {
        this(resourceFactory, client, resourceClass, ClientResourceFactory.getServiceName(resourceClass));
    }

    public DefaultFusionTarget(ResourceFactory resourceFactory, Client client, Class<R> resourceClass, String serviceName) {
        this.resourceFactory = resourceFactory;
        this.client = client;
        this.resourceClass = resourceClass;
        this.serviceName = serviceName;
    }

    @Override
    public FusionTarget<R> queryParam(String name, String value) {
        queryParams.add(name, value);
        return this;
    }

    @Override
    public FusionTarget<R> queryParams(MultivaluedMap<String, String> params) {
        if (params != null) {
            // Each value is appended, so values already stored under the same name stay. A null
            // map leaves the target unchanged.
            params.forEach((name, values) -> values.forEach(value -> queryParams.add(name, value)));
        }
        return this;
    }

    @Override
    public FusionTarget<R> replaceQueryParam(String name, String value) {
        // Removing first means a null value clears the parameter, instead of adding null beside
        // the old values.
        queryParams.remove(name);
        if (value != null) {
            queryParams.add(name, value);
        }
        return this;
    }

    @Override
    public FusionTarget<R> header(String name, String value) {
        headers.add(name, value);
        return this;
    }

    @Override
    public FusionTarget<R> removeHeader(String name) {
        // Header names match case-insensitively, so a key stored as "accept" is dropped along with
        // "Accept".
        headers.keySet().removeIf(key -> key.equalsIgnoreCase(name));
        return this;
    }

    @Override
    public FusionTarget<R> accepts(String... mediaTypes) {
        // Clearing first removes any differently cased Accept key, which put alone would leave
        // beside the new one.
        removeHeader(HttpHeaders.ACCEPT);
        // With no media types given, an Accept key with an empty value list is stored.
        headers.put(HttpHeaders.ACCEPT, Arrays.asList(mediaTypes));
        return this;
    }

    @Override
    public FusionTarget<R> authContext(AuthorizationContext authorizationContext) {
        this.authorizationContext = authorizationContext;
        return this;
    }

    @Override
    public FusionTarget<R> allowNullResponses(boolean allow) {
        this.allowNullResponses = allow;
        return this;
    }

    @Override
    public boolean isAvailable() {
        return resourceFactory.isAvailable(serviceName);
    }

    @Override
    public <T> FusionValueResponse<T> get(RequestCallable<R, T> call) {
        // -1 means no response status was reported, and statusOf maps it to 200.
        AtomicInteger status = new AtomicInteger(-1);
        try {
            T value = call.apply(newResource(status));
            return valueResponse(status, value);
        } catch (Throwable t) {
            return FusionValueResponse.failed(toRESTError(t));
        }
    }

    @Override
    public <T, X extends Throwable> FusionValueResponse<T> getUnchecked(CheckedCallable<R, T, X> call) {
        AtomicInteger status = new AtomicInteger(-1);
        T value;
        try {
            value = call.apply(newResource(status));
        } catch (Throwable t) {
            // An unreachable service becomes the 503 RESTError. Any other throwable is wrapped
            // after proxy wrappers are peeled off, so the cause is the exception the call itself
            // threw.
            throw new UncheckedResponseError(unreachable(t) ? toRESTError(t) : unwrap(t));
        }
        // The null check runs after the try, so a null value gives a failed response, not an
        // exception.
        return valueResponse(status, value);
    }

    @Override
    public FusionResponse run(RequestRunnable<R> call) {
        AtomicInteger status = new AtomicInteger(-1);
        try {
            call.apply(newResource(status));
            // The status is read after the call returns, so it is the last one the proxy reported.
            return FusionResponse.success(statusOf(status));
        } catch (Throwable t) {
            return FusionResponse.failure(toRESTError(t));
        }
    }

    @Override
    public <X extends Throwable> FusionResponse runChecked(CheckedRunnable<R, X> call) {
        AtomicInteger status = new AtomicInteger(-1);
        try {
            call.apply(newResource(status));
        } catch (Throwable t) {
            // Same mapping as in getUnchecked.
            throw new UncheckedResponseError(unreachable(t) ? toRESTError(t) : unwrap(t));
        }
        return FusionResponse.success(statusOf(status));
    }

    private R newResource(AtomicInteger status) {
        // Copies keep the proxy from changing this target's maps. headersOut starts empty on every
        // call, and status::set is how the proxy reports each response code.
        return resourceFactory.newResource(resourceClass, serviceName, client,
            new MultivaluedHashMap<>(headers), new MultivaluedHashMap<>(),
            new MultivaluedHashMap<>(queryParams), status::set, authorizationContext);
    }

    private <T> FusionValueResponse<T> valueResponse(AtomicInteger status, T value) {
        // Example: with allowNullResponses false, a call returning null gives a failed 500
        // response with Errors.NullResponse. With true, it gives success with the reported status
        // and a null value.
        if (value == null && !allowNullResponses) {
            return FusionValueResponse.failed(
                new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.NullResponse, NULL_RESPONSE_MESSAGE));
        }
        return FusionValueResponse.success(statusOf(status), value);
    }

    private static Response.StatusType statusOf(AtomicInteger status) {
        // A call answered without going over HTTP (or a void one) counts as a plain 200.
        return status.get() < 0 ? Response.Status.OK : StatusHelper.fromStatusCode(status.get());
    }

    /** A service that can't be reached fails a checked call with the same 503 RESTError as the others. */
    private static boolean unreachable(Throwable t) {
        // The check runs on the unwrapped cause, so an exception wrapped by the proxy still counts
        // as unreachable.
        Throwable cause = unwrap(t);
        return cause instanceof ClientResourceFactory.ServiceNotAvailableException || cause instanceof ProcessingException;
    }

    /**
     * A RESTError is kept as is; an unreachable service gives 503, anything else 500.
     */
    private RESTError toRESTError(Throwable t) {
        // Wrappers are peeled first, so a RESTError thrown through the proxy inside an
        // UndeclaredThrowableException is returned unchanged.
        Throwable cause = unwrap(t);
        if (cause instanceof RESTError) {
            return (RESTError) cause;
        }
        if (unreachable(cause)) {
            LOG.debug("Service '{}' could not be reached", serviceName, cause);
            return new RESTError(Response.Status.SERVICE_UNAVAILABLE, Errors.General,
                "Service '" + serviceName + "' is not available: " + cause.getMessage(), cause);
        }
        LOG.debug("Call to service '{}' failed", serviceName, cause);
        // String.valueOf gives the text "null" when the cause has no message.
        return new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, String.valueOf(cause.getMessage()), cause);
    }

    /**
     * Proxies wrap checked exceptions that the interface method does not declare.
     */
    private static Throwable unwrap(Throwable t) {
        Throwable current = t;
        // Example: an InvocationTargetException around an UndeclaredThrowableException around a
        // RESTError yields the RESTError. A wrapper with no cause is returned as itself.
        while ((current instanceof UndeclaredThrowableException || current instanceof InvocationTargetException)
            && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    @Override
    public String toString() {
        return "FusionTarget(" + resourceClass.getSimpleName() + " @ " + serviceName + ")";
    }
}
