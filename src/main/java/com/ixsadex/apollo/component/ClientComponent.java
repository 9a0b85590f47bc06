/*
 * Hands out REST resource client proxies through a ClientResourceFactory that is built during
 * construction on the curator client, under "/services", with round-robin instance choice, and
 * keeps Jersey Clients cached by id. Lookups of a single client by class go through a Failsafe
 * policy that retries on ServiceNotAvailableException with backoff, while lookups of all clients
 * call the factory once. Lookups by class name resolve the class with Class.forName and report
 * failure as a RESTError. Clients leaving the cache are closed by its removal listener, and
 * shutdown closes the factory before invalidating every cached client.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.common.JerseyClientFactory;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.SyncFailsafe;

import org.apache.curator.x.discovery.strategies.RoundRobinStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ClientComponent implements ClientFactory {

    private static final Logger log = LoggerFactory.getLogger(ClientComponent.class);
    /**
     * Failsafe counts retries after the first attempt, so a lookup is tried at most four times.
     */
    public static final int MAX_RETRIES = 3;

    private ClientResourceFactory factory;

    private final MetricRegistry metricRegistry;
    private final ConfigurationComponent configurationComponent;
    private final ObjectMapper objectMapper;
    private final CuratorConfiguration curatorConfiguration;

    /**
     * An empty header map shared by every default-header lookup and handed to the factory as is.
     */
    private final static MultivaluedMap<String, String> DEFAULT_OUTBOUND_HEADERS = new MultivaluedHashMap<>();
    /**
     * Only ServiceNotAvailableException is retried, with delays starting at 1 s and growing up to
     * a 5 s cap, each varied by up to 25 percent; any other exception ends the call at once.
     */
    RetryPolicy retryPolicy = new RetryPolicy()
            .retryOn(ClientResourceFactory.ServiceNotAvailableException.class)
            .withBackoff(1, 5, TimeUnit.SECONDS)
            .withJitter(0.25)
            .withMaxRetries(MAX_RETRIES);

    /**
     * No size or expiry bounds, so a client stays cached until invalidated; the removal listener
     * closes each removed client and logs, rather than throws, a failure to close.
     */
    private final Cache<String, Client> jerseyClientCache = CacheBuilder.newBuilder()
            .removalListener(notification -> {
                if (notification != null && notification.getValue() != null) {
                    try {
                        ((Client)notification.getValue()).close();
                    } catch (Exception exc) {
                        log.error("Error shutting down Client instance ['"+(String)notification.getKey()+"']", exc);
                    }
                }
            })
            .<String,Client>build();

    @Inject
    public ClientComponent(ConfigurationComponent configurationComponent,
                           MetricRegistry metricRegistry,
                           ObjectMapper objectMapper,
                           CuratorConfiguration curatorConfiguration,
                           CuratorComponent curator) throws Exception {
        this.metricRegistry = metricRegistry;
        this.curatorConfiguration = curatorConfiguration;
        this.configurationComponent = configurationComponent;
        this.objectMapper = objectMapper;
        // The factory creates the system client, whose loader reads metricRegistry, objectMapper
        // and configurationComponent, so those fields must be assigned before this call.
        this.factory = initializeFactory(curator);
    }

    protected ClientResourceFactory initializeFactory(CuratorComponent curator) {
        log.info("Initializing ClientComponent");
        // Protected so a subclass can supply another factory; the shared system client becomes the
        // factory's HTTP client.
        return new ClientResourceFactory(curator.get(), "/services", new RoundRobinStrategy<>(), getOrCreateSystemClient());
    }

    @Override
    public <T> Optional<T> getResourceClient(Class<T> clazz) {
        return getResourceClient(clazz, DEFAULT_OUTBOUND_HEADERS);
    }

    @Override
    public <T> Optional<T> getResourceClientWithQueryParams(Class<T> clazz, MultivaluedMap<String, String> queryParams) {
        // Uses a fresh empty header map rather than the shared default, along with the given query
        // parameters.
        return getResourceClient(clazz, new MultivaluedHashMap<>(), null, queryParams);
    }


    @Override
    public <T> Optional<T> getResourceClient(Class<T> clazz, AuthorizationContext authorizationContext) {
        return getResourceClient(clazz, DEFAULT_OUTBOUND_HEADERS, authorizationContext, new MultivaluedHashMap<>());
    }

    @Override
    public <T> Optional<T> getResourceClient(Class<T> clazz, MultivaluedMap<String, String> headers) {
        return getResourceClient(clazz, headers, null, new MultivaluedHashMap<>());
    }

    private <T> Optional<T> _getResourceClient(Class<T> clazz, MultivaluedMap<String, String> headers, AuthorizationContext authorizationContext, MultivaluedMap<String, String> queryParams) {
        // Optional.of throws NullPointerException if the factory returns null, and that exception
        // is not retried.
        return Optional.of(factory.newResource(clazz, headers, new MultivaluedHashMap<>(), authorizationContext, queryParams));
    }

    private <T> Optional<T> getResourceClient(Class<T> clazz, MultivaluedMap<String, String> headers, AuthorizationContext authorizationContext, MultivaluedMap<String, String> queryParams) {
        SyncFailsafe<Optional<T>> fs
                = Failsafe.with(retryPolicy);
        // Each attempt rebuilds the proxy from the same arguments, so a retry can land on another
        // service instance found in the meantime.
        return fs.get(ctx -> _getResourceClient(clazz, headers, authorizationContext, queryParams));
    }

    /**
     * Get an instance of a resource client by class name. This looks up the class by name, then defers to <code>getResourceClient</code>
     *
     * @param className
     * @param <T>
     * @return
     * @throws RESTError
     */
    @Override
    public <T> Optional<T> getResourceClient(String className) throws RESTError {
        return getResourceClient(className, DEFAULT_OUTBOUND_HEADERS);
    }

    @Override
    public <T> Optional<List<T>> getAllResourceClients(Class<T> clazz) {
        return getAllResourceClients(clazz, DEFAULT_OUTBOUND_HEADERS);
    }

    @Override
    public <T> Optional<List<T>> getAllResourceClients(Class<T> clazz, MultivaluedMap<String, String> headers) {
        // Not wrapped in the retry policy, so an unavailable service fails this call on the first
        // try.
        return Optional.of(factory.newResources(clazz, headers));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> List<T> getAllResourceClients(String className) throws RESTError {
        Class<T> clazz;
        try {
            // Any failure to load the class, including a missing class, becomes a RESTError with
            // status 500.
            clazz = (Class<T>) Class.forName(className);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
        return factory.newResources(clazz, DEFAULT_OUTBOUND_HEADERS);
    }

    /**
     * Get an instance of a resource client by class name. This looks up the class by name, then defers to <code>getResourceClient</code>
     *
     * @param className
     * @param headers
     * @param <T>
     * @return
     * @throws RESTError
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> Optional<T> getResourceClient(String className, MultivaluedMap<String, String> headers) throws RESTError {
        Class<T> clazz;
        try {
            clazz = (Class<T>) Class.forName(className);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
        return getResourceClient(clazz, headers);
    }

    public <T> void onResourceAvailable(Class<T> clazz, ClientResourceFactory.ResourceAvailableCallback<T> callback) {
        log.info("Adding listener for (b) " + clazz.getSimpleName());
        factory.addListener(clazz, callback);
    }

    public Client getOrCreateSystemClient() {
        // The system client and the client from getJerseyClient are separate cache entries, so
        // each has its own Client built from the same configuration.
        return getOrCreateJerseyClient("system-client");
    }

    /** The client the connectors call outside systems with, apart from the system client. */
    public Client getJerseyClient() {
        return getOrCreateJerseyClient("jersey-client");
    }

    /**
     * Creates or returns a cached Jersey Client for the given clientId. It's important to remember that
     * each Client should have its own unique clientId.
     *
     * Otherwise, client specific state will be shared with another client instance.
     * @param clientId use a unique ID here
     * @return the cached or newly created Client
     */
    public Client getOrCreateJerseyClient(String clientId) {
        try {
            // Concurrent callers with the same id wait on one load and share its result; a checked
            // failure from the loader arrives wrapped in ExecutionException, and its cause is
            // rethrown unchecked.
            return jerseyClientCache.get(clientId, () -> JerseyClientFactory.create(metricRegistry, objectMapper, configurationComponent.getConfiguration()));
        } catch (ExecutionException e) {
            throw Throwables.propagate(e.getCause());
        }
    }

    public MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }

    public ClientResourceFactory getResourceFactory() {
        return factory;
    }

    /**
     * Returns the current CuratorConfiguration
     * @return
     */
    public CuratorConfiguration getCuratorConfiguration() {
        return curatorConfiguration;
    }

    @PreDestroy
    public void shutdown() throws Exception {
        // The factory is closed before the cached clients, since it was built on the system
        // client.
        factory.close();
        jerseyClientCache.invalidateAll();
    }

    @Override
    @Deprecated
    public <T> void executeWithRetries(Class<T> clientResourceClass, ClientFactory.RemoteRunnable<T> toExecute) throws RESTError {
        // Adapts the runnable to a function returning true, so it shares getWithRetries' behavior.
        getWithRetries(clientResourceClass, (c) -> {toExecute.run(c); return true;});
    }

    @Override
    @Deprecated
    public <T, R> R getWithRetries(Class<T> clientResourceClass, ClientFactory.RemoteFunction<T, R> toExecute) throws RESTError {
        Optional<T> maybeClientResource = getResourceClient(clientResourceClass);
        if (maybeClientResource.isPresent()) {
            return toExecute.apply(maybeClientResource.get());
        } else {
            throw new IllegalStateException("No "+clientResourceClass.getSimpleName()+" returned in optional");
        }
    }

    /**
     * Call to invalidate clients
     *
     * @param key name in cache
     */
    public void invalidateClient(String key) {
        // Removal triggers the listener that closes the client, and the next get with this key
        // builds a new one.
        jerseyClientCache.invalidate(key);
    }

    private static class Listener {

        Class clz;
        ClientResourceFactory.ResourceAvailableCallback callback;

        private Listener(Class clz, ClientResourceFactory.ResourceAvailableCallback callback) {
            this.clz = clz;
            this.callback = callback;
        }
    }
}
