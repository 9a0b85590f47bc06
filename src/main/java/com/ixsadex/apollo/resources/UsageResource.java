/*
 * Serves the JSON endpoints under /usage. These report usage metrics gathered from injected metric
 * sources and read or increment named counters in the usage metric registry. getUsageMetrics picks
 * either the local or the cluster source set, optionally adds the server-info source, and
 * concatenates the metrics of each chosen source. The counter endpoints work directly on the
 * MetricRegistry held by UsageMetricRegistry, and getUUID returns the cluster id from ServerInfo.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.Counter;
import com.ixsadex.apollo.client.resources.UsageClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.MetricValue;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.usage.ServerInfo;
import com.ixsadex.apollo.usage.source.ClusterMetricsSource;
import com.ixsadex.apollo.usage.source.LocalMetricsSource;
import com.ixsadex.apollo.usage.source.MetricsSource;
import com.ixsadex.apollo.usage.source.ServerInfoMetricsSource;
import com.ixsadex.apollo.usage.source.codahale.UsageMetricRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/usage")
@ServiceName("usage")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UsageResource extends AbstractResource implements UsageClientResource {

  private final Set<LocalMetricsSource> localSources;

  private final Set<ClusterMetricsSource> clusterSources;

  private final ServerInfo serverInfo;

  private final ServerInfoMetricsSource serverInfoMetricsSource;

  private final UsageMetricRegistry usageMetricRegistry;

  @Inject
  public UsageResource(Set<LocalMetricsSource> localSources,
                       Set<ClusterMetricsSource> clusterSources,
                       UsageMetricRegistry usageMetricRegistry,
                       ServerInfoMetricsSource serverInfoMetricsSource,
                       ServiceInstanceFactory serviceInstanceFactory,
                       ServerInfo serverInfo)
  {
    super(serviceInstanceFactory);
    this.serverInfo = serverInfo;
    this.serverInfoMetricsSource = serverInfoMetricsSource;
    this.localSources = localSources;
    this.clusterSources = clusterSources;
    this.usageMetricRegistry = usageMetricRegistry;
  }

  @Override
  @GET
  public List<MetricValue> getUsageMetrics(@QueryParam("local") @DefaultValue("false") Boolean local,
                                           @QueryParam("includeServerInfo") @DefaultValue("true") Boolean includeServerInfo) throws RESTError {
    // Falls back to the same defaults as the annotations if a value arrives null.
    if(local == null) {
      local = false;
    }
    if(includeServerInfo == null) {
      includeServerInfo = true;
    }
    // A HashSet stores the server-info source once even if the chosen set already contains it. Its
    // iteration order is not defined, so the order of sources in the result can vary, although
    // each source's own metrics keep their order.
    Set<MetricsSource> sources = new HashSet<>();
    if(local) {
      sources.addAll(localSources);
    } else {
      sources.addAll(clusterSources);
    }
    if(includeServerInfo) {
      sources.add(serverInfoMetricsSource);
    }
    List<MetricValue> res = new ArrayList<>();
    for(MetricsSource source : sources) {
      List<MetricValue> metrics = source.getMetrics();
      for(MetricValue metric : metrics) {
        res.add(metric);
      }
    }
    return res;
  }

  @GET
  @Path("/id")
  public String getUUID() throws RESTError {
    return serverInfo.getClusterId();
  }


  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/counters")
  @Stateful(redirectAll = true)
  public List<String> getCounters() throws RESTError {
    // Copies the counter names into a new list, a snapshot of the registry at the time of the
    // request.
    return  new ArrayList<>(usageMetricRegistry.getMetricRegistry().getCounters().keySet());
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/counters/{key}")
  @Stateful(redirectAll = true)
  public Long getCounter(@PathParam("key") String key) throws RESTError {
    Counter counter = usageMetricRegistry.getMetricRegistry().getCounters().get(key);
    // An unknown key returns 0 and does not create a counter.
    return counter == null ? 0L : counter.getCount();
  }

  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Path("/counters/{key}")
  @Stateful(redirectAll = true)
  public void incrementCounter(@PathParam("key") String key, Object value) throws RESTError {
    try
    {
      // The payload is parsed from its string form. A JSON number 5 gives 5, and a negative value
      // decrements the counter. A value whose string form is "5.0" or "null" fails to parse and
      // gets a 400 response. counter(key) creates the counter if it is absent.
      long val = Long.parseLong(String.valueOf(value));
      Counter counter = usageMetricRegistry.getMetricRegistry().counter(key);
      counter.inc(val);
    }
    catch (NumberFormatException e)
    {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Payload should be a number, but it's '"+value+"'", e);
    }
  }
}
