/*
 * Chooses the discovery instance whose address and port match this host's own, and otherwise
 * defers to a round-robin choice over the same instances.
 */
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.util.List;

import org.apache.curator.x.discovery.ProviderStrategy;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.details.InstanceProvider;
import org.apache.curator.x.discovery.strategies.RoundRobinStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// used to pick a resource, preferring the instance at the given address and port
public class LocalStrategy implements ProviderStrategy<ResourceDescriptor> {

    private static final Logger LOG = LoggerFactory.getLogger(LocalStrategy.class);

    private final String address;
    private final int port;
    /**
     * Kept per strategy so repeated fallbacks rotate through the instances.
     */
    private final RoundRobinStrategy<ResourceDescriptor> roundRobinStrategy = new RoundRobinStrategy<>();

    public LocalStrategy(String address, int port) {
        this.address = address;
        this.port = port;
    }

    @Override
    public ServiceInstance<ResourceDescriptor> getInstance(InstanceProvider<ResourceDescriptor> instanceProvider) throws Exception {
        List<ServiceInstance<ResourceDescriptor>> instances = instanceProvider.getInstances();
        if (instances.size() == 0) {
            // With no instances there is nothing to choose, which is reported as null.
            return null;
        }
        for (ServiceInstance<ResourceDescriptor> instance: instances) {
            // Both must match: an instance on this host with a different port is not chosen.
            if (address.equals(instance.getAddress()) && port == instance.getPort()) {
                return instance;
            }
        }
        LOG.warn("Falling back to roundRobinStrategy, can't find instance with address " + address + " and port " + port + " in " + instanceProvider.getInstances());
        // Round robin runs over the list fetched above, so the fallback chooses from exactly the
        // instances just checked.
        return roundRobinStrategy.getInstance(
            // instead of instances, we give it a supplier
            () -> instances
        );
    }
}
