/*
 * Turns calls on a JAX-RS annotated interface proxy into HTTP requests sent through a JAX-RS
 * client, then maps each response back to the method's declared return type. invoke finds the HTTP
 * verb from the method's annotations and sorts the arguments into path, query, header, context and
 * body values. It builds the URL from the service URL supplier plus the @Path templates, checks
 * the authorization context and adds its headers, then sends the request through
 * getResponseWithRetry. The status goes to statusCodeConsumer, the response headers replace the
 * contents of the shared headersOut map, and getDeserializedEntity returns the decoded body or the
 * raw Response, or throws a RESTError.
 */
package com.ixsadex.apollo.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.reflect.TypeToken;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.blobs.BlobHeaders;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.ObjectTypesWithIds;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.rest.StatusHelper;
import com.ixsadex.apollo.rest.providers.ObjectTypesWithIdsProvider;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.SyncFailsafe;

import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Not safe to share across threads: every invoke clears and refills the shared headersOut map
 * without locking, so concurrent calls would overwrite each other's response headers.
 */
@NotThreadSafe
public class ClientResourceProxy implements InvocationHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ClientResourceProxy.class);
    private final Client client;
    /**
     * Headers forwarded into every outgoing request, except those in HEADERS_TO_NOT_COPY; per-call
     * header and context arguments are added on top of them.
     */
    private final MultivaluedMap<String, String> headersIn;
    /**
     * Holds the response headers of the most recent call only; it is cleared before each refill.
     */
    private final MultivaluedMap<String, String> headersOut;
    private final MultivaluedMap<String, String> queryParams;
    /**
     * Receives the HTTP status before the body is decoded, so it also sees error statuses that end
     * in a thrown RESTError.
     */
    private final Consumer<Integer> statusCodeConsumer;
    /**
     * Queried on every invoke, so the base URL may differ from one call to the next.
     */
    private final Supplier<URL> serviceUrlSupplier;
    private final AuthorizationContext authorizationContext;

    /**
     * Stored upper-cased and compared against upper-cased keys, so the match ignores case.
     */
    private static final List<String> HEADERS_TO_NOT_COPY = Arrays.asList(
            "Transfer-Encoding".toUpperCase(),
            HttpHeaders.ACCEPT_ENCODING.toUpperCase()
    );

    /**
     * A stream body is probed up to this many bytes (64 KiB); if that many can be read, the
     * request is sent chunked instead of with a Content-Length.
     */
    public static final int CHUNK_BIGGER_THAN = 65536;

    public static final int DEFAULT_MAX_RETRIES = 3;
    public static final int DEFAULT_BACKOFF_DELAY_MS = 1000;
    public static final int DEFAULT_BACKOFF_MAX_DELAY_MS = 5000;

    /**
     * Only I/O, socket and JAX-RS processing failures are retried, at most 3 times after the first
     * attempt, with delays of about 1 s, 2 s and 4 s (capped at 5 s), each varied by a jitter
     * factor of 0.25.
     */
    private RetryPolicy failsafeRetryPolicy =
        new RetryPolicy()
            .retryOn(IOException.class, SocketException.class, ProcessingException.class)
            .withBackoff(DEFAULT_BACKOFF_DELAY_MS, DEFAULT_BACKOFF_MAX_DELAY_MS, TimeUnit.MILLISECONDS)
            .withJitter(.25)
            .withMaxRetries(DEFAULT_MAX_RETRIES);

    /**
     * A null queryParams becomes an empty map and a null authorization context becomes
     * AuthorizationContext.DEFAULT, so invoke needs no null checks; headersIn and headersOut are
     * kept by reference.
     */
    ClientResourceProxy(Client client,
                        MultivaluedMap<String, String> headersIn,
                        MultivaluedMap<String, String> headersOut,
                        MultivaluedMap<String, String> queryParams,
                        Supplier<URL> serviceUrlSupplier,
                        Consumer<Integer> statusCodeConsumer,
                        @Nullable AuthorizationContext authorizationContext) {
        this.client = client;
        this.headersIn = headersIn;
        this.headersOut = headersOut;
        this.queryParams = queryParams != null ? queryParams : new MultivaluedHashMap<>();
        this.serviceUrlSupplier = serviceUrlSupplier;
        this.statusCodeConsumer = statusCodeConsumer;
        this.authorizationContext = (authorizationContext == null) ? AuthorizationContext.DEFAULT : authorizationContext;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        // The proxy's first interface is the resource interface; its @Path, @Produces, @Consumes
        // and the authorization check are all resolved against it.
        Class<?> proxyIfc = proxy.getClass().getInterfaces()[0];

        Type actualMethodReturnType = getActualReturnType(method, proxyIfc);
        // Verb annotations such as GET carry @HttpMethod on their own type, so a lookup on the
        // method itself usually finds nothing and the loop below checks each annotation's type; if
        // none matches, httpMethod stays null.
        String httpMethod = getHttpMethodName(method);
        if (httpMethod == null) {
            for (Annotation ann : method.getAnnotations()) {
                httpMethod = getHttpMethodName(ann.annotationType());
                if (httpMethod != null) {
                    break;
                }
            }
        }

        MultivaluedMap<String, String> headers = new MultivaluedHashMap<>();
        // Forwarded headers go in first so that header and context arguments can add to or replace
        // them.
        copyIncomingHeaders(headers);

        Map<String, Object> pathParams = new LinkedHashMap<>();
        MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();

        // start off with any query params set on this proxy
        queryParams.putAll(this.queryParams);

        AuthorizationContext localAuthContext = null;

        Annotation[][] paramAnns = method.getParameterAnnotations();

        Object foundEntity = null;
        Type entityType = null;
        String contentTypeAsParam = null;
        // Tracked so that an explicit Accept, whether forwarded or passed as an argument, stops
        // the @Produces default from being applied later.
        boolean acceptHeaderWasSet = headers.keySet()
            .stream()
            .anyMatch(key -> key.equalsIgnoreCase(HttpHeaders.ACCEPT));

        // Each parameter is classified by its javax.ws.rs annotations; a parameter with none is
        // the request body, and if several have none the last one wins.
        for (int i = 0; i < paramAnns.length; i++) {

            // collect the JAX-RS annotations of this param, keyed by annotation type
            Map<Class, Annotation> anns  = new HashMap<>();
            for (Annotation ann : paramAnns[i]) {
                // Only javax.ws.rs annotations count, so a parameter carrying only other
                // annotations, such as javax.annotation ones, is still treated as the body.
                if (ann.annotationType().getCanonicalName().startsWith("javax.ws.rs")) {
                    anns.put(ann.annotationType(), ann);
                }
            }

            Object value = args[i];
            if (anns.isEmpty()) {
                // must be an entity object
                entityType = method.getGenericParameterTypes()[i];
                foundEntity = value;
            } else {

                // don't add null values, but also provide default value support from the @DefaultValue annotation
                if (value == null) {
                    // The default is used only for a null argument and is a string, so a null
                    // parameter with @DefaultValue("10") is sent as "10".
                    Annotation ann = anns.get(DefaultValue.class);
                    if (ann != null) {
                        value = ((DefaultValue) ann).value();
                    }
                }

                // A null argument without a default is dropped, so no empty path, query or header
                // value is produced.
                if (value != null) {
                    Annotation ann;
                    // When a parameter carries several kinds, path wins over query, query over
                    // header, and header over context.
                    if ( (ann = anns.get(PathParam.class)) != null) {
                        pathParams.put(((PathParam) ann).value(), value);
                    } else if ( (ann = anns.get(QueryParam.class)) != null) {
                        // A collection becomes repeated params: an argument [1, 2] for "ids"
                        // yields ids=1 and ids=2.
                        if (value instanceof Collection) {
                            for (Object item : (Collection) value) {
                                queryParams.add(((QueryParam) ann).value(), item.toString());
                            }
                        } else {
                            queryParams.add(((QueryParam) ann).value(), value.toString());
                        }
                    } else if ( (ann = anns.get(HeaderParam.class)) != null) {
                        // An empty list adds no header; list items are converted with
                        // String.valueOf, so a null item becomes "null".
                        if (value != null && !(value instanceof List && ((List) value).isEmpty())) {
                            if (value instanceof List) {
                                headers.addAll(((HeaderParam) ann).value(),
                                    (List<String>) ((List) value).stream().map(String::valueOf).collect(Collectors.toList()));
                            } else {
                                headers.add(((HeaderParam) ann).value(), value.toString());
                            }
                            // don't want to force the Accept if the caller sent in one (in case it differs from the Produces)
                            if (((HeaderParam) ann).value().equalsIgnoreCase(HttpHeaders.ACCEPT)) {
                                acceptHeaderWasSet = true;
                            }
                        }

                        // if this is the content-type being set here, then we'll use to set on the entity
                        if (((HeaderParam) ann).value().equalsIgnoreCase(HttpHeaders.CONTENT_TYPE)) {
                            // This value later takes precedence over @Consumes as the body's
                            // content type, even when it is not forwarded as a list header.
                            contentTypeAsParam = value.toString();
                        }
                    } else if (anns.containsKey(Context.class)) {
                        // Project types are matched by exact class, so a subclass falls through to
                        // the debug log, while UriInfo and HttpHeaders are matched by instanceof.
                        if (value.getClass().equals(RequestParams.class)) {
                            // putAll replaces any query param of the same name collected so far,
                            // including proxy-level ones.
                            queryParams.putAll((RequestParams) value);
                        } else if (value instanceof UriInfo) {
                            queryParams.putAll(((UriInfo) value).getQueryParameters());
                        } else if (value instanceof HttpHeaders) {
                            HttpHeaders inBoundHeaders = (HttpHeaders) value;
                            // putAll replaces same-named headers, including forwarded ones.
                            headers.putAll(inBoundHeaders.getRequestHeaders());
                        } else if (value.getClass().equals(BlobMetadata.class)) {
                            ((BlobMetadata) value).forEach( (mKey, mValue) -> {
                                // Each metadata entry becomes one header whose name gets
                                // BlobHeaders' prefix; putSingle replaces any earlier value.
                                headers.putSingle(BlobHeaders.addPrefix(mKey), mValue);
                            });
                        } else if (value.getClass().equals(BlobFilterParams.class)) {
                            ((BlobFilterParams) value).forEach(queryParams::putSingle);
                        } else if (value.getClass().equals(AuthorizationContext.class)) {
                            // don't add to the query params or headers since we will do that after this loop
                            localAuthContext = (AuthorizationContext) value;
                        } else if (value.getClass().equals(ObjectTypesWithIds.class)) {
                            // Replaces same-named query params with the provider's conversion of
                            // the object types and ids.
                            queryParams.putAll(ObjectTypesWithIdsProvider.convertToQueryParams((ObjectTypesWithIds) value));
                        } else {
                            LOG.debug("Ignoring unknown @Context param: " + value.getClass());
                        }
                    }
                }
            }
        }

        String uri = serviceUrlSupplier.get().toURI().toString();

        // The path is built from the service URL, then the interface's @Path, then the method's
        // @Path.
        UriBuilder builder = UriBuilder.fromUri(uri);
        // build request URL path with path params
        builder.path(proxyIfc);

        // UriBuilder.path(Method) rejects a method without @Path, so it is only applied when the
        // annotation is present.
        Path methodPath = method.getAnnotation(Path.class);
        if (methodPath != null) {
            builder.path(method);
        }

        // With encodeSlashInPath false, a template value "a/b" stays as two segments; for other
        // interfaces it is encoded as "a%2Fb".
        if (proxyIfc.equals(GenericProxyResource.class)) {
            // the path template has slashes that shouldn't be encoded
            uri = builder.buildFromMap(pathParams, false).toString();
        } else {
            uri = builder.buildFromMap(pathParams).toString();
        }

        LOG.debug("Final URI for resource proxy request: {}", uri);

        // An AuthorizationContext passed as an argument takes precedence over the one given to the
        // constructor.
        if (localAuthContext == null) {
            localAuthContext = authorizationContext;
        }

        // The values are in parameter order because pathParams is a LinkedHashMap filled in
        // argument order.
        Object[] pathArgs = pathParams.values().toArray(new Object[0]);
        if (localAuthContext.isAuthorized(proxyIfc, method.getName(), pathArgs)) {
            // copies the authorization context's headers into the request
            headers.putAll(localAuthContext.toStringHeaders());
        } else {
            // A denied call fails with a 401 RESTError before any request is sent.
            throw new RESTError(Response.Status.UNAUTHORIZED, Errors.General,
                    "You are not authorized to perform this request: "+httpMethod+" "+uri);
        }

        // copies the requestId so calls to other services from this one are associated
        String requestId = MDC.get("requestId");
        if (requestId != null) {
            // put replaces any forwarded value of this header.
            headers.put("fusion-request-id", Collections.singletonList(requestId));
        }

        // encode query params for the path to avoid choking on special characters such as spaces
        uri = addQueryParams(queryParams, uri);

        LOG.debug("Final URI with query params for resource proxy request: {}", uri);

        WebTarget target = client.target(uri);

        Invocation.Builder b = target.request();

        // Each value is added separately, so a header with several values is sent once per value.
        for (String name : headers.keySet()) {
            for (Object value : headers.get(name)) {
                LOG.debug("++++> Req: "+name+": "+value);
                b = b.header(name, value);
            }
        }

        // A method-level @Produces wins over the interface's, and all of its media types are sent
        // as Accept.
        if (!acceptHeaderWasSet) {
            // defaulting Accept to the Produces mediaType if present
            Produces produces = method.getAnnotation(Produces.class);
            if (produces == null) produces = proxyIfc.getAnnotation(Produces.class);
            if (produces != null && produces.value().length > 0) {
                b = b.accept(produces.value());
            }
        }

        Optional<Entity> entity;
        // The content type comes from, in order, a Content-Type header argument, then the first
        // @Consumes value (method before interface), then any Content-Type among the collected
        // headers; with none of these the call fails before sending.
        if (foundEntity != null) {
            // need to figure out the content type from Consumes or existing headers
            Consumes consumes = method.getAnnotation(Consumes.class);
            if (consumes == null) consumes = proxyIfc.getAnnotation(Consumes.class);
            String contentType = null;
            if (consumes != null && consumes.value().length > 0) {
                contentType = consumes.value()[0];
            }

            if (contentTypeAsParam != null) {
                contentType = contentTypeAsParam;
            }

            if (contentType == null) {
                for (String h : headers.keySet()) {
                    if (h.equalsIgnoreCase(HttpHeaders.CONTENT_TYPE)) {
                        contentType = headers.getFirst(h);
                        break;
                    }
                }
            }

            if (contentType == null) {
                throw new IllegalStateException("Could not determine content type of entity, cannot construct request");
            }

            // A parameterized body type such as List<Foo> is wrapped in GenericEntity so the
            // message writer sees the element type, not just the raw List.
            if (entityType instanceof ParameterizedType) {
                entity = Optional.of(Entity.entity(new GenericEntity<>(foundEntity, entityType), contentType));
            } else {
                entity = Optional.of(Entity.entity(foundEntity, contentType));
            }
        } else {
            entity = Optional.absent();
        }

        GenericType responseGenericType = new GenericType(actualMethodReturnType);

        if (entity.isPresent()) {
            LOG.debug("++++> Entity: variant=" + entity.get().getVariant() + ", annotations=" + entity.get().getAnnotations());
        }

        // A stream is probed by marking, reading ahead and resetting; streams without mark support
        // are wrapped in a BufferedInputStream. A 10 KB stream reads 10240 < 65536 bytes and keeps
        // normal processing, while a 1 MB stream reaches 65536 and is sent chunked.
        if (entity.isPresent() && entity.get().getEntity() instanceof InputStream) {
            InputStream is = (InputStream) entity.get().getEntity();
            InputStream bis;
            if (is.markSupported()) {
                bis = is;
            } else {
                bis = new BufferedInputStream(is);
            }
            bis.mark(CHUNK_BIGGER_THAN);
            long skipped = IOUtils.skip(bis, CHUNK_BIGGER_THAN);
            if (skipped == CHUNK_BIGGER_THAN) {
                // for input streams of at least 64K, we chunk the request body
                b = b.property("jersey.config.client.request.entity.processing", RequestEntityProcessing.CHUNKED);

                // invoke this to remove the content length header
                b = b.header(HttpHeaders.CONTENT_LENGTH, null);
            }

            // reset so we can read the entire stream during the real request
            bis.reset();

            // Rebuilt around bis, which may be a new buffered wrapper, keeping the media type
            // chosen above.
            entity = Optional.of(Entity.entity(bis, entity.get().getMediaType()));
        }

        // POST, PATCH and stream bodies are sent once; other requests may be retried by the
        // policy.
        Response resp = getResponseWithRetry(httpMethod, b, entity);

        LOG.debug("<++++ Rsp: Headers: "+resp.getHeaders());
        statusCodeConsumer.accept(resp.getStatus());

        // Cleared first, so headers from an earlier response never linger.
        headersOut.clear();
        headersOut.putAll(resp.getStringHeaders());

        // A non-2xx status surfaces here as a thrown RESTError, after the status and headers have
        // already been reported.
        Object resultingEntity = getDeserializedEntity(responseGenericType, resp);

        // The raw Response is returned only when the method declares Response; otherwise the
        // decoded body is returned, or null for a 2xx response without a body.
        if (resultingEntity instanceof RESTError || !responseGenericType.getRawType().equals(javax.ws.rs.core.Response.class)) {
            return resultingEntity;
        } else {
            return resp;
        }
    }

    /**
     * Each incoming header not in HEADERS_TO_NOT_COPY is copied with its value list, comparing
     * upper-cased names.
     */
    private void copyIncomingHeaders(MultivaluedMap<String, String> headers)
    {
        for(Map.Entry<String, List<String>> e : headersIn.entrySet()) {
            if (!HEADERS_TO_NOT_COPY.contains(e.getKey().toUpperCase())) {
                headers.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Subclasses may configure Failsafe using different values but still mostly fall back on the behavior of this class
     * @param failsafe   a Failsafe instance
     * @return A SyncFailsafe based on the specified one but configured with some error handlers.
     */
    protected SyncFailsafe<?> configure(SyncFailsafe<?> failsafe)
    {
        // The hooks only log; whether and when to retry is decided by the policy passed to
        // Failsafe.with.
        return failsafe
            .onFailedAttempt((result, failure, context) -> LOG.info("Failed attempt number " + context.getExecutions(), failure))
            .onRetriesExceeded(failure -> LOG.info("Exceeded max retry number " + DEFAULT_MAX_RETRIES + " after failure", failure))
            .onRetry((result, failure, context) -> LOG.info("Retrying after failure "+failure.getMessage() + ", attempt #" + (context.getExecutions()+1)));
    }


    @VisibleForTesting
    Response getResponseWithRetry(String httpMethod, Invocation.Builder b, Optional<Entity> entity) {

        // Do not retry POST or PATCH requests because they may not be idempotent.
        // Also do not retry streams, as they cannot be re-read.
        if ("POST".equalsIgnoreCase(httpMethod) || "PATCH".equalsIgnoreCase(httpMethod)
            || (entity.isPresent() && entity.get().getEntity() instanceof InputStream)) {
            return getResponse(httpMethod, b, entity);
        }

        Response resp;
        try {
            // Each attempt reuses the same Invocation.Builder and entity; failures outside the
            // policy's retryOn list end the retries at once.
            resp = configure(Failsafe.with(failsafeRetryPolicy))
                .get((ctx) -> {
                try {
                    LOG.debug("FusionTarget attempt #"+ctx.getExecutions());
                    return getResponse(httpMethod, b, entity);
                } catch (Throwable t) {
                    LOG.debug("Encountered exception on attempt #"+ctx.getExecutions(), t);
                    // Propagate the exception for Failsafe to handle the retry.
                    throw t;
                }
            });
        } catch (FailsafeException e) {
            // Throwables.propagate rethrows unchecked causes as they are and wraps checked ones in
            // a RuntimeException, so the line after it is never reached.
            Throwable t = e.getCause();

            // Here, only cause exceptions from the failsafeRetryPolicy should be thrown.
            // In that case, throw the exception as is.
            // All other runtime exceptions should be propagated as per usual.
            Throwables.propagate(t);

            // This line should never be reached.
            throw new IllegalStateException("Should not get here");
        }
        return resp;
    }

    @VisibleForTesting
    protected Response getResponse(String httpMethod, Invocation.Builder b, Optional<Entity> entity) {

        Response resp;
        if (entity.isPresent()) {
            resp = b.method(httpMethod, entity.get());
        } else {
            resp = b.method(httpMethod);
        }

        return resp;
    }

    public static String addQueryParams(MultivaluedMap<String, String> queryParams, String uri) throws UnsupportedEncodingException {
        StringBuilder queryString = new StringBuilder();
        for (Map.Entry<String, List<String>> param : queryParams.entrySet()) {
            for (String value : param.getValue()) {
                if (queryString.length() > 0) {
                    queryString.append("&");
                }
                queryString.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                queryString.append("=");
                queryString.append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        // only append the query string if it's not empty
        if (queryString.length() > 0) {
            uri += "?" + queryString.toString();
        }
        return uri;
    }

    /**
     * A 2xx response with a body yields the raw Response or the decoded entity. A non-2xx response
     * with a body throws the RESTError read from it, or a JsonMapping RESTError with the body
     * text. A 2xx response without a body, or a 204, yields null, and any other case throws an
     * Unknown RESTError. The response is closed on exit unless a raw Response was requested, in
     * which case the caller then owns it.
     */
    static public Object getDeserializedEntity(GenericType responseGenericType, Response resp) throws RESTError, IOException {

        try {
            // create local references to status and status family because we set them on the RESTError before
            // throwing it back up the stack
            int statusCode = resp.getStatus();
            Response.StatusType status = StatusHelper.fromStatusCode(statusCode);
            Response.Status.Family family = StatusHelper.getFamily(statusCode);
            // if there's content we'll try to deserialize it
            if (resp.hasEntity() && status != Response.Status.NO_CONTENT) {
                // Buffering lets the body be read twice, such as again as a String after a failed
                // RESTError read.
                if (!responseGenericType.getRawType().equals(Response.class)) {
                    // buffer for consumption if not returning raw response
                    resp.bufferEntity();
                }

                // 2xx response
                if (family.equals(Response.Status.Family.SUCCESSFUL)) {
                    if (responseGenericType.getRawType().equals(Response.class)) {
                        return resp;
                    }

                    return resp.readEntity(responseGenericType);
                } else {
                    if (responseGenericType.getRawType().equals(Response.class)) {
                        // must buffer the response so we can consume it twice
                        resp.bufferEntity();
                    }

                    // try to deserialize a error payload into a RESTError which is what we expect the server to send back
                    try {
                        // The parsed error is thrown right away; the next catch rethrows it so the
                        // general Exception handler does not treat it as a parse failure.
                        RESTError error = resp.readEntity(RESTError.class);
                        throw error;
                    } catch (RESTError restError) {
                        throw restError;
                    } catch (Exception exc) {
                        // not a RESTError of JSON format for us to deserialize
                        String responseAsString = resp.readEntity(String.class);
                        // This second read works only because the entity was buffered above.
                        throw new RESTError(status,
                                Errors.JsonMapping,
                                "Could not deserialize error entity into RESTError: " + responseAsString,
                                exc);
                    }
                }
            } else if (status.getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                // success but no content, so don't try deserializing the result
                return null;
            } else {
                // got a failure status code, but no error payload to deserialize into a RESTError
                throw new RESTError(status, Errors.Unknown, "Got a non-successful status code, but no error: " + resp.toString());
            }
        } finally {
            // A raw Response is left open so that the caller can still read its entity.
            if (!responseGenericType.getRawType().equals(Response.class)) {
                resp.close();
            }
        }
    }

    private static String getHttpMethodName(AnnotatedElement ae) {
        HttpMethod a = ae.getAnnotation(HttpMethod.class);
        return a == null ? null : a.value();
    }

    public Supplier<java.net.URL> getServiceUrlSupplier() {
        return serviceUrlSupplier;
    }

    /**
     * Returns the service URL of a proxy handled by a ClientResourceProxy, or "(unknown)" for any
     * other object; a failing supplier is rethrown unchecked.
     */
    public static String getUrlFromProxyInstance(Object service) {
        if (Proxy.isProxyClass(service.getClass())) {
            InvocationHandler invocationHandler = Proxy.getInvocationHandler(service);
            if (invocationHandler instanceof ClientResourceProxy) {
                try {
                    return ((ClientResourceProxy) invocationHandler).getServiceUrlSupplier().get().toString();
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                }
            }
        }
        return "(unknown)";
    }

    public static Type getActualReturnType(Method method, Class<?> clazz) {

        // Void methods return Void.TYPE directly, with no resolution.
        if (method.getGenericReturnType() == Void.TYPE) {
            return Void.TYPE;
        }

        // resolve type variables of the return type against the proxied interface
        Type resolvedType = TypeToken.of(clazz).resolveType(method.getGenericReturnType()).getType();
        // If the interface extends Base<Foo> and the method returns a type variable T, the
        // resolved type is Foo.
        Preconditions.checkNotNull(resolvedType, "Should not get a null type here");
        return resolvedType;
    }
}
