/*
 * Holds response headers in its own map, an optional status code, and the inner search response,
 * with initialEntity pointing to the same object. Only the headers are written to JSON, so create
 * rebuilds a Response with no inner response, no entity and an empty status code.
 */
package com.ixsadex.apollo.pipeline.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.solr.response.AbstractResponse;

import java.util.Optional;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

public class Response {
    private static final String HEADERS = "headers";

    private Optional<Integer> statusCode = Optional.empty();
    private final MultivaluedMap<String, String> headers = new MultivaluedHashMap<>();

    @JsonIgnore
    @Deprecated
    public Object initialEntity;

    @JsonIgnore
    private AbstractResponse innerResponse;

    /**
     * Headers are copied into this object's own map, and a null headers map leaves it empty.
     */
    public Response(MultivaluedMap<String, String> headers, AbstractResponse response) {
        if (headers != null) {
            this.headers.putAll(headers);
        }
        this.innerResponse = response;
        this.initialEntity = this.innerResponse;
    }

    /**
     * The entity is cast to AbstractResponse, so any other non-null type throws
     * ClassCastException.
     */
    @Deprecated
    public Response(MultivaluedMap<String, String> headers, Object entity) {
        this(headers, (AbstractResponse) entity);
    }

    public AbstractResponse getInnerResponse() {
        return innerResponse;
    }

    @JsonCreator
    public static Response create(@JsonProperty(HEADERS) MultivaluedHashMap headers) {
        return new Response(headers, (AbstractResponse) null);
    }

    @JsonProperty(HEADERS)
    public MultivaluedMap<String, String> getHeaders() {
        return headers;
    }

    /**
     * Once set, the status code stays present; there is no way to clear it.
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = Optional.of(statusCode);
    }

    @JsonIgnore
    public Optional<Integer> getStatusCode() {
        return statusCode;
    }
}
