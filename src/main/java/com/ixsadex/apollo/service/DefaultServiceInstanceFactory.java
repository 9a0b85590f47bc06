/*
 * Turns an annotated REST resource class into a Curator discovery instance. create validates the
 * annotations, joins the context path, servlet path and @Path into the payload's resource path,
 * and takes hostname, port and SSL flag from configuration. getUri builds a new instance on every
 * call and renders its URI template.
 */
package com.ixsadex.apollo.service;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;

import javax.ws.rs.Path;

import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceInstanceBuilder;
import org.apache.curator.x.discovery.UriSpec;

/**
 * Service instances at this node's configured hostname and port. The resource path is the web
 * context path, the Jersey servlet path "/v1" and the resource's {@code @Path}.
 */
public class DefaultServiceInstanceFactory implements ServiceInstanceFactory {

  public static final String API_SERVLET_PATH = "/v1";

  private final ConfigurationComponent config;

  /**
   * Bound by JerseyModule where the process serves the API; otherwise read from configuration.
   */
  @Inject(optional = true)
  @Named("contextPath")
  private String contextPath;

  @Inject
  public DefaultServiceInstanceFactory(ConfigurationComponent config) {
    this.config = config;
  }

  private String getContextPath() {
    // The injected value wins over configuration. A trailing slash is then dropped and a leading
    // one added unless the path is empty, so "api/" gives "/api" and "/" gives "".
    String path = contextPath != null ? contextPath : config.getString("com.ixsadex.apollo.app.contextPath", "/api");
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    return path.isEmpty() || path.startsWith("/") ? path : "/" + path;
  }

  String getResourcePath(Class<?> resourceClass) {
    // Requires @Path on the class, which create checks before calling this.
    String path = resourceClass.getAnnotation(Path.class).value();
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    // An @Path of "jobs/" gives "/jobs", while a lone "/" is kept, giving e.g. "/api/v1/".
    if (path.length() > 1 && path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    return getContextPath() + API_SERVLET_PATH + path;
  }

  @Override
  public ServiceInstance<ResourceDescriptor> create(Class<?> resourceClass) {
    if (!ServiceInstanceFactory.isAnnotatedResourceClass(resourceClass)) {
      throw new IllegalArgumentException(resourceClass + " needs both @Path and @ServiceName to be registered as a service");
    }
    String serviceName = resourceClass.getAnnotation(ServiceName.class).value();
    ResourceDescriptor descriptor = new ResourceDescriptor(getResourcePath(resourceClass), Version.CURRENT_API_VERSION);
    try {
      // The URI template ends with the resource path, e.g.
      // {scheme}://{address}:{port}/api/v1/jobs, and is filled in when buildUriSpec is called.
      ServiceInstanceBuilder<ResourceDescriptor> builder = ServiceInstance.<ResourceDescriptor>builder()
          .name(Version.getServiceNameWithVersion(serviceName))
          .address(config.getAppHostname())
          .payload(descriptor)
          .uriSpec(new UriSpec("{scheme}://{address}:{port}" + descriptor.uri));
      // With SSL on, only the SSL port is set and the plain port stays unset.
      if (config.getBoolean("com.ixsadex.apollo.app.ssl", false)) {
        builder.sslPort(config.getAppPort());
      } else {
        builder.port(config.getAppPort());
      }
      return builder.build();
    } catch (Exception e) {
      // Builder failures are wrapped in an unchecked exception that names the resource class.
      throw new IllegalStateException("Could not create the service instance of " + resourceClass.getName(), e);
    }
  }

  @Override
  public String getUri(Class<?> resourceClass) {
    return create(resourceClass).buildUriSpec();
  }
}
