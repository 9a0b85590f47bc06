/*
 * Serves the /system endpoints used to operate a running server: thread dumps, buffer flushes, a
 * forced GC, metric listings and reports, liveness and ZooKeeper pings, a startup status code,
 * version data, log writes and URN resolution. Every metric request follows the same path. Query
 * parameters choose the time units and the samples flag, falling back to configured defaults. An
 * optional pattern or prefix wraps the registry in a filtering view, and MetricResponse renders
 * the result. Startup status comes from createServiceStatus, which first checks the failures
 * recorded by the nested GuiceInitStatusHolder event subscriber and then asks the
 * DependencyManager whether startup dependencies are satisfied.
 */
package com.ixsadex.apollo.resources;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.resources.SystemClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.MetricResponse;
import com.ixsadex.apollo.common.util.TimeUnitUtils;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.rest.ServiceStatus;
import com.ixsadex.apollo.rest.ServiceStatus.Status;
import com.ixsadex.apollo.rest.ServiceStatus.StatusMessage;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.events.InitializationFailedEvent;
import com.netflix.governator.annotations.Configuration;

import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.inject.Inject;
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
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/system")
@ServiceName("system")
public class SystemResource extends AbstractResource implements SystemClientResource {

  private static final Logger LOG = LoggerFactory.getLogger(SystemResource.class);

  private final MetricRegistry metricRegistry;

  private final SearchClusterComponent searchClusterComponent;

  private final ServiceInstanceFactory serviceInstanceFactory;

  private final ConfigurationComponent config;

  private final HistoryStore history;

  private final CuratorComponent curatorComponent;

  private final GuiceInitStatusHolder statusHolder;

  /**
   * Default rate unit name. The constructor converts the value present at construction, but
   * getRateUnit reads this string again on every request, so a value assigned later still takes
   * effect.
   */
  @Configuration(value="metrics.rate-unit", documentation="the {@link TimeUnit} to which rates should be converted")
  String rateUnitString = "seconds";

  @Configuration(value="metrics.duration-unit", documentation="the {@link TimeUnit} to which durations should be converted")
  String durationUnitString = "seconds";

  /**
   * Used whenever a request leaves out the showSamples query parameter.
   */
  @Configuration("metrics.show-samples")
  boolean showSamples = false;

  /**
   * Last fallback for rate conversion, used after the query parameter and rateUnitString have both
   * been tried.
   */
  final TimeUnit rateUnit;

  final TimeUnit durationUnit;

  /**
   * Platform thread bean, read on each request to the threads endpoint.
   */
  final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

  private final DependencyManager dependencyManager;

  @Inject
  public SystemResource(MetricRegistry metricRegistry,
                        SearchClusterComponent searchClusterComponent,
                        DependencyManager dependencyManager,
                        ServiceInstanceFactory serviceInstanceFactory,
                        ConfigurationComponent config,
                        HistoryStore history,
                        CuratorComponent curatorComponent,
                        GuiceInitStatusHolder statusHolder)
  {
    super(serviceInstanceFactory);
    this.metricRegistry = metricRegistry;
    this.searchClusterComponent = searchClusterComponent;
    // Turns the default unit names into TimeUnits, with SECONDS passed as the fallback.
    // Per-request query parameters override these values.
    this.rateUnit = TimeUnitUtils.getTimeUnit(rateUnitString, TimeUnit.SECONDS);
    this.durationUnit = TimeUnitUtils.getTimeUnit(durationUnitString, TimeUnit.SECONDS);
    this.dependencyManager = dependencyManager;
    this.serviceInstanceFactory = serviceInstanceFactory;
    this.config = config;
    this.history = history;
    this.curatorComponent = curatorComponent;
    this.statusHolder = statusHolder;
  }

  @GET
  @Path("threads")
  @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
  public ThreadDump threadDump() {
    // The two true flags ask the JVM to include the locked monitors and locked synchronizers of
    // each thread in the dump.
    return new ThreadDump(threadMXBean.dumpAllThreads(true, true));
  }

  @PUT
  @Path("buffers")
  @Stateful(collectAll = true)
  public void flushBuffers()
  {
    // Both flushes run in the same request: the search cluster buffers first, then the history
    // store.
    searchClusterComponent.flushBuffers();
    history.flushBuffers();
  }

  @POST
  @Path("gc")
  public void gc() {
    LOG.info("Running a full GC");
    // This only asks the JVM for a collection; the JVM may ignore the request, for example when
    // explicit GC is disabled.
    System.gc();
  }

