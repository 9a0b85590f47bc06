/*
 * Writes MetricResponse bodies as JSON. Each response's rate unit, duration unit and sample flag
 * form a MetricsModule key, which selects a cached ObjectMapper that has that module registered.
 * The response's pretty flag then picks a compact or pretty writer. The body written is the metric
 * registry when it is set, and the metrics list otherwise. Cache-Control headers are added before
 * the body is written.
 */
package com.ixsadex.apollo.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixsadex.apollo.common.jackson.MetricsModule;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.MetricResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class MetricResponseWriter implements MessageBodyWriter<MetricResponse> {
    /**
     * A cache of MetricsModule to ObjectMapper.
     * Each ObjectMapper has its MetricsModule registered, so one mapper is kept per module.
     */
    protected static final LoadingCache<MetricsModule, ObjectMapper> objectMappers =
            CacheBuilder.newBuilder()
                    .initialCapacity(1)
                    .maximumSize(100)
                    .build(new CacheLoader<MetricsModule, ObjectMapper>() {
                        // Runs only on a cache miss. Since writeTo builds a new module instance on
                        // every request, a hit depends on MetricsModule's equals and hashCode
                        // matching modules built from the same settings.
                        @Override
                        public ObjectMapper load(MetricsModule key) throws Exception {
                            ObjectMapper newOm = ObjectMapperFactory.create();
                            newOm.registerModule(key);
                            return newOm;
                        }
                    });

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Accepts MetricResponse and its subclasses and leaves every other type to other writers.
        return MetricResponse.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(MetricResponse metrics, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Returning -1 reports the body length as unknown in advance.
        return -1;
    }

    @Override
    public void writeTo(MetricResponse metrics, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        // Disable caching of the metrics response
        httpHeaders.add(HttpHeaders.CACHE_CONTROL, "must-revalidate");
        // add is used rather than a single put, so the three directives become three separate
        // Cache-Control values instead of each one overwriting the last.
        httpHeaders.add(HttpHeaders.CACHE_CONTROL, "no-cache");
        httpHeaders.add(HttpHeaders.CACHE_CONTROL, "no-store");
        // Two requests with the same rate unit, duration unit and sample flag share one mapper,
        // while changing any one of the three selects or loads a different mapper.
        ObjectMapper mapper = getObjectMapper(new MetricsModule(metrics.getRateUnit(), metrics.getDurationUnit(), metrics.isShowSamples()));
        ObjectWriter writer = getWriter(mapper, metrics.isPretty());
        // When both are present the registry takes precedence, and the list is written only when
        // the registry is null.
        if (metrics.getMetricRegistry() != null) {
            writer.writeValue(entityStream, metrics.getMetricRegistry());
        } else {
            writer.writeValue(entityStream, metrics.getMetricsList());
        }
    }

    private ObjectMapper getObjectMapper(MetricsModule module) {
        // getUnchecked wraps a loader failure in an unchecked exception, so writeTo does not have
        // to declare or catch it.
        return objectMappers.getUnchecked(module);
    }

    private ObjectWriter getWriter(ObjectMapper mapper, boolean prettyPrint) {
        if (prettyPrint) {
            return mapper.writerWithDefaultPrettyPrinter();
        }
        return mapper.writer();
    }
}
