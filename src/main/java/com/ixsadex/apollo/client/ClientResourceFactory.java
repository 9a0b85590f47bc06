package com.ixsadex.apollo.client;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.rest.ObjectMapperJaxRsProvider;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.x.discovery.ProviderStrategy;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.strategies.RoundRobinStrategy;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds client resource proxies for services registered in ZooKeeper. The service of a client
 * interface is named by its @ServiceName; every request of a proxy picks an instance again with the
 * factory's strategy.
 */
public class ClientResourceFactory {

    private static final Logger LOG = LoggerFactory.getLogger(ClientResourceFactory.class);

    public static final String DEFAULT_SERVICES_PATH = "/services";

    private final ServiceCache serviceCache;
    private final LoadBalancedServiceFinder serviceFinder;
    private final Client client;
    /**
     * Set only when this factory started the Curator client and built the Jersey client itself.
     */
    private final CuratorFramework ownedCurator;

    public ClientResourceFactory(CuratorFramework curator, String servicesPath,
                                 ProviderStrategy<ResourceDescriptor> strategy, Client client) {
        this(curator, servicesPath, strategy, client, null);
    }

    private ClientResourceFactory(CuratorFramework curator, String servicesPath,
                                  ProviderStrategy<ResourceDescriptor> strategy, Client client,
                                  CuratorFramework ownedCurator) {
        this.serviceCache = new ServiceCache(curator, servicesPath);
        try {
            this.serviceCache.init();
        } catch (Exception e) {
            throw new IllegalStateException("Could not start service discovery under " + servicesPath, e);
        }
        this.serviceFinder = new LoadBalancedServiceFinder(serviceCache, strategy);
        this.client = client;
        this.ownedCurator = ownedCurator;
    }

    /**
     * A factory with its own ZooKeeper connection and Jersey client, choosing instances round robin.
     */
    public static ClientResourceFactory newRoundRobinClientFactory(String zkConnect, String zkNamespace) {
        CuratorFramework curator = CuratorFrameworkFactory.builder()
            .connectString(zkConnect)
            .namespace(zkNamespace)
            .retryPolicy(new ExponentialBackoffRetry(1000, 3))
            .build();
        curator.start();
        // as JerseyClientFactory's clients: calls such as a PUT without a body are sent, and
        // entities are read with the platform's mapper, which knows its named types (job configs)
        Client client = ClientBuilder.newBuilder().register(JacksonFeature.class).register(new ObjectMapperJaxRsProvider())
            .property(ClientProperties.SUPPRESS_HTTP_COMPLIANCE_VALIDATION, true).build();
        try {
            return new ClientResourceFactory(curator, DEFAULT_SERVICES_PATH, new RoundRobinStrategy<>(), client, curator);
        } catch (RuntimeException e) {
            client.close();
            curator.close();
            throw e;
        }
    }

    /**
     * The @ServiceName of the class or of the first of its interfaces that has one.
     *
     * @throws IllegalArgumentException if none has one
     */
    public static String getServiceName(Class<?> clazz) {
        String name = findServiceName(clazz);
        if (name == null) {
            throw new IllegalArgumentException(clazz.getName() + " has no @ServiceName");
        }
        return name;
    }

    private static String findServiceName(Class<?> clazz) {
        if (clazz == null) {
            return null;
        }
        ServiceName serviceName = clazz.getAnnotation(ServiceName.class);
        if (serviceName != null) {
            return serviceName.value();
        }
        for (Class<?> ifc : clazz.getInterfaces()) {
            String name = findServiceName(ifc);
            if (name != null) {
                return name;
            }
        }
        return findServiceName(clazz.getSuperclass());
    }

    public <T> T newResource(Class<T> clazz) {
        return newResource(clazz, new MultivaluedHashMap<>(), new MultivaluedHashMap<>(), null, new MultivaluedHashMap<>());
    }

    /**
     * @throws ServiceNotAvailableException if the service has no instance now
     */
    public <T> T newResource(Class<T> clazz, MultivaluedMap<String, String> headersIn,
                             MultivaluedMap<String, String> headersOut, AuthorizationContext authorizationContext,
                             MultivaluedMap<String, String> queryParams) {
        String serviceName = getServiceName(clazz);
        // fail now, so callers can retry until the service is up
        serviceFinder.findInstance(serviceName);
        ClientResourceProxy handler = new ClientResourceProxy(client, headersIn, headersOut, queryParams,
            () -> serviceFinder.findServiceUrl(serviceName, clazz), status -> { }, authorizationContext);
        return clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[]{clazz}, handler));
    }

    /**
     * One resource per live instance of the service, each bound to its instance.
     */
    public <T> List<T> newResources(Class<T> clazz, MultivaluedMap<String, String> headersIn) {
        List<T> resources = new ArrayList<>();
        for (ServiceInstance<ResourceDescriptor> instance : getInstances(clazz)) {
            ClientResourceProxy handler = new ClientResourceProxy(client, headersIn, new MultivaluedHashMap<>(), null,
                () -> LoadBalancedServiceFinder.rootUrl(instance, clazz), status -> { }, null);
            resources.add(clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[]{clazz}, handler)));
        }
        return resources;
    }

    public Collection<ServiceInstance<ResourceDescriptor>> getInstances(Class<?> clazz) {
        String serviceName = getServiceName(clazz);
        try {
            return serviceCache.getServiceInstances(serviceName, LoadBalancedServiceFinder.SERVICE_VERSION);
        } catch (Exception e) {
            throw new ServiceNotAvailableException("Could not list instances of service: " + serviceName, e);
        }
    }

    /**
     * Calls back once, with a new resource, when the service first has an instance listening.
     */
    public <T> void addListener(Class<T> clazz, ResourceAvailableCallback<T> callback) {
        String serviceName = getServiceName(clazz);
        serviceCache.onAvailable(serviceName, LoadBalancedServiceFinder.SERVICE_VERSION, instance -> {
            LOG.info("Service '{}' is available", serviceName);
            callback.available(newResource(clazz));
        });
    }

    public ServiceCache getServiceCache() {
        return serviceCache;
    }

    public void close() throws Exception {
        serviceCache.shutdown();
        if (ownedCurator != null) {
            client.close();
            ownedCurator.close();
        }
    }

    public interface ResourceAvailableCallback<T> {
        void available(T instance);
    }

    /**
     * No instance of a service is registered, or none could be reached.
     */
    public static class ServiceNotAvailableException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ServiceNotAvailableException(String message) {
            super(message);
        }

        public ServiceNotAvailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