  @GET
  @Path("metricNames")
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String,Collection<String>> getMetricNames(@QueryParam("pattern") String pattern, @QueryParam("prefix") String prefix)
  {
    MetricRegistry reg = metricRegistry;
    // The pattern must match the whole metric name, because RegexMetricFilter uses matches() and
    // not find().
    if (null!=pattern && !pattern.isEmpty())
      reg = filterRegistry(reg, pattern);
    // The prefix is quoted, so its dots are literal: prefix "jvm.mem" matches "jvm.memory.heap"
    // but not "jvmXmem". When both a pattern and a prefix are given, this view wraps the pattern
    // view. Its getters then call the inner view's filter-taking getters, so a name has to pass
    // both filters.
    if (null!=prefix && !prefix.isEmpty())
      reg = filterRegistry(reg, Pattern.quote(prefix) + ".*");

    // A LinkedHashMap keeps the five categories in this order in the JSON. Names inside each
    // category come from SortedMap key sets, so they are listed in the maps' sort order.
    Map<String,Collection<String>> map = new LinkedHashMap<String, Collection<String>>();
    map.put("gauges", reg.getGauges().keySet());
    map.put("counters", reg.getCounters().keySet());
    map.put("histograms", reg.getHistograms().keySet());
    map.put("meters", reg.getMeters().keySet());
    map.put("timers", reg.getTimers().keySet());

    return map;
  }


  @GET
  @Path("metric/{name}")
  @Produces(MediaType.APPLICATION_JSON)
  public MetricResponse getSingleMetric(@PathParam("name") String name, @QueryParam("pretty") Boolean pretty,
                                        @QueryParam("rateUnit") String rateUnitString,
                                        @QueryParam("durationUnit") String durationUnitString,
                                        @QueryParam("showSamples") Boolean showSamples) {
    // The quoted, anchored name matches only that exact metric name. For example, "a.b" matches
    // neither "aXb" nor "a.b.c". No prefix is applied.
    return getMetrics(pretty, rateUnitString, durationUnitString, showSamples, "^"+Pattern.quote(name)+"$", null);
  }

  @GET
  @Path("metrics")
  @Produces(MediaType.APPLICATION_JSON)
  public MetricResponse getMetrics(@QueryParam("pretty") Boolean pretty,
                                   @QueryParam("rateUnit") String rateUnitString,
                                   @QueryParam("durationUnit") String durationUnitString,
                                   @QueryParam("showSamples") Boolean showSamples,
                                   @QueryParam("pattern") String pattern,
                                   @QueryParam("prefix") String prefix) {

    // Each setting resolves in this order: the request value first, then the configured default.
    final boolean ss = isShowSamples(showSamples);
    final TimeUnit ru = getRateUnit(rateUnitString);
    final TimeUnit du = getDurationUnit(durationUnitString);
    MetricRegistry reg = metricRegistry;
    if (null!=pattern && !pattern.isEmpty())
      reg = filterRegistry(reg, pattern);
    if (null!=prefix && !prefix.isEmpty())
      reg = filterRegistry(reg, Pattern.quote(prefix) + ".*");


    // pretty is passed on as given and may be null when the parameter is absent.
    return new MetricResponse(reg, null, pretty, ru, du, ss);
  }

  private TimeUnit getDurationUnit(String durationUnitString) {
    // Resolution has three steps: the query string, then the configured durationUnitString, then
    // the durationUnit computed at construction. With no query value and the default
    // configuration, the result is SECONDS.
    return TimeUnitUtils.getTimeUnit(durationUnitString, TimeUnitUtils.getTimeUnit(this.durationUnitString, durationUnit));
  }

  private TimeUnit getRateUnit(String rateUnitString) {
    // Same three-step resolution as getDurationUnit, but for rates.
    return TimeUnitUtils.getTimeUnit(rateUnitString, TimeUnitUtils.getTimeUnit(this.rateUnitString, this.rateUnit));
  }

  private boolean isShowSamples(Boolean showSamples) {
    boolean ss;
    // A null Boolean means the parameter was not sent, so the configured default applies.
    if(showSamples == null) {
      ss = this.showSamples;
    } else {
      ss = showSamples;
    }
    return ss;
  }

