/*
 * Reports what is registered in Curator service discovery. up maps each service name, in sorted
 * order, to the URIs built from all of its instances. hosts flattens those URIs into a sorted set
 * of distinct host names. Because hosts calls up, both share one query path and the same 500
 * handling.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * The nodes that are up: each registered service with the URIs of its instances, and the hosts.
 */
@ServiceName("nodes")
@Path("/nodes")
@Produces(MediaType.APPLICATION_JSON)
public class NodesResource extends AbstractResource {

  private final CuratorServiceRegistryComponent registry;

  @Inject
  public NodesResource(ServiceInstanceFactory serviceInstanceFactory, CuratorServiceRegistryComponent registry) {
    super(serviceInstanceFactory);
    this.registry = registry;
  }

  @GET
  public Map<String, Collection<URI>> up() throws RESTError {
    Map<String, Collection<URI>> res = new TreeMap<>();
    try {
      for (String name : registry.getServiceDiscovery().queryForNames()) {
        Collection<URI> uris = new ArrayList<>();
        for (ServiceInstance<ResourceDescriptor> instance : registry.getServiceDiscovery().queryForInstances(name)) {
          // buildUriSpec fills in the instance's URI template. If the result is malformed,
          // URI.create throws IllegalArgumentException, which the catch below turns into a 500.
          uris.add(URI.create(instance.buildUriSpec()));
        }
        // A name that has no instances still appears in the result, mapped to an empty list.
        res.put(name, uris);
      }
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
    return res;
  }

  @GET
  @Path("hosts")
  public Collection<String> hosts() throws RESTError {
    // The TreeSet drops duplicates and sorts. For example, two services running on the same host
    // contribute that host only once.
    Collection<String> hosts = new TreeSet<>();
    for (Collection<URI> uris : up().values()) {
      uris.forEach(uri -> hosts.add(uri.getHost()));
    }
    return hosts;
  }
}
