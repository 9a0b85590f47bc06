/*
 * Lists the services registered in Curator service discovery, mapping each name to the descriptor
 * payload of one of its instances. Keys are sorted by name. With local=true, only instances whose
 * address and port equal this node's configured hostname and port count, so services not running
 * on this node drop out of the result. getServiceInstance reuses the full, non-local listing and
 * turns a missing name into 404.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * The services registered in ZooKeeper, by name, with the descriptor of one instance each; local
 * keeps the ones this node serves.
 */
@ServiceName("introspect")
@Path("/introspect")
@Produces(MediaType.APPLICATION_JSON)
public class IntrospectionResource extends AbstractResource {

  private final CuratorServiceRegistryComponent registry;
  private final ConfigurationComponent config;

  @Inject
  public IntrospectionResource(ServiceInstanceFactory serviceInstanceFactory, CuratorServiceRegistryComponent registry,
                               ConfigurationComponent config) {
    super(serviceInstanceFactory);
    this.registry = registry;
    this.config = config;
  }

  @GET
  public Map<String, ResourceDescriptor> listServices(@QueryParam("local") @DefaultValue("false") Boolean local) throws RESTError {
    // The TreeMap keeps the JSON keys ordered by service name.
    Map<String, ResourceDescriptor> res = new TreeMap<>();
    try {
      for (String name : registry.getServiceDiscovery().queryForNames()) {
        for (ServiceInstance<ResourceDescriptor> instance : registry.getServiceDiscovery().queryForInstances(name)) {
          // An instance is local only if both host and port match. The configured port is boxed
          // with Integer.valueOf so it is compared by value with the instance's Integer port, and
          // a null port gives false rather than an exception.
          boolean isLocal = config.getAppHostname().equals(instance.getAddress())
              && Integer.valueOf(config.getAppPort()).equals(instance.getPort());
          // Boolean.TRUE.equals treats a null local the same as false. The break keeps only the
          // first qualifying instance per name. Example: for instances A on another host, then B
          // on this node, local=false yields A's descriptor and local=true yields B's.
          if (!Boolean.TRUE.equals(local) || isLocal) {
            res.put(name, instance.getPayload());
            break;
          }
        }
      }
    } catch (Exception e) {
      // Any discovery failure, including ZooKeeper errors, becomes a 500.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
    return res;
  }

  @GET
  @Path("{service}")
  public ResourceDescriptor getServiceInstance(@PathParam("service") String service) throws RESTError {
    // Each lookup queries the whole registry and then picks one name; a service that is not
    // registered yields null here.
    ResourceDescriptor descriptor = listServices(false).get(service);
    if (descriptor == null) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.NotFound, "No service '" + service + "'");
    }
    return descriptor;
  }
}
