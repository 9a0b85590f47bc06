package com.ixsadex.apollo.client;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.x.discovery.ProviderStrategy;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceProvider;
import org.apache.curator.x.discovery.details.InstanceProvider;
import org.apache.curator.x.discovery.details.ServiceCacheListener;
import org.apache.curator.x.discovery.strategies.RoundRobinStrategy;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ZK layer on top of Curator-x-discovery and multiple ServiceCache and ServiceInstances to manage our listeners and such
 */
public class ServiceCache {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceCache.class);

    private final ServiceDiscovery<ResourceDescriptor> discovery;
    /**
     * Keyed by the string from Version.joinServiceNameAndVersion, one started Curator cache per
     * key.
     */
    private final LoadingCache<String, org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor>> serviceCaches;
    private final List<ServiceCacheListener> listeners = new ArrayList<>();
    /**
     * Runs cache listener callbacks and the initial availability check. It is shut down in
     * shutdown().
     */
    ExecutorService callbackPool=new ForkJoinPool();
    ScheduledExecutorService listenerThread;
    /**
     * Guards the lazy creation of listenerThread and watcher.
     */
    Lock listenerThreadLock = new ReentrantLock();
    ServiceWatcher watcher;

    /**
     * One RoundRobinStrategy is created lazily and shared by every call that gives no strategy, so
     * the rotation position is shared across all services and versions.
     */
    Supplier<RoundRobinStrategy<ResourceDescriptor>> roundRobinStrategy=
        Suppliers.memoize(new Supplier<RoundRobinStrategy<ResourceDescriptor>>() {
            @Override
            public RoundRobinStrategy<ResourceDescriptor> get() {
                    return new RoundRobinStrategy<>();
            }
        });

    public ServiceCache(CuratorFramework curator,String servicePath) {
        this.discovery= ServiceDiscoveryBuilder.
                builder(ResourceDescriptor.class)
                .client(curator)
                .basePath(servicePath)
                .build();
        // No expiry or size limit is set, so an entry stays until invalidated. The removal
        // listener then closes its Curator cache; shutdown relies on this.
        this.serviceCaches = CacheBuilder.newBuilder()
                .removalListener(new RemovalListener<String, org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor>>() {
                    @Override
                    public void onRemoval(RemovalNotification<String, org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor>> notification) {
                        try {
                            LOG.debug("Closing ServiceCache for service {}", notification.getKey());
                            notification.getValue().close();
                        } catch (IOException e) {
                            LOG.warn("Could not close ServiceCache for service {}. Threads may leak!", notification.getKey());
                            LOG.debug("underlying exception was ", e);
                        }
                    }
                }).build(new CacheLoader<String, org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor>>() {
                    @Override
                    public org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor> load(String key) throws Exception {
                        LOG.debug("Starting ServiceCache for service '{}'", key);
                        org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor> cache =
                                discovery.serviceCacheBuilder()
                                        .name(key)
                                        .build();
                        cache.start();
                        return cache;
                    }
                });
    }

    /**
     * Starts the underlying discovery. Lookups and cache loads use it, so call this before them.
     */
    public void init() throws Exception {
        this.discovery.start();
    }

    public void shutdown() throws Exception {
        // The per-service caches are built from discovery, so they are closed before discovery
        // itself.
        this.serviceCaches.invalidateAll();
        discovery.close();
        callbackPool.shutdown();
        if(listenerThread !=null)
            listenerThread.shutdown();
    }

    /**
     * Get a service provider that can get ServiceInstances.
     * @param name the Service name (something like MyApp or Foo)
     * @param version the version (e.g. v1, marketing_demo, production)
     * @return a ServiceProvider
     */
    public ServiceProvider<ResourceDescriptor> getServiceProvider(final String name,final String version) {
        return getServiceProvider(name, version, roundRobinStrategy.get());
    }

    /**
     * Create a ServiceProvider that can get ServiceInstances as needed from a given strategy.
     *
     * @param name the service name
     * @param version the Version level of the service
     * @param strategy the strategy to use (Round Robin, Least Busy, etc)
     * @return a service provider that will get the instance of your choosing
     */
    public ServiceProvider<ResourceDescriptor> getServiceProvider(final String name, final String version, final ProviderStrategy<ResourceDescriptor> strategy) {
        final String serviceName = Version.joinServiceNameAndVersion(name, version);
        // start and close do nothing, because the caches are owned and closed by this class. Each
        // call reads the current cache contents through a fresh provider.
        return new ServiceProvider<ResourceDescriptor>() {
            @Override
            public void close() throws IOException {
            }

            @Override
            public void start() throws Exception {
            }

            @Override
            public Collection<ServiceInstance<ResourceDescriptor>> getAllInstances() throws Exception {
                InstanceProvider<ResourceDescriptor> provider = new CachedInstanceProvider(serviceName);
                return provider.getInstances();
            }

            @Override
            public ServiceInstance<ResourceDescriptor> getInstance() throws Exception {
                InstanceProvider<ResourceDescriptor> provider = new CachedInstanceProvider(serviceName);
                return strategy.getInstance(provider);
            }

            @Override
            public void noteError(ServiceInstance<ResourceDescriptor> instance) {
                LOG.error("ServiceInstance {} had an error",instance);
            }
        };
    }

    private class CachedInstanceProvider implements InstanceProvider<ResourceDescriptor> {
        private final String serviceName;

        private CachedInstanceProvider(final String serviceName) {
            this.serviceName = serviceName;
        }

        @Override
        public List<ServiceInstance<ResourceDescriptor>> getInstances() throws Exception {
            // An empty or null cached list falls back to a direct query. A null query result
            // becomes an empty list, so a strategy never receives null from here.
            List<ServiceInstance<ResourceDescriptor>> instances = serviceCaches.get(this.serviceName).getInstances();
            if(instances!=null && !instances.isEmpty())
                return instances;
            final Collection<ServiceInstance<ResourceDescriptor>> nonCached =
                    discovery.queryForInstances(serviceName);
            if(nonCached!=null)
                return new ArrayList<>(nonCached);
            return Collections.emptyList();
        }

    }

    /**
     * Get one ServiceInstance for a particular name and version, chosen round robin
     * @param name the service name
     * @param version the service version
     * @return the chosen instance
     * @throws Exception
     */
    public ServiceInstance<ResourceDescriptor> getServiceInstance(final String name, final String version) throws Exception {
        return getServiceInstance(name, version, roundRobinStrategy.get());
    }

    /**
     * Get one ServiceInstance for a particular name and version, chosen by the given strategy
     * @param name the service name
     * @param version the service version
     * @param strategy the strategy used to choose the instance
     * @return the chosen instance
     * @throws Exception
     */
    public ServiceInstance<ResourceDescriptor> getServiceInstance(final String name, final String version,
                                                                  final ProviderStrategy<ResourceDescriptor> strategy) throws Exception {
        final String serviceName = Version.joinServiceNameAndVersion(name, version);
        InstanceProvider<ResourceDescriptor> provider = new CachedInstanceProvider(serviceName);
        return strategy.getInstance(provider);
    }

    /**
     * Get a listing of all ServiceInstances for a particular name and version
     * @param name the service name
     * @param version the service version
     * @return a list of instances with duplicates removed
     * @throws Exception
     */
    public List<ServiceInstance<ResourceDescriptor>> getServiceInstances(final String name,final String version) throws Exception {
        final String serviceName = Version.joinServiceNameAndVersion(name, version);
        final org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor> serviceCache = this.serviceCaches.get(serviceName);
        if(serviceCache==null)
            return new ArrayList<>();
        List<ServiceInstance<ResourceDescriptor>> instances = serviceCache.getInstances();
        if(instances==null || instances.isEmpty()){
            final Collection<ServiceInstance<ResourceDescriptor>> nonCached =discovery.queryForInstances(serviceName);
            if(nonCached!=null)
                instances = new ArrayList<>(nonCached);
        }

        //drop duplicate registrations of the same host and ports
        return pruneDuplicates(instances);
    }

    /**
     * Scans the list for duplicate entries, on the basis of the address, port and SSL port.
     * Of each set of duplicates only the most recently registered entry is kept.
     *
     * @param instances the instances to check
     * @return a version of the input collection with duplicate entries pruned (vs server host:port:sslport)
     * This does not check for service or version because the uniqueness constraints are host and port(s)
     *
     */
    protected List<ServiceInstance<ResourceDescriptor>> pruneDuplicates(Collection<ServiceInstance<ResourceDescriptor>> instances){
        Map<String, ServiceInstance<ResourceDescriptor>> map = new LinkedHashMap<>(instances.size());
        for (ServiceInstance<ResourceDescriptor> serviceInstance : instances) {
            if(map.containsKey(getKey(serviceInstance))){
                if(serviceInstance.getRegistrationTimeUTC()>map.get(getKey(serviceInstance)).getRegistrationTimeUTC()){
                    //we're newer, replace the stored one
                    map.put(getKey(serviceInstance),serviceInstance);
                }else{
                    //same age or older: skip this copy
                    continue;
                }
            }else{
                //new instance, just add
                map.put(getKey(serviceInstance), serviceInstance);
            }
        }
        return new ArrayList<>(map.values());
    }

    private String getKey(ServiceInstance<ResourceDescriptor> serviceInstance) {
        // A null SSL port is concatenated as "null", so instances without one still group together
        // by address and port.
        return serviceInstance.getAddress()+":"+serviceInstance.getPort()+"|"+serviceInstance.getSslPort();
    }

    /**
     * Get a listing of the available services
     *
     * @return the names of the available services, false positives are possible as the service announcement doesn't
     * carry port information.
     */
    public Collection<String> getServiceNames() throws Exception {
        try {
            // A missing base node means nothing has registered yet and yields an empty list. Other
            // ZooKeeper errors propagate.
            return discovery.queryForNames();
        } catch (KeeperException.NoNodeException e) {
            LOG.debug("No services registered yet under node " + e.getPath());
        }
        return Collections.emptyList();
    }

    /**
     * Get the internal ServiceDiscovery instance. You usually don't need this but it's here for cases when you do.
     *
     * @return the internal ServiceDiscovery instance
     */
    public ServiceDiscovery<ResourceDescriptor> getServiceDiscovery(){
        return discovery;
    }

    /**
     * Register a callback fired once when the given service has an instance listening on its port
     *
     * @param name the service name
     * @param version the service version
     * @param onAvailable the callback to fire
     */
    public void onAvailable(final String name, final String version, final ServiceAvailableCallback onAvailable) {
        final String serviceName = Version.joinServiceNameAndVersion(name, version);
        LOG.info("Registering listener for " + serviceName);
        //the service may already be up, so we explicitly check once and if so, call the listener
        try {
            // Looking up the cache creates and starts it if needed. A load failure lands in the
            // catch below, before any listener is registered.
            final org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor> sc = serviceCaches.get(serviceName);
            ServiceCacheListener listener = new ServiceCacheListener() {

                AtomicBoolean called = new AtomicBoolean(false);

                @Override
                public void cacheChanged() {
                    List<ServiceInstance<ResourceDescriptor>> instances = sc.getInstances();
                    if (instances != null && !instances.isEmpty() && !called.get()) {
                        final Optional<ServiceInstance<ResourceDescriptor>> instance = portIsReady(instances);
                        // getAndSet lets only one thread through even if the initial submit and a
                        // cache event run cacheChanged at the same time on the pool. The listener
                        // then detaches itself, so the callback fires at most once.
                        if (instance.isPresent() && !called.getAndSet(true)) {
                            LOG.debug("Service '" + name + "' available at " + instance.get() + ". Firing listener.");
                            onAvailable.available(instance.get());
                            sc.removeListener(this);
                        } else if(!instance.isPresent()){
                            LOG.debug("listener for " + name + " not called because instance is not actually listening on the given port");
                        }else{
                            LOG.debug("listener for " + name + " not called because it has already been called");
                        }
                    } else if (instances == null) {
                        LOG.debug("listener for " + name + " not called because instance is null");
                    } else if (instances.isEmpty()) {
                        LOG.debug("listener for " + name + " not called because instance list is empty");
                    } else {
                        LOG.debug("listener for " + name + " not called because it has already been called");
                    }
                }

                @Override
                public void stateChanged(CuratorFramework client, ConnectionState newState) {
                    // no-op
                }
            };
            // Change events run on callbackPool, so the port probing in portIsReady does not block
            // Curator's own threads.
            sc.addListener(listener,callbackPool);
            listeners.add(listener);

            //fire the listener now that it's added (so initial state is reflected)
            callbackPool.submit(new Runnable() {
                @Override
                public void run() {
                    listener.cacheChanged();
                }
            });


        } catch (ExecutionException e) {
            LOG.error("Error while registering or firing a service cache listener. You may not be notified of service changes. Error was: ",e);
        }
    }


    /**
     * Registers callbacks executed when any service becomes available or unavailable
     *
     * @param onAvailable the listener to callback when a service is available
     * @param onUnavailable the listener to execute when a service is no longer available
     */
    public void onServiceAvailabilityChange(@Nullable ServiceAvailableCallback onAvailable,@Nullable ServiceUnavailableCallback onUnavailable){
        // The lock ensures at most one scheduler thread and one watcher are created, however many
        // threads register at once.
        listenerThreadLock.lock();
        try{
            if(listenerThread == null){
                LOG.debug("No listener thread yet; starting");
                listenerThread = Executors.newScheduledThreadPool(1,
                        new ThreadFactoryBuilder()
                                .setNameFormat("service-watcher-%d")
                                .build());
                watcher = new ServiceWatcher();
                // The first poll runs immediately, then every 5 seconds.
                listenerThread.scheduleAtFixedRate(watcher,0,5,TimeUnit.SECONDS);
            }
            // Either callback may be null; only the non-null ones are registered.
            if(onUnavailable!=null)
                watcher.addListener(onUnavailable);
            if(onAvailable!=null)
                watcher.addListener(onAvailable);
        }finally{
            listenerThreadLock.unlock();
        }
    }

    /**
     * Tries each instance in list order, up to 4 rounds, and returns the first that accepts a TCP
     * connection within 100 ms. Every failed attempt, including the last, is followed by a 500 ms
     * sleep. With 3 unreachable instances this blocks the calling pool thread for about 4 * 3 *
     * (100 + 500) = 7200 ms.
     */
    private Optional<ServiceInstance<ResourceDescriptor>> portIsReady(List<ServiceInstance<ResourceDescriptor>> instances) {
        int waitMillis = 500;
        int maxAttempts = 4;

        for (int i = 0; i < maxAttempts; i++) {
            for (ServiceInstance<ResourceDescriptor> instance : instances) {
                String address = instance.getAddress();
                int port = instance.getPort();
                String name = instance.getName();
                SocketAddress socketAddress = new InetSocketAddress(address, port);
                Socket socket = null;
                try {
                    socket = new Socket();
                    socket.connect(socketAddress,100);
                    return Optional.of(instance);
                } catch (IOException e) {
                    LOG.debug("Server '" + name + "' is not yet available on " + socketAddress.toString() + ". Retrying.");
                }finally{
                    if(socket!=null){
                        try {
                            socket.close();
                        } catch (IOException e) {
                            LOG.warn("Error while closing our test channel. This is non-terminal:  "+e.getMessage());
                        }
                    }
                }

                try {
                    Thread.sleep(waitMillis);
                } catch (InterruptedException e1) {
                    LOG.warn("Interrupted while sleeping waiting for port to become available");
                    // Stops sleeping through the remaining instances of the current round once
                    // interrupted.
                    break;
                }
            }
        }
        return Optional.empty();
    }

    public interface ServiceUnavailableCallback{

        public void unavailable(String name, String version);

    }
    public interface ServiceAvailableCallback {
        /**
         * Executed when a service with the given name and version is available
         *
         * @param instance the instance that is available
         */
        public void available(ServiceInstance<ResourceDescriptor> instance);

    }
    /**
     * Polls service names on a single scheduled thread and fires callbacks for services that
     * appeared or disappeared since the previous successful poll.
     */
    private class ServiceWatcher implements Runnable {

        Lock listenerLock = new ReentrantLock();

        Set<String> lastKnownServices = new HashSet<>();
        List<ServiceAvailableCallback> availableCallbacks = new ArrayList<>();
        List<ServiceUnavailableCallback> unavailableCallbacks = new ArrayList<>();

        @Override
        public void run() {
            // The same lock guards addListener, so a listener registered during a poll is neither
            // missed nor told twice about the same new service.
            listenerLock.lock();
            try {
                LOG.trace("Polling for new services");
                // A service counts as present only if it has at least one instance after
                // duplicates are pruned. Names whose lookup fails are dropped, so they look gone
                // and fire unavailable callbacks.
                final Collection<String> currentServiceNames = pruneNonexistent(getServiceNames());
                LOG.trace("Found services: " + currentServiceNames);
                for (String serviceName : currentServiceNames) {
                    if (!this.lastKnownServices.contains(serviceName)) {
                        LOG.debug("found a new service: '" + serviceName + "'. Firing listeners.");
                        onServiceAvailable(serviceName);
                    }
                }
                //remove all still existing services from the previous set;
                //whatever remains is no longer available
                lastKnownServices.removeAll(currentServiceNames);
                for (String serviceName : lastKnownServices) {
                    LOG.debug("service no longer available: '" + serviceName + "'");
                    onServiceUnavailable(serviceName);
                }

                //last, make sure the new overall services are copied in so we can find out what's changed
                // on the next scan
                lastKnownServices.clear();
                lastKnownServices.addAll(currentServiceNames);

            } catch (KeeperException.NoNodeException e) {
                LOG.debug("No services available yet under '" + e.getPath() + "'");
                return;
            } catch (Exception e) {
                LOG.error("Error while trying to get the currently available services. No alerts will be fired " +
                        "until this error resolves: ", e);
                return;
            } finally {
                listenerLock.unlock();
            }
        }

        /**
         * A HashSet drops repeated names, so each service is checked and reported once per poll.
         */
        private Collection<String> pruneNonexistent(Collection<String> serviceNames) {
            Collection<String> coll = new HashSet<>(serviceNames.size());
            for (String serviceName : serviceNames) {
                try{
                    final Version.ServiceNameAndVersion nameAndVersion = Version.unjoinServiceNameAndVersion(serviceName);
                    final List<ServiceInstance<ResourceDescriptor>> serviceInstances =
                            getServiceInstances(nameAndVersion.getName(),nameAndVersion.getVersion());
                    if (!serviceInstances.isEmpty()) {
                        coll.add(serviceName);
                    }
                }catch (Exception e){
                    LOG.error("Error determining whether there were live instances of service '"+serviceName+"', it may be reported as down: ",e);
                }
            }
            return coll;
        }

        /**
         * A name that cannot be split into service and version skips all callbacks for that name
         * only; other names are still processed.
         */
        private void onServiceAvailable(String serviceName) {
            try {
                final Version.ServiceNameAndVersion nameAndVersion = Version.unjoinServiceNameAndVersion(serviceName);

                for (ServiceAvailableCallback availableCallback : availableCallbacks) {
                    notify(availableCallback, serviceName, nameAndVersion);
                }
            } catch (IllegalArgumentException e) {
                LOG.error("Service '" + serviceName + "' does not match the 'service::version' convention, so we cannot notify listeners");
            }
        }

        private void onServiceUnavailable(String serviceName) {
            try {
                final Version.ServiceNameAndVersion nameAndVersion = Version.unjoinServiceNameAndVersion(serviceName);
                for (ServiceUnavailableCallback unavailableCallback : unavailableCallbacks) {
                    // Each callback is isolated, so one failing listener does not stop the others.
                    try {
                        unavailableCallback.unavailable(nameAndVersion.getName(),nameAndVersion.getVersion());
                    }catch (Exception e){
                        LOG.error("Error while notifying listener that service '" + serviceName + "' has become unavailable:",e);
                    }
                }
            } catch (IllegalArgumentException e) {
                LOG.error("Service '" + serviceName + "' does not match the 'service::version' convention, so we cannot notify listeners");
            }
        }

        public void addListener(ServiceUnavailableCallback onUnavailable) {
            listenerLock.lock();
            try {
                this.unavailableCallbacks.add(onUnavailable);
            } finally {
                listenerLock.unlock();
            }
        }

        public void addListener(ServiceAvailableCallback onAvailable) {
            listenerLock.lock();
            try {
                this.availableCallbacks.add(onAvailable);
                //notify the new listener of the services already known
                for (String lastKnownService : lastKnownServices) {
                    final Version.ServiceNameAndVersion nameAndVersion =
                            Version.unjoinServiceNameAndVersion(lastKnownService);
                    notify(onAvailable, lastKnownService, nameAndVersion);
                }
            } finally {
                listenerLock.unlock();
            }
        }

        /**
         * An exception from instance lookup or from the callback is logged and swallowed, so the
         * remaining callbacks still run.
         */
        private void notify(ServiceAvailableCallback onAvailable, String lastKnownService, Version.ServiceNameAndVersion nameAndVersion) {
            try {
                onAvailable.available(getServiceInstance(nameAndVersion.getName(), nameAndVersion.getVersion()));
            } catch (Exception e) {
                LOG.error("Error while notifying listener that service '" + lastKnownService + "' has become available:",e);
            }
        }


    }



}
