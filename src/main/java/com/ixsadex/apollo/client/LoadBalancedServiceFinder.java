package com.ixsadex.apollo.client;

import com.ixsadex.apollo.common.Constants;
import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.ws.rs.Path;

import org.apache.curator.x.discovery.ProviderStrategy;
import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the URL of a service through the ServiceCache, choosing among its instances with the given
 * strategy on every lookup.
 */
public class LoadBalancedServiceFinder {

    private static final Logger LOG = LoggerFactory.getLogger(LoadBalancedServiceFinder.class);

    /**
     * Services register under this version.
     */
    public static final String SERVICE_VERSION = "v1";

    private final ServiceCache serviceCache;
    private final ProviderStrategy<ResourceDescriptor> strategy;

    public LoadBalancedServiceFinder(ServiceCache serviceCache, ProviderStrategy<ResourceDescriptor> strategy) {
        this.serviceCache = serviceCache;
        this.strategy = strategy;
    }

    /**
     * Picks one instance of the service.
     *
     * @throws ClientResourceFactory.ServiceNotAvailableException if none is registered
     */
    public ServiceInstance<ResourceDescriptor> findInstance(String serviceName) {
        ServiceInstance<ResourceDescriptor> instance;
        try {
            instance = serviceCache.getServiceInstance(serviceName, SERVICE_VERSION, strategy);
        } catch (Exception e) {
            LOG.debug("Lookup of service '{}' failed", serviceName, e);
            throw new ClientResourceFactory.ServiceNotAvailableException("Could not locate service: " + serviceName, e);
        }
        if (instance == null) {
            throw new ClientResourceFactory.ServiceNotAvailableException("Could not locate service: " + serviceName);
        }
        return instance;
    }

    /**
     * The root URL that the client interface's own @Path is resolved against, for a freshly picked
     * instance of the service.
     */
    public URL findServiceUrl(String serviceName, Class<?> resourceClass) {
        return rootUrl(findInstance(serviceName), resourceClass);
    }

    public boolean isAvailable(String serviceName) {
        try {
            List<ServiceInstance<ResourceDescriptor>> instances = serviceCache.getServiceInstances(serviceName, SERVICE_VERSION);
            return instances != null && !instances.isEmpty();
        } catch (Exception e) {
            LOG.debug("Could not list instances of service '{}'", serviceName, e);
            return false;
        }
    }

    /**
     * An instance is registered with the URI of its resource: the API root (context path and
     * Constants.API_PATH) followed by the resource's @Path, template and all, which is also the
     * descriptor's uri. The client proxy appends the interface's @Path itself, so that path is cut
     * off the end. For the generic proxy (no resource class) the root ends at the API path segment.
     * Paths are handled as text, since a templated @Path is not a valid URI.
     */
    public static URL rootUrl(ServiceInstance<ResourceDescriptor> instance, Class<?> resourceClass) {
        String spec = instance.buildUriSpec();
        int schemeEnd = spec.indexOf("://");
        int pathStart = spec.indexOf('/', schemeEnd < 0 ? 0 : schemeEnd + 3);
        String base = pathStart < 0 ? spec : spec.substring(0, pathStart);
        ResourceDescriptor descriptor = instance.getPayload();
        String path = trimSlashes(descriptor != null && descriptor.uri != null ? descriptor.uri
            : (pathStart < 0 ? "" : spec.substring(pathStart)));
        Path annotation = resourceClass == null ? null : resourceClass.getAnnotation(Path.class);
        String resourcePath = annotation == null ? "" : trimSlashes(annotation.value());
        if (!resourcePath.isEmpty() && (path.equals(resourcePath) || path.endsWith("/" + resourcePath))) {
            path = trimSlashes(path.substring(0, path.length() - resourcePath.length()));
        } else if (resourceClass == null) {
            String apiSegment = trimSlashes(Constants.API_PATH);
            int at = ("/" + path + "/").indexOf("/" + apiSegment + "/");
            if (at >= 0) {
                path = trimSlashes(path.substring(0, at + apiSegment.length()));
            } else {
                int slash = path.lastIndexOf('/');
                path = slash < 0 ? "" : path.substring(0, slash);
            }
        }
        try {
            return new URL(base + (path.isEmpty() ? "" : "/" + path));
        } catch (MalformedURLException e) {
            throw new ClientResourceFactory.ServiceNotAvailableException(
                "Invalid URI registered for service instance " + instance.getName() + ": " + spec, e);
        }
    }

    private static String trimSlashes(String s) {
        if (s == null) {
            return "";
        }
        int start = 0;
        int end = s.length();
        while (start < end && s.charAt(start) == '/') start++;
        while (end > start && s.charAt(end - 1) == '/') end--;
        return s.substring(start, end);
    }
}
