/*
 * Builds, starts and owns the application's single ZooKeeper client, and blocks construction until
 * the client connects or the configured startup wait runs out. The constructor creates the client
 * from configuration with an instrumented retry policy. It registers a listener that counts every
 * connection state change in the metric registry, then starts the client and waits. On success it
 * reports both the client and this component ready to the dependency manager. On failure it closes
 * the client and throws, so no half-started component is ever handed out. Others reach the client
 * through get(), and shutdown or close releases it.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.ApolloCuratorFrameworkFactory;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.startup.DependencyManager;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.curator.RetrySleeper;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.BoundedExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class CuratorComponent implements Provider<CuratorFramework>, Closeable
{
    private static final Logger LOG = LoggerFactory.getLogger(CuratorComponent.class);

    private final CuratorFramework curator;
    private final CuratorConfiguration configuration;

    @Inject
    public CuratorComponent(DependencyManager dependencyManager,
                            CuratorConfiguration configuration,
                            MetricRegistry metricRegistry,
                            InstrumentedBoundedExponentialBackoffRetry retryPolicy,
                            CuratorDependencyComponent curatorDependencyComponent)
    {
        this.configuration = configuration;
        LOG.info("Initializing Curator using connect string " + configuration.zkConnect.get() + " and namespace " + configuration.namespace.get());
        curator = ApolloCuratorFrameworkFactory.newClient(configuration.zkConnect.get(),
                configuration.namespace.get(),
                configuration.sessionTimeoutMs.get(),
                configuration.connectTimeoutMs.get(),
                retryPolicy);

        // The listener is added before start() so that the first transition after starting is also
        // logged and counted.
        curator.getConnectionStateListenable().addListener(new ConnectionStateListener()
        {
            @Override
            public void stateChanged(CuratorFramework client, ConnectionState newState)
            {
                LOG.info("CuratorComponent changed state to {}",newState);
                // The counter name is the lower-cased state, so CONNECTED increments
                // "curator.state.connected" and LOST increments "curator.state.lost".
                metricRegistry.counter("curator.state." + newState.toString().toLowerCase()).inc();
            }
        });

        LOG.debug("Starting " + curator);
        curator.start();

        boolean ready;
        try
        {
            LOG.info("Waiting {} seconds for zk connection",configuration.startupConnectMs.get()/1000);
            // Returns false when the startupConnectMs wait elapses without a connection, which
            // leads to the failure branch below.
            ready = curator.blockUntilConnected(configuration.startupConnectMs.get(), TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag for callers higher up and treats the interruption as a
            // failed connection.
            Thread.currentThread().interrupt();
            LOG.warn("Interrupted curator.blockUntilConnected");
            ready = false;
        }

        if (ready)
        {
            LOG.info("zk connection acquired");
            // Readiness is announced only after a connection exists, so dependants waiting on the
            // client or on this component start with a live session.
            dependencyManager.isReady(curator);
            dependencyManager.isReady(this);
        }
        else
        {
            LOG.error("Zookeeper is not available");
            // The already started client is closed before throwing, because a failed constructor
            // leaves no object on which shutdown() could later be called.
            curator.close();
            throw new IllegalStateException("Zookeeper is not available");
        }
    }

    @Override
    public CuratorFramework get()
    {
        return curator;
    }

    public String getZkConnect()
    {
        return configuration.zkConnect.get();
    }

    @PreDestroy
    public void shutdown()
    {
        LOG.debug("Shutting down " + curator);
        if(curator != null)
        {
            curator.close();
        }
    }

    @Override
    public void close() throws IOException
    {
        shutdown();
    }

    /**
     * Retry policy whose decisions are counted: each retry the superclass allows increments
     * "curator.op.retry", and each refusal increments "curator.op.fail". The backoff itself comes
     * from BoundedExponentialBackoffRetry, fed with base sleep, maximum sleep and maximum retries
     * from configuration.
     */
    static class InstrumentedBoundedExponentialBackoffRetry extends BoundedExponentialBackoffRetry
    {
        private final MetricRegistry metricRegistry;

        @Inject
        public InstrumentedBoundedExponentialBackoffRetry(CuratorConfiguration curatorConfiguration, MetricRegistry metricRegistry)
        {
            super(curatorConfiguration.baseSleepMs.get(),
                    curatorConfiguration.maxSleepMs.get(),
                    curatorConfiguration.maxRetries.get());
            this.metricRegistry = metricRegistry;
        }

        @Override
        public boolean allowRetry(int retryCount, long elapsedTimeMs, RetrySleeper sleeper)
        {
            // The decision is left entirely to the superclass; this override only records it.
            boolean shouldRetry = super.allowRetry(retryCount, elapsedTimeMs, sleeper);
            if(shouldRetry)
            {
                metricRegistry.counter("curator.op.retry").inc();
            }
            else
            {
                metricRegistry.counter("curator.op.fail").inc();
            }
            return shouldRetry;
        }
    }
}
