/*
 * Serializes each Metric to a JSON string with an injected Jackson ObjectMapper and emits it as
 * one debug log line, logging a warning instead when serialization fails.
 */
package com.ixsadex.apollo.metrics.writer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.metrics.model.Metric;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple metric writer that writes metrics out as JSON to an
 * slf4j debug level log.
 */
public class Slf4jMetricWriter implements MetricWriter {

    private static final Logger log = LoggerFactory.getLogger(Slf4jMetricWriter.class);

    private final ObjectMapper objectMapper;

    public Slf4jMetricWriter( ObjectMapper objectMapper ) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void write(Metric metric) {
        try {
            // The JSON is built on every call, even when debug logging is off; a serialization
            // IOException is caught below, logged at warn with the metric's toString, and never
            // reaches the caller.
            String message = objectMapper.writeValueAsString(metric);
            log.debug(message);
        } catch ( IOException e ) {
            log.warn("Could not marshal metric " + metric, e);
        }
    }
}
