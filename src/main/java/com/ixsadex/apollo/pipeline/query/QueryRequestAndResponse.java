/*
 * Bundles one incoming request with an optional response and its timing, and exposes both to the
 * aggregation code as a flat set of dotted field names. A name is resolved in a fixed order: exact
 * names (HTTP method, response entity, total time) are checked first, and then the prefixes for
 * request headers, request params and response headers; the text after the prefix and its dot is
 * the map key. Every read, write and removal method repeats this dispatch, and names that match
 * nothing are ignored. Instances start from newRequest with no response, and withResponse produces
 * a new instance that reuses the same Request.
 */
package com.ixsadex.apollo.pipeline.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.common.Copyable;
import com.ixsadex.apollo.solr.response.AbstractResponse;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

public class QueryRequestAndResponse implements Aggregatable, Copyable<QueryRequestAndResponse> {

    /**
     * A null request is refused with IllegalStateException, while a null response just becomes an
     * absent Optional.
     */
    private QueryRequestAndResponse(Request req, Response resp) {
        if (req == null) {
            throw new IllegalStateException("Request cannot be null");
        }
        request = req;
        response = Optional.fromNullable(resp);
    }

    public final Request request;
    public final Optional<Response> response;

    /**
     * Only startTime gets the -1 initializer; totalTime starts at the long default of 0.
     */
    public long totalTime, startTime = -1;

    /**
     * Leaves this instance untouched and returns a new one that shares this Request object;
     * startTime is not carried over, so the result has -1.
     */
    public QueryRequestAndResponse withResponse(MultivaluedMap<String, String> headers, AbstractResponse response, long totalTime) {
        Response resp = new Response(headers, response);
        return create(request, resp, totalTime);
    }

    public static QueryRequestAndResponse newRequest(MultivaluedMap<String, String> queryParams,
                                                     MultivaluedMap<String, String> headers,
                                                     String httpMethod) {
        // Same as the five-argument form with no body bytes and no media type.
        return newRequest(queryParams, headers, httpMethod, null, null);
    }

    public static QueryRequestAndResponse newRequest(MultivaluedMap<String, String> queryParams,
                                                     MultivaluedMap<String, String> headers,
                                                     String httpMethod,
                                                     byte[] entityBytes,
                                                     MediaType entityMediaType) {
        Request req = new Request(queryParams, headers, httpMethod, entityBytes, entityMediaType);
        return new QueryRequestAndResponse(req, null);
    }

    /**
     * Jackson entry point, also used by withResponse; only totalTime is copied in, and startTime
     * stays at -1.
     */
    @JsonCreator
    public static QueryRequestAndResponse create(@JsonProperty("request") Request req,
                                                 @JsonProperty("response") Response resp,
                                                 @JsonProperty("totalTime") long totalTime) {
        QueryRequestAndResponse inst = new QueryRequestAndResponse(req, resp);
        inst.totalTime = totalTime;
        return inst;
    }

    /**
     * Builds fresh header and param maps for the copy, but the body bytes array and the inner
     * response object are passed by reference. Neither totalTime nor startTime is set, so the copy
     * reads 0 and -1.
     */
    @Override
    public QueryRequestAndResponse copyOf() {

        MultivaluedMap<String, String> paramsCopy = new MultivaluedHashMap<>();
        // The source here is the request's current mutable params, so these become both the
        // initial and the mutable params of the copied request.
        paramsCopy.putAll(request.getParams());

        MultivaluedMap<String, String> headersCopy = new MultivaluedHashMap<>();
        headersCopy.putAll(request.getHeaders());

        Request reqCopy = new Request(paramsCopy, headersCopy, request.getHttpMethod(), request.getEntityBytes(), request.getEntityMediaType());

        Response respCopy;
        if (response.isPresent()) {
            MultivaluedMap<String, String> headersOutCopy = new MultivaluedHashMap<>();
            headersOutCopy.putAll(response.get().getHeaders());
            // A new Response copies the headers and the inner response; the status code is not
            // passed on, so the copy's is empty.
            respCopy = new Response(headersOutCopy, response.get().getInnerResponse());
        } else {
            respCopy = null;
        }

        return new QueryRequestAndResponse(reqCopy, respCopy);
    }

    /**
     * The prefix forms take a key after one more dot, for example "request.headers.Accept" or
     * "request.params.q".
     */
    public static final String REQUEST = "request.";
    public static final String REQUEST_PARAMS = REQUEST + "params";
    public static final String REQUEST_HEADERS = REQUEST + "headers";
    public static final String REQUEST_HTTP_METHOD = REQUEST + "httpMethod";
    public static final String RESPONSE = "response.";
    public static final String RESPONSE_HEADERS = RESPONSE + "headers";
    public static final String RESPONSE_ENTITY = RESPONSE + "entity";
    public static final String TOTAL_TIME = "totalTime";

