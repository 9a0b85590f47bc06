package com.ixsadex.apollo.service;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.ResourceDescriptor;

import javax.ws.rs.Path;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Builds the service-discovery entries of this process's REST resources: one instance per
 * resource class, named after its {@link ServiceName}, pointing at this node's address and the
 * resource's base path.
 */
public interface ServiceInstanceFactory {

  /**
   * A new instance (with a new id) for the resource class, ready to be registered.
   *
   * @throws IllegalArgumentException when the class is not an annotated resource class
   */
  ServiceInstance<ResourceDescriptor> create(Class<?> resourceClass);

  /**
   * The full URI of the resource on this node, e.g. "http://host:8765/api/v1/jobs". It identifies
   * this node among the instances of the service.
   */
  String getUri(Class<?> resourceClass);

  /**
   * True for classes carrying both {@code @Path} and {@code @ServiceName}.
   */
  static boolean isAnnotatedResourceClass(Class<?> clazz) {
    return clazz != null && clazz.isAnnotationPresent(Path.class) && clazz.isAnnotationPresent(ServiceName.class);
  }
}
