package com.ixsadex.apollo.service;

import com.ixsadex.apollo.rest.ServiceStatus;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.Path;

/**
 * Base of the REST resources that are published as services. It knows the resource's own URI on
 * this node and builds the status the resource reports.
 */
public abstract class AbstractResource {

  protected final ServiceInstanceFactory serviceInstanceFactory;

  protected AbstractResource(ServiceInstanceFactory serviceInstanceFactory) {
    this.serviceInstanceFactory = serviceInstanceFactory;
  }

  /**
   * The resource class itself. Injectors and proxies may subclass it, so this walks up to the
   * class that declares the {@code @Path}.
   */
  protected Class<?> getClazz() {
    Class<?> clazz = getClass();
    while (clazz != null && !clazz.isAnnotationPresent(Path.class)) {
      clazz = clazz.getSuperclass();
    }
    return clazz != null ? clazz : getClass();
  }

  /**
   * Whether the resource is ready to serve; a resource that starts in the background overrides
   * this.
   */
  protected boolean hasStarted() {
    return true;
  }

  /**
   * Extra properties to report with the status.
   */
  protected Map<String, Object> addAdditionalProperties() {
    return Collections.emptyMap();
  }

  protected ServiceStatus createServiceStatus() {
    String uri;
    try {
      uri = serviceInstanceFactory.getUri(getClazz());
    } catch (RuntimeException e) {
      ServiceStatus status = new ServiceStatus(ServiceStatus.Status.error, "unknown", null);
      status.addMessage("error getting local URI: " + e.getMessage());
      return status;
    }
    ServiceStatus status = new ServiceStatus(hasStarted() ? ServiceStatus.Status.ok : ServiceStatus.Status.starting, uri, null);
    Map<String, Object> properties = addAdditionalProperties();
    if (properties != null) {
      properties.forEach((key, value) -> status.addAdditionalProperty(key, String.valueOf(value)));
    }
    return status;
  }
}