  /**
   * Returns a view that holds no metrics of its own. Each overridden getter forwards to the
   * wrapped registry with the regex filter applied, so the view shows the registry's current
   * contents at each call rather than a copy made here.
   */
  private MetricRegistry filterRegistry(final MetricRegistry metricRegistry, String pattern) {
    final RegexMetricFilter regexFilter = new RegexMetricFilter(pattern);
    return new MetricRegistry() {
      @Override
      public SortedMap<String,Gauge> getGauges() {
        return metricRegistry.getGauges(regexFilter);
      }

      @Override
      public SortedMap<String,Counter> getCounters() {
        return metricRegistry.getCounters(regexFilter);
      }
      @Override
      public SortedMap<String,Histogram> getHistograms() {
        return metricRegistry.getHistograms(regexFilter);
      }
      @Override
      public SortedMap<String,Meter> getMeters() {
        return metricRegistry.getMeters(regexFilter);
      }
      @Override
      public SortedMap<String,Timer> getTimers() {
        return metricRegistry.getTimers(regexFilter);
      }
      // Variants that take a filter combine the caller's filter with the regex through AndFilter.
      // This lets one filtered view wrap another and apply both filters.
      @Override
      public SortedMap<String,Gauge> getGauges(MetricFilter filter) {
        return metricRegistry.getGauges(new AndFilter(filter, regexFilter));
      }
      @Override
      public SortedMap<String,Counter> getCounters(MetricFilter filter) {
        return metricRegistry.getCounters(new AndFilter(filter, regexFilter));
      }
      @Override
      public SortedMap<String,Histogram> getHistograms(MetricFilter filter) {
        return metricRegistry.getHistograms(new AndFilter(filter, regexFilter));
      }
      @Override
      public SortedMap<String,Meter> getMeters(MetricFilter filter) {
        return metricRegistry.getMeters(new AndFilter(filter, regexFilter));
      }
      @Override
      public SortedMap<String,Timer> getTimers(MetricFilter filter) {
        return metricRegistry.getTimers(new AndFilter(filter, regexFilter));
      }
    };
  }

  /**
   * Filters on the metric name only and ignores the Metric object. The regex has to cover the
   * whole name, so "jvm" does not match "jvm.threads" but "jvm.*" does.
   */
  private static class RegexMetricFilter implements MetricFilter {
    final Pattern pattern;

    public RegexMetricFilter(String regex) {
      pattern = Pattern.compile(regex);
    }

    @Override
    public boolean matches(String name, Metric metric) {
      return pattern.matcher(name).matches();
    }
  }

  /**
   * Passes a name only if every wrapped filter accepts it. Checking stops at the first filter that
   * rejects the name, and an empty filter list accepts everything.
   */
  private class AndFilter implements MetricFilter {
    MetricFilter[] filters;

    public AndFilter(MetricFilter... filter) {
      filters = filter;
    }

    @Override
    public boolean matches(String name, Metric metric) {
      for (MetricFilter filter : filters)
        if (!filter.matches(name, metric))
          return false;
      return true;
    }
  }

  @GET
  @Path("ping")
  @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
  public String ping() {
    // Answers without checking any dependency, so a reply only shows that the HTTP layer is
    // serving requests.
    return "pong";
  }

