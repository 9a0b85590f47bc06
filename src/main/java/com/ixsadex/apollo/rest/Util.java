/*
 * Client-side helpers that convert a JAX-RS response into one object or a list of objects using a
 * supplied Jackson mapper. Any non-200 response is turned into a RESTError instead. The entity may
 * arrive as a stream, a map, a list or an already-typed object, and each helper branches on which
 * one it gets. Unreadable streams and unsupported entity types are logged and yield null or an
 * empty list.
 */
package com.ixsadex.apollo.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {
    private static final Logger LOG = LoggerFactory.getLogger(Util.class);

    public static String stripTrailingSlash(String s) {
        // Removes at most one trailing slash, because the pattern is anchored to the end: "a/b//"
        // becomes "a/b/".
        return s.replaceAll("/$", "");
    }

    /**
     * A null response yields null. Any status other than 200, including 201 or 204, throws the
     * converted RESTError.
     */
    public static <T> T responseToPojo(Response response, Class<T> clazz, ObjectMapper objectMapper) throws RESTError {
        Object entity = response == null ? null : response.getEntity();
        if (response != null && response.getStatus() != 200) {
            throw responseToRESTError(response, objectMapper);
        }
        if (entity == null) {
            return null;
        }
        // An entity that already has the requested type is returned as is, without going through
        // the mapper.
        if (clazz.isInstance(entity)) {
            return (T)entity;
        }
        // A stream is parsed straight into clazz. If reading or parsing fails, the error is logged
        // and null is returned, the same result as when there is no entity.
        if (entity instanceof InputStream) {
            try {
                T result = objectMapper.readValue((InputStream) entity, clazz);
                return result;
            } catch (IOException e) {
                LOG.error("Could not convert Response to {} - {} due to IOException trying to read value", clazz.getName(), entity, e);
                return null;
            }
        }
        if (entity instanceof Map) {
            return objectMapper.convertValue(entity, clazz);
        }
        LOG.error("Could not convert Response to {} - {}", clazz.getName(), entity);
        return null;
    }

    /**
     * A null response, null entity, unreadable stream or unsupported entity type each give an
     * empty list rather than null.
     */
    public static <T> List<T> responseToListOfPojo(Response response, Class<T> clazz, ObjectMapper objectMapper) throws RESTError {
        if (response != null && response.getStatus() != 200) {
            throw responseToRESTError(response, objectMapper);
        }
        Object entity = response == null ? null : response.getEntity();
        List<T> res = new ArrayList<>();
        if (entity == null) {
            return res;
        }
        List<Object> listOfMaps;
        if (entity instanceof InputStream) {
            try {
                // The body is first read as a raw List of generic values, and the loop below then
                // converts each element to clazz.
                listOfMaps = objectMapper.readValue((InputStream) entity, List.class);
            } catch (IOException e) {
                LOG.error("Could not convert Response to {} - {} due to IOException trying to read value", clazz.getName(), entity, e);
                return res;
            }
        } else if (entity instanceof List) {
            listOfMaps = objectMapper.convertValue(entity, List.class);
        } else {
            LOG.error("Could not convert Response to {} - {}", clazz.getName(), entity);
            return res;
        }
        // A body of two JSON objects yields two clazz instances, in the same order.
        for (Object m : listOfMaps) {
            res.add(objectMapper.convertValue(m, clazz));
        }
        return res;
    }

    /**
     * The whole body is buffered first because it is parsed twice: once as a generic map to read
     * "type", then as the concrete error class. If it can't be read or parsed, the error carries
     * the response's status and the read failure as its cause.
     */
    public static RESTError responseToRESTError(Response response, ObjectMapper objectMapper) {
        try {
            Object entity = response.getEntity();
            // A non-stream entity is serialized back to JSON bytes, so both branches are parsed
            // from the same byte array.
            byte[] entityError = entity instanceof InputStream ? IOUtils.toByteArray((InputStream) entity)
                    : objectMapper.writeValueAsBytes(entity);
            Map<String, Object> restErrorMap = objectMapper.readValue(entityError, Map.class);
            // Only a type field equal to "RESTValidationError" selects the subclass; a missing or
            // different type falls back to a plain RESTError.
            if (restErrorMap != null && "RESTValidationError".equals(restErrorMap.get("type"))) {
                return objectMapper.readValue(entityError, RESTValidationError.class);
            }
            return objectMapper.readValue(entityError, RESTError.class);
        } catch (IOException e) {
            LOG.error("Couldn't read RESTError from response", e);
            return new RESTError(response.getStatusInfo(), Errors.General, e);
        }
    }
}
