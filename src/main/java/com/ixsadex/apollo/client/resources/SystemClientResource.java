/*
 * Declares the JAX-RS contract for system maintenance endpoints under /system: thread dumps,
 * buffer flushing, garbage collection, logging, metrics, liveness pings and URN resolution. The
 * annotations bind each method to an HTTP verb, a sub-path and its query or path parameters, so
 * the same interface can describe a client proxy or a server side. The methods are independent of
 * one another, and no call order is required. The nested ThreadDump carries the snapshot that
 * threadDump returns.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.MetricResponse;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.lang.management.ThreadInfo;
import java.util.Collection;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path(SystemClientResource.PATH)
@ServiceName(SystemClientResource.NAME)
public interface SystemClientResource extends AbstractClientResource {
    String NAME = "system";

    String PATH = "/" + NAME;


    /**
     * Returns a ThreadDump wrapping an array of java.lang.management.ThreadInfo, serialized as
     * JSON or plain text depending on what the caller accepts.
     */
    @GET
    @Path("threads")
    @ApiOperation(value = "Show all active system threads")
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    ThreadDump threadDump();

    @PUT
    @Path("buffers")
    @ApiOperation(value = "Flush the currently-active buffers")
    void flushBuffers();

    /**
     * Triggers collection through a POST with no body and no result, so callers see only the HTTP
     * status, as with flushBuffers.
     */
    @POST
    @Path("gc")
    @ApiOperation(value = "Run JVM garbage collection")
    void gc();

    /**
     * level falls back to "INFO" when the logLevel query parameter is absent, while message has no
     * default and arrives as null if omitted.
     */
    @PUT
    @Path("log")
    @ApiOperation(value = "For internal use by the system")
    void log(@ApiParam(value = "The log level: DEBUG, WARN, INFO, or ERROR")
             @QueryParam("logLevel") @DefaultValue("INFO") String level,
             @ApiParam(value = "An arbitrary message to be logged in Fusion")
             @QueryParam("message") String message)
            throws RESTError;

    /**
     * Both filters are optional query parameters and arrive as null when omitted. The result maps
     * each string key to a collection of names.
     */
    @GET
    @Path("metricNames")
    @ApiOperation(value = "Show available metric names",
            notes = "For use with the 'metric' endpoint")
    @Produces(MediaType.APPLICATION_JSON)
    Map<String, Collection<String>> getMetricNames(@ApiParam(value = "A regular expression to find all configuration items that contain matching strings")
                                                           @QueryParam("pattern") String pattern,
                                                   @ApiParam(value = "Match all configuration items that start with the specified string")
                                                   @QueryParam("prefix") String prefix);

    /**
     * metricName is one path segment after metric/, since JAX-RS templates do not match a slash by
     * default. The Boolean flags are boxed, so an omitted flag is null rather than false.
     */
    @GET
    @Path("metric/{name}")
    @ApiOperation(value = "Show data about a specific metric")
    @Produces(MediaType.APPLICATION_JSON)
    MetricResponse getSingleMetric(@ApiParam(value = "The name of the metric to display")
                                   @PathParam("name") String metricName,
                                   @ApiParam(value = "True to format the data for easier reading")
                                   @QueryParam("pretty") Boolean pretty,
                                   @ApiParam(value = "The time unit ('seconds', 'minutes', and so on) to display rates")
                                   @QueryParam("rateUnit") String rateUnit,
                                   @ApiParam(value = "The time unit ('seconds', 'minutes', and so on) to display durations")
                                   @QueryParam("durationUnit") String durationUnit,
                                   @ApiParam(value = "True to display the data values used in calculations")
                                   @QueryParam("showSamples") Boolean showSamples);

    /**
     * Takes the same formatting flags as getSingleMetric plus the pattern and prefix filters of
     * getMetricNames. Every parameter is optional and is null when omitted.
     */
    @GET
    @Path("metrics")
    @ApiOperation(value = "Show data about all system metrics")
    @Produces(MediaType.APPLICATION_JSON)
    MetricResponse getMetrics(@ApiParam(value = "True to format the data for easier reading")
                              @QueryParam("pretty") Boolean pretty,
                              @ApiParam(value = "The time unit ('seconds', 'minutes', and so on) to display rates")
                              @QueryParam("rateUnit") String rateUnit,
                              @ApiParam(value = "The time unit ('seconds', 'minutes', and so on) to display durations")
                              @QueryParam("durationUnit") String durationUnit,
                              @ApiParam(value = "True to display the data values used in calculations")
                              @QueryParam("showSamples") Boolean showSamples,
                              @ApiParam(value = "A regular expression to find all configuration items that contain matching strings")
                                  @QueryParam("pattern") String pattern,
                              @ApiParam(value = "Match all configuration items that start with the specified string")
                                  @QueryParam("prefix") String prefix);

    @GET
    @Path("ping")
    @ApiOperation(value = "Query the system to see whether it is up",
            notes = "If the system is up, it returns 'pong'")
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    String ping();

    /**
     * timeout is a primitive int that defaults to 30 when omitted. A value that does not parse as
     * an integer fails parameter conversion before the method runs.
     */
    @GET
    @Path("ping/zk")
    @ApiOperation(value = "Query ZooKeeper to see whether it is up",
            notes = "If ZooKeeper is up, it returns 'pong'")
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    String pingZK(@ApiParam(value = "A timeout value, in seconds")
                  @QueryParam("timeout") @DefaultValue("30") int timeout)
            throws RESTError;

    @GET
    @Path("resolve")
    @ApiOperation(value = "Resolve a Uniform Resource Name (URN)")
    Response resolveUrn(@ApiParam(value = "The URN to resolve")
                        @QueryParam("urn") String urn)
            throws RESTError;

    /**
     * Holds the snapshot returned by threadDump. The array is stored and handed back as the same
     * reference, without copying.
     */
    class ThreadDump {
        final ThreadInfo[] threads;

        public ThreadDump(final ThreadInfo[] threads) {
            this.threads = threads;
        }

        public ThreadInfo[] getThreads() {
            return this.threads;
        }
    }

}
