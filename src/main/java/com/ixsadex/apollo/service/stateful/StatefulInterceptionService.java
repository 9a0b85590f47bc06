/*
 * Each method carrying the annotation gets one interceptor, which passes that annotation and the
 * invocation to route. route either lets the method run here or answers with another instance's
 * reply. That reply is copied into a Response and thrown as a WebApplicationException, so JAX-RS
 * writes it out in place of the method's own result. Leader and owner ids are compared with this
 * instance's URI from ServiceInstanceFactory, the same value JobStoreHelper writes into the job
 * store.
 */
package com.ixsadex.apollo.service.stateful;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.aopalliance.intercept.ConstructorInterceptor;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.curator.x.discovery.ServiceInstance;
import org.glassfish.hk2.api.Filter;
import org.glassfish.hk2.api.InterceptionService;
import org.glassfish.hk2.utilities.BuilderHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes the calls of {@link Stateful} resource methods to the instance that holds the state.
 * With {@code redirectAll} the call goes to the leader of the service; with {@code param} it goes
 * to the instance recorded for that id in the service's job store ("stateful-jobs/{service}");
 * with {@code collectAll} the map answers of all instances are merged. A forwarded call carries
 * {@link #FORWARDED_HEADER} and runs locally on the receiving instance. Only resources that
 * implement {@link StatefulResource} are routed.
 */
public class StatefulInterceptionService implements InterceptionService {
  private static final Logger LOG = LoggerFactory.getLogger(StatefulInterceptionService.class);

  /**
   * Only the header's presence is checked on receipt. prepare sets it on every forwarded or
   * collecting request, so the receiving instance runs the method itself instead of routing the
   * call again.
   */
  public static final String FORWARDED_HEADER = "X-Fusion-Stateful-Forwarded";

  private final ServiceInstanceFactory serviceInstanceFactory;
  private final RedirectDispatcherLeaders leaders;
  private final StatefulJobStoreFactory jobStoreFactory;
  private final CuratorServiceRegistryComponent serviceRegistry;
  /**
   * One job store per service name, built on the first lookup by getOwner and reused afterwards.
   */
  private final Map<String, ItemStore<String>> jobStores = new ConcurrentHashMap<>();
  private final Client client = ClientBuilder.newClient();

  @Inject
  public StatefulInterceptionService(ServiceInstanceFactory serviceInstanceFactory, RedirectDispatcherLeaders leaders,
                                     StatefulJobStoreFactory jobStoreFactory, CuratorServiceRegistryComponent serviceRegistry) {
    this.serviceInstanceFactory = serviceInstanceFactory;
    this.leaders = leaders;
    this.jobStoreFactory = jobStoreFactory;
    this.serviceRegistry = serviceRegistry;
  }

  @Override
  public Filter getDescriptorFilter() {
    // Every descriptor is offered here; getMethodInterceptors picks the methods one by one.
    return BuilderHelper.allFilter();
  }

  @Override
  public List<MethodInterceptor> getMethodInterceptors(Method method) {
    Stateful stateful = method.getAnnotation(Stateful.class);
    if (stateful == null) {
      return null;
    }
    return Collections.singletonList(invocation -> route(stateful, invocation));
  }

  @Override
  public List<ConstructorInterceptor> getConstructorInterceptors(Constructor<?> constructor) {
    return null;
  }

  private static Class<?> serviceClass(Object resource) {
    // Walks up the superclass chain to the first class carrying ServiceName, so a subclass of an
    // annotated resource resolves to it; the result is null when no class in the chain has the
    // annotation.
    Class<?> clazz = resource.getClass();
    while (clazz != null && !clazz.isAnnotationPresent(ServiceName.class)) {
      clazz = clazz.getSuperclass();
    }
    return clazz;
  }

  Object route(Stateful stateful, MethodInvocation invocation) throws Throwable {
    Object target = invocation.getThis();
    // The call runs locally when the target doesn't implement StatefulResource or no class in its
    // chain names a service.
    Class<?> resourceClass = target instanceof StatefulResource ? serviceClass(target) : null;
    if (resourceClass == null) {
      return invocation.proceed();
    }
    StatefulResource resource = (StatefulResource) target;
    ContainerRequestContext request = resource.getRequest();
    // A call with no request context, or one already forwarded once, also runs here.
    if (request == null || request.getHeaderString(FORWARDED_HEADER) != null) {
      return invocation.proceed();
    }
    String serviceName = resourceClass.getAnnotation(ServiceName.class).value();
    String self = serviceInstanceFactory.getUri(resourceClass);

    // The flags are tried in the order redirectAll, param, collectAll, and the first one set
    // decides; with none set, the method runs locally.
    if (stateful.redirectAll()) {
      Optional<String> leader = leaders.getLeaderId(serviceName);
      // With no readable leader, or when this instance leads, the method runs here.
      if (leader.isPresent() && !leader.get().equals(self)) {
        throw new WebApplicationException(forward(request, self, leader.get()));
      }
      return invocation.proceed();
    }
    if (!stateful.param().isEmpty()) {
      // A missing path parameter, an unknown id or a failed lookup leaves the call local. For
      // example, with param "jobId" and path parameter jobId=42, the owner recorded for 42 is
      // looked up.
      String id = resource.getUriInfo().getPathParameters().getFirst(stateful.param());
      Optional<String> owner = id == null ? Optional.empty() : getOwner(serviceName, id);
      if (owner.isPresent() && !owner.get().equals(self)) {
        throw new WebApplicationException(forward(request, self, owner.get()));
      }
      return invocation.proceed();
    }
    if (stateful.collectAll()) {
      // The method runs here first; only a Map result is merged with the other instances' answers,
      // and any other result is returned as is.
      Object local = invocation.proceed();
      return local instanceof Map ? collect(request, self, serviceName, (Map<?, ?>) local) : local;
    }
    return invocation.proceed();
  }

  private Optional<String> getOwner(String serviceName, String id) {
    try {
      // Only RuntimeExceptions are caught; such a failure is logged and treated as no owner.
      ItemStore<String> store = jobStores.computeIfAbsent(serviceName, jobStoreFactory::createJobStore);
      ItemReadStore.ItemAndVersion<String> owner = store.getItem(id);
      return owner.isPresent() ? Optional.of(owner.get()) : Optional.empty();
    } catch (RuntimeException e) {
      LOG.warn("Could not look up the owner of {} '{}': {}", serviceName, id, e.getMessage());
      return Optional.empty();
    }
  }

  /**
   * The request URI re-based from this instance's resource URI onto the other one's.
   */
  private static URI targetUri(ContainerRequestContext request, String self, String other) {
    URI requestUri = request.getUriInfo().getRequestUri();
    String path = requestUri.getRawPath();
    String selfPath = URI.create(self).getRawPath();
    String suffix = path.startsWith(selfPath) ? path.substring(selfPath.length()) : "";
    String query = requestUri.getRawQuery();
    return URI.create(other + suffix + (query != null ? "?" + query : ""));
  }

  private Invocation.Builder prepare(ContainerRequestContext request, URI target) {
    Invocation.Builder builder = client.target(target).request();
    // Every request header is copied except Host, which has to name the target, and
    // Content-Length, which the client sets for the body it actually sends.
    request.getHeaders().forEach((name, values) -> {
      if (!HttpHeaders.HOST.equalsIgnoreCase(name) && !HttpHeaders.CONTENT_LENGTH.equalsIgnoreCase(name)) {
        for (String value : values) {
          builder.header(name, value);
        }
      }
    });
    return builder.header(FORWARDED_HEADER, "true");
  }

  private Response forward(ContainerRequestContext request, String self, String other) throws IOException {
    URI target = targetUri(request, self, other);
    LOG.debug("Forwarding {} {} to {}", request.getMethod(), request.getUriInfo().getRequestUri(), target);
    Invocation.Builder builder = prepare(request, target);
    Response response;
    if (request.hasEntity()) {
      // The body is read fully into memory and resent with its media type, or with
      // application/octet-stream when the request declared none.
      MediaType type = request.getMediaType() != null ? request.getMediaType() : MediaType.APPLICATION_OCTET_STREAM_TYPE;
      response = builder.method(request.getMethod(), Entity.entity(readAll(request.getEntityStream()), type));
    } else {
      response = builder.method(request.getMethod());
    }
    try {
      // The remote body is buffered before the response is closed; only status, body and media
      // type are carried over, not other response headers.
      byte[] body = response.hasEntity() ? response.readEntity(byte[].class) : null;
      Response.ResponseBuilder copy = Response.status(response.getStatus()).entity(body);
      if (response.getMediaType() != null) {
        copy.type(response.getMediaType());
      }
      return copy.build();
    } finally {
      // Closing in finally releases the remote connection even when reading the body fails.
      response.close();
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private Map<?, ?> collect(ContainerRequestContext request, String self, String serviceName, Map<?, ?> local) {
    // The map starts as a copy of the local result, so local keys come first; remote entries
    // overwrite equal keys, and the instance listed last wins.
    Map merged = new LinkedHashMap(local);
    // Only GET requests fan out to the other instances; other methods get the local result alone.
    if (!HttpMethod.GET.equals(request.getMethod())) {
      return merged;
    }
    try {
      // Instances are listed under the versioned service name, and this instance is skipped by
      // comparing its URI spec with self.
      for (ServiceInstance<ResourceDescriptor> instance :
          serviceRegistry.getServiceDiscovery().queryForInstances(Version.getServiceNameWithVersion(serviceName))) {
        String other = instance.buildUriSpec();
        if (other.equals(self)) {
          continue;
        }
        try (Response response = prepare(request, targetUri(request, self, other)).get()) {
          // Non-200 answers are ignored. A failure of one instance is logged and the remaining
          // instances are still asked; a failure to list the instances keeps what was merged so
          // far.
          if (response.getStatus() == Response.Status.OK.getStatusCode()) {
            merged.putAll(response.readEntity(new GenericType<Map<String, Object>>() {}));
          }
        } catch (RuntimeException e) {
          LOG.warn("Could not collect {} from {}: {}", serviceName, other, e.getMessage());
        }
      }
    } catch (Exception e) {
      LOG.warn("Could not list the instances of {}: {}", serviceName, e.getMessage());
    }
    return merged;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    // Reads until end of stream in 8 KiB chunks and leaves the stream open.
    while ((n = in.read(buffer)) >= 0) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