  @GET
  @Path("ping/zk")
  @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
  public String pingZK(@QueryParam("timeout") @DefaultValue("30") int timeout) throws RESTError {
    boolean connected = false;
    try {
      // Curator waits up to timeout seconds (30 by default) and returns true at once if the client
      // is already connected. An interruption turns into a 500 response, and a timeout turns into
      // the 503 below.
      connected = curatorComponent.get().blockUntilConnected(timeout, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
    if (!connected) {
      throw new RESTError(Response.Status.SERVICE_UNAVAILABLE, Errors.ZKUnavailable);
    }

    return "pong";
  }

  @GET
  @Path("status_code")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getStatusCode() {
    // Maps the status to a bare HTTP code for probes: error gives 500, starting gives 404, and any
    // other status gives 204 No Content.
    ServiceStatus status = createServiceStatus();
    if(Status.error.equals(status.getStatus())) {
      return Response.serverError().build();
    } else if(Status.starting.equals(status.getStatus())) {
      return Response.status(Response.Status.NOT_FOUND).build();
    } else {
      return Response.noContent().build();
    }
  }

  @Override
  protected ServiceStatus createServiceStatus()
  {
    try
    {
      // Decide the initial status
      if (statusHolder.startupFailed)
      {
        ServiceStatus status = new ServiceStatus(
            Status.error,
            serviceInstanceFactory.getUri(SystemResource.class),
            null
        );
        String failureReason = "check server logs";
        if (!statusHolder.failedComponents.isEmpty())
        {
          // For example, failures recorded for A and B give "A, B failed to start". The order
          // depends on the set's iteration order. With an empty set, the message stays "check
          // server logs".
          failureReason = StringUtils.join(statusHolder.failedComponents, ", ") + " failed to start";
        }
        status.addAdditionalProperty("reason", failureReason);
        status.addMessage(failureReason);
        return status;
      }
      if (dependencyManager.dependenciesSatisfiedOnStartup())
      {
        return new ServiceStatus(
            Status.ok,
            serviceInstanceFactory.getUri(SystemResource.class),
            null
        );
      }
      else
      {
        // Counts entries in the unsatisfied dependency map to report how many components are still
        // pending.
        int notStarted = dependencyManager.getUnsatisfiedDependencyMap().size();
        ServiceStatus status = new ServiceStatus(
            Status.starting,
            serviceInstanceFactory.getUri(SystemResource.class),
            null
        );
        // For example, 1 gives "1 component still waiting to start" and 3 gives "3 components
        // still waiting to start".
        String msg = notStarted + " component" + (notStarted>1? "s " : " ") + "still waiting to start";
        status.addAdditionalProperty("reason", msg);
        status.addMessage(msg);
        return status;
      }
    }
    catch (Exception e)
    {
      // Any exception while building the status, such as a failure to get the local URI, produces
      // an error status with URI "unknown" and the exception message.
      return new ServiceStatus(
          Status.error,
          "unknown",
          Collections.singletonList(new StatusMessage("error getting local URI: " + e.getMessage())));
    }
  }

  @GET
  @Path("version")
  @ApiOperation("Get system component versions (deprecated)")
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String,String> version() {
    return config.getComponentVersions();
  }

  /**
   * Looks for "apollo.build" on the system class path first, then in the apollo.home directory if
   * that setting exists and the file is readable. The file is loaded as Properties and the stream
   * is closed afterward. If neither location gives a stream, or reading fails, the method returns
   * a one-entry map with build set to unknown.
   */
  public Map buildVersions() {
    try {
      String filename = "apollo.build";
      InputStream stream = ClassLoader.getSystemClassLoader().getResourceAsStream(filename);
      if (stream == null && config.getString("apollo.home", null) != null)
      {
        File f = new File(config.getString("apollo.home", null), filename);
        if (f.exists() && f.canRead())
        {
          stream = new FileInputStream(f);
        }
      }
      if(stream != null) {
        try {
          Properties versionProperties = new Properties();
          versionProperties.load(stream);
          return versionProperties;
        } finally {
          stream.close();
        }
      }
    } catch(IOException e) {
      return Collections.singletonMap("build", "unknown");
    }
    return Collections.singletonMap("build", "unknown");
  }

  @GET
  @Path("teapot")
  @ApiOperation("I'm a little teapot...")
  @Produces(MediaType.APPLICATION_JSON)
  public Response teapot() {
    // Returns HTTP 418 with a fixed JSON array body.
    return Response.status(418).type(MediaType.APPLICATION_JSON).entity("[\"short\", \"stout\"]").build();
  }

  @PUT
  @Path("log")
  public void log(@QueryParam("logLevel") @DefaultValue("INFO") String logLevel,
                  @QueryParam("message") String message) throws RESTError {
    // Only WARN, matched without regard to case, logs at warn level. Every other value, including
    // ERROR or DEBUG, logs at info.
    if("WARN".equalsIgnoreCase(logLevel)) {
      LOG.warn(message);
    } else {
      LOG.info(message);
    }
  }

  /**
   * Resolves the rest resource endpoint for a given Apollo urn
   * @param urn Apollo URN
   * @return Map containing urn, path, and relativeUri
   * @throws RESTError
   */
  @GET
  @Path("resolve")
  public Response resolveUrn(@QueryParam("urn") String urn) throws RESTError {
    // A missing or empty urn gets a plain-text 400 response instead of a RESTError. A URN that
    // fails to parse gets a RESTError 400 that includes the parser's message.
    if(StringUtils.isEmpty(urn)) {
      return Response.status(BAD_REQUEST).entity("Missing 'urn' query parameter").build();
    }
    FusionResource resource;
    try {
      resource = FusionResource.fromString(urn);
    } catch (IllegalArgumentException e) {
      throw new RESTError(BAD_REQUEST, Errors.General, "Invalid URN: "+urn+" ("+e.getMessage()+")");
    }
    // A URN that parses but has no URI resolves to 404.
    if(resource.getURI().isPresent()) {
      String resourcePath = resource.getURI().get().getPath();
      // Builds a path two levels up from the request path. UriBuilder inserts a separator when
      // needed, so a resource path "/a/b" yields "../../a/b".
      URI relativeUri = UriBuilder.fromPath("../../").path(resourcePath).build();
      Map<String,Object> entity = new HashMap<>();
      entity.put("urn", urn);
      entity.put("path", resourcePath);
      entity.put("relativeUri", relativeUri.getPath());
      return Response.ok(entity, MediaType.APPLICATION_JSON).build();
    } else {
      return Response.status(NOT_FOUND).build();
    }
  }

  /**
   * Guice gives one shared instance, so the failures recorded by the subscriber are the ones this
   * resource reads. The volatile flag makes a failure set on the event thread visible to request
   * threads. Failures are stored by the simple class name of the event's object, so repeated
   * failures from the same class appear once.
   */
  @Singleton
  public static class GuiceInitStatusHolder {
    // Records startup failures reported through InitializationFailedEvent,
    // no matter which component failed

    volatile boolean startupFailed = false;
    Set<String> failedComponents = Collections.synchronizedSet(new HashSet<String>());

    @Subscribe
    public void markInitializationFailure(InitializationFailedEvent event)
    {
      startupFailed = true;
      failedComponents.add(event.getObject().getClass().getSimpleName());
    }
  }


}