    @Override
    public List<Object> getFieldValues(String field) {
        List<Object> res = null;
        if (field.equals(REQUEST_HTTP_METHOD)) {
            // The method may be null, and the result is then a one-element list that holds null.
            res = Collections.singletonList(request.getHttpMethod());
        } else if (field.equals(RESPONSE_ENTITY)) {
            Response r = response.orNull();
            if (r != null && r.initialEntity != null) {
                res = Collections.singletonList(r.initialEntity);
            }
        } else if (field.equals(TOTAL_TIME)) {
            // Autoboxed to a Long inside the single-element list.
            res = Collections.singletonList(totalTime);

        } else if (field.startsWith(REQUEST_HEADERS)) {
            field = field.substring(REQUEST_HEADERS.length() + 1);
            res = (List) request.getHeaders().get(field);

        } else if (field.startsWith(REQUEST_PARAMS)) {
            field = field.substring(REQUEST_PARAMS.length() + 1);
            res = (List) request.getParams().get(field);

        } else if (field.startsWith(RESPONSE_HEADERS)) {
            field = field.substring(RESPONSE_HEADERS.length() + 1);
            Response r = response.orNull();
            if (r != null) {
                res = (List) r.getHeaders().get(field);
            }
        }

        if (res == null) {
            res = Collections.emptyList();
        }

        return res;
    }

    @Override
    public Object getFirstFieldValue(String field) {
        List<Object> lst = getFieldValues(field);
        if (lst.isEmpty()) return null;
        else return lst.get(0);
    }

    @Override
    public Aggregatable removeFields(String field) {
        if (field.equals(REQUEST_HTTP_METHOD)) {
            // read-only
        } else if (field.equals(RESPONSE_ENTITY)) {
            // read-only
        } else if (field.equals(TOTAL_TIME)) {
            totalTime = 0;

        } else if (field.startsWith(REQUEST_HEADERS)) {
            field = field.substring(REQUEST_HEADERS.length() + 1);
            request.getHeaders().remove(field);

        } else if (field.startsWith(REQUEST_PARAMS)) {
            field = field.substring(REQUEST_PARAMS.length() + 1);
            request.getParams().remove(field);

        } else if (field.startsWith(RESPONSE_HEADERS)) {
            field = field.substring(RESPONSE_HEADERS.length() + 1);
            Response r = response.orNull();
            if (r != null) {
                r.getHeaders().remove(field);
            }
        }
        return this;
    }

    @Override
    public Aggregatable setField(String field, Object value) {
        if (field.equals(REQUEST_HTTP_METHOD)) {
            // read-only
        } else if (field.equals(RESPONSE_ENTITY)) {
            // read-only
        } else if (field.equals(TOTAL_TIME)) {
            totalTime = Long.parseLong(String.valueOf(value));

        } else if (field.startsWith(REQUEST_HEADERS)) {
            field = field.substring(REQUEST_HEADERS.length() + 1);
            request.getHeaders().putSingle(field, String.valueOf(value));

        } else if (field.startsWith(REQUEST_PARAMS)) {
            field = field.substring(REQUEST_PARAMS.length() + 1);
            request.getParams().putSingle(field, String.valueOf(value));

        } else if (field.startsWith(RESPONSE_HEADERS)) {
            field = field.substring(RESPONSE_HEADERS.length() + 1);
            Response r = response.orNull();
            if (r != null) {
                r.getHeaders().putSingle(field, String.valueOf(value));
            }
        }
        return this;
    }

    @Override
    public Aggregatable setFields(String field, Collection<?> values) {
        if (values == null || values.isEmpty()) {
            // nothing to set
        } else {
            removeFields(field);
            for (Object o : values) {
                addField(field, o);
            }
        }
        return this;
    }

    @Override
    public Aggregatable addField(String field, Object value) {
        if (field.equals(REQUEST_HTTP_METHOD)) {
            // read-only
        } else if (field.equals(RESPONSE_ENTITY)) {
            // read-only
        } else if (field.equals(TOTAL_TIME)) {
            totalTime = Long.parseLong(String.valueOf(value));

        } else if (field.startsWith(REQUEST_HEADERS)) {
            field = field.substring(REQUEST_HEADERS.length() + 1);
            request.getHeaders().add(field, String.valueOf(value));

        } else if (field.startsWith(REQUEST_PARAMS)) {
            field = field.substring(REQUEST_PARAMS.length() + 1);
            request.getParams().add(field, String.valueOf(value));

        } else if (field.startsWith(RESPONSE_HEADERS)) {
            field = field.substring(RESPONSE_HEADERS.length() + 1);
            Response r = response.orNull();
            if (r != null) {
                r.getHeaders().add(field, String.valueOf(value));
            }
        }
        return this;
    }

    @Override
    public Aggregatable addFields(String field, Collection<?> values) {
        if (values == null || values.isEmpty()) {
            // nothing to add
        } else {
            for (Object o : values) {
                addField(field, o);
            }
        }
        return this;
    }

    @Override
    public Aggregatable clear() {
        return this;
    }


    @Override
    public Set<String> getFieldNames() {
        Set<String> res = new HashSet<>();

        res.add(TOTAL_TIME);

        if (request.getHttpMethod() != null) res.add(REQUEST_HTTP_METHOD);
        for (String s : request.getHeaders().keySet()) {
            res.add(REQUEST_HEADERS + "." + s);
        }
        // Param names come from the initial params, so a param added later is not listed, and one
        // removed later still is.
        for (String s : request.getInitialParams().keySet()) {
            res.add(REQUEST_PARAMS + "." + s);
        }

        Response r = response.orNull();
        if (r != null) {
            if (r.initialEntity != null) res.add(RESPONSE_ENTITY);
            for (String s : r.getHeaders().keySet()) {
                res.add(RESPONSE_HEADERS + "." + s);
            }
        }

        return res;
    }
}
