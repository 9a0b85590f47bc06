/*
 * Holds an HTTP request's method, headers, optional body bytes and media type, with two views of
 * its query params: a read-only snapshot taken at construction and a concurrent mutable map that
 * starts with the same entries and is the one the pipeline edits. Headers and the snapshot are
 * wrapped read-only; a null input becomes one shared empty read-only map. For JSON, Jackson writes
 * only the annotated getters, and create rebuilds the request from the snapshot before it lays the
 * saved mutable params on top.
 */
package com.ixsadex.apollo.pipeline.query;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.jersey.internal.util.collection.ImmutableMultivaluedMap;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class Request {
    /**
     * One shared read-only empty map, used in place of null params or headers.
     */
    private static final MultivaluedMap<String, String> EmptyParams = new ImmutableMultivaluedMap<>(new MultivaluedHashMap<String, String>());

    private final MultivaluedMap<String, String> initialParams;
    private final MultivaluedMap<String, String> headers;
    private final String httpMethod;
    private final byte[] entityBytes;
    private final MediaType entityMediaType;

    /**
     * The working params; all parameter edits and lookups in this class go through this map, not
     * initialParams.
     */
    private final ConcurrentMultivaluedHashMap<String, String> mutableParams = new ConcurrentMultivaluedHashMap<>();

    private static final String INITIAL_PARAMS = "initialParams";
    private static final String HEADERS = "headers";
    private static final String HTTP_METHOD = "httpMethod";
    private static final String PARAMS = "params";
    private static final String ENTITY_BYTES = "entityBytes";
    private static final String ENTITY_MEDIA_TYPE = "entityMediaType";



    public Request(MultivaluedMap<String, String> queryParams,
                   MultivaluedMap<String, String> headers,
                   String httpMethod) {
        this(queryParams, headers, httpMethod, null, null);
    }

    /**
     * With null queryParams, the snapshot is the shared empty map and mutableParams stays empty.
     */
    public Request(MultivaluedMap<String, String> queryParams,
                   MultivaluedMap<String, String> headers,
                   String httpMethod,
                   byte[] entityBytes,
                   MediaType entityMediaType) {
        if (queryParams != null) {
            this.initialParams = new ImmutableMultivaluedMap<>(queryParams);
            mutableParams.putAll(queryParams);
        } else {
            this.initialParams = EmptyParams;
        }
        if (headers != null) {
            this.headers = new ImmutableMultivaluedMap<>(headers);
        } else {
            this.headers = EmptyParams;
        }
        this.httpMethod = httpMethod;
        this.entityBytes = entityBytes;
        this.entityMediaType = entityMediaType;
    }

    /**
     * The constructor first fills mutableParams from initialParams, and then the saved params
     * replace it key by key. With initial {q:[a]} and params {rows:[10]}, the result is {q:[a],
     * rows:[10]}, so a key that was removed before serializing comes back from the snapshot.
     */
    @JsonCreator
    public static Request create(@JsonProperty(INITIAL_PARAMS) MultivaluedHashMap initialParams,
                                 @JsonProperty(HEADERS) MultivaluedHashMap headers,
                                 @JsonProperty(PARAMS) MultivaluedHashMap mutableParams,
                                 @JsonProperty(HTTP_METHOD) String httpMethod,
                                 @JsonProperty(ENTITY_BYTES) byte[] entityBytes,
                                 @JsonProperty(ENTITY_MEDIA_TYPE) MediaType entityMediaType) {
        Request request = new Request(initialParams, headers, httpMethod, entityBytes, entityMediaType);
        if (mutableParams != null) {
            request.mutableParams.putAll(mutableParams);
        }
        return request;
    }

    public void addParam(String param, String value) {
        mutableParams.add(param, value);
    }

    public void putSingleParam(String param, String value) {
        mutableParams.putSingle(param, value);
    }

    /**
     * The lock makes the check-and-put atomic only against other code that synchronizes on this
     * map; the other mutators here do not lock.
     */
    public void putSingleParamIfAbsent(String param, String value) {
        synchronized (mutableParams) {
            if (!mutableParams.containsKey(param)) {
                mutableParams.putSingle(param, value);
            }
        }
    }

    /**
     * The values go into a new ArrayList, so later edits to the caller's list do not reach the
     * map; a null list throws NullPointerException.
     */
    public void putParams(String param, List<String> values) {
        mutableParams.put(param, new ArrayList<>(values));
    }

    public void putAll(MultivaluedMap<String, String> params) {
        mutableParams.putAll(params);
    }

    public void clearParams() {
        mutableParams.clear();
    }

    public boolean hasParam(String param) {
        return mutableParams.containsKey(param);
    }

    /**
     * Returns an empty list for a missing key, and otherwise a read-only view of the stored list.
     */
    @JsonIgnore
    public Collection<String> getParam(String param) {
        List<String> params = mutableParams.get(param);
        if (params == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(params);
    }

    @JsonIgnore
    public String getFirstParam(String param) {
        return mutableParams.getFirst(param);
    }

    public Collection<String>   removeParam(String param) {
        return mutableParams.remove(param);
    }

    /**
     * Unlike getFirstParam, this requires the param to exist with at least one value: a missing
     * key throws NullPointerException, and an empty list throws IndexOutOfBoundsException.
     */
    @JsonIgnore
    public String getFirstFieldValue(String param) {
        return mutableParams.get(param).get(0);
    }

    /**
     * Returns the live mutable map itself, which is also what Jackson writes as "params".
     */
    @JsonProperty(PARAMS)
    public MultivaluedMap<String, String> getParams() {
        return mutableParams;
    }

    /**
     * A new concurrent map with the same keys, so adding or removing keys in it leaves this
     * request untouched.
     */
    public MultivaluedMap<String, String> copyOfParams() {
        return mutableParams.copy();
    }

    @JsonProperty(HTTP_METHOD)
    public String getHttpMethod() {
        return httpMethod;
    }

    @JsonProperty(INITIAL_PARAMS)
    public MultivaluedMap<String, String> getInitialParams() {
        return initialParams;
    }

    @JsonProperty(ENTITY_BYTES)
    public byte[] getEntityBytes() {
        return entityBytes;
    }

    @JsonProperty(ENTITY_MEDIA_TYPE)
    public MediaType getEntityMediaType() {
        return entityMediaType;
    }

    @JsonProperty(HEADERS)
    public MultivaluedMap<String, String> getHeaders() {
        return headers;
    }
}
