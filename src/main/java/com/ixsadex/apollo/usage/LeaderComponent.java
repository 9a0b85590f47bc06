/*
 * Runs the usage monitor on a single node at a time by taking part in a Curator leader election
 * under a fixed path. The constructor creates the latch, registers this object as its listener and
 * obtains the monitor from the injector. start, run once dependencies are ready, joins the
 * election, and shutdown closes the latch. When leadership is gained, isLeader starts the monitor;
 * when it is lost, notLeader shuts it down, both on a dedicated daemon thread.
 */
package com.ixsadex.apollo.usage;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class LeaderComponent implements LeaderLatchListener {

    private static final Logger LOG = LoggerFactory.getLogger(UsageMonitor.class);

    private final CuratorFramework curator;
    private final LeaderLatch leaderLatch;
    private final UsageMonitor monitor;

    @Inject
    public LeaderComponent(CuratorComponent curatorComponent, Injector injector) {
        this.curator = curatorComponent.get();
        // The latch path comes from the monitor's simple class name, giving
        // "/leaders/UsageMonitor"; every node that uses this path competes in the same election.
        this.leaderLatch = new LeaderLatch(curator, "/leaders/" + UsageMonitor.class.getSimpleName());
        // Registered before the latch starts, so the first leadership change is not missed.
        // Called off ZooKeeper's event thread: the monitor waits on a Curator service cache that needs it.
        leaderLatch.addListener(this, Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true).setNameFormat("usage-leader").build()));
        this.monitor = injector.getInstance(UsageMonitor.class);
    }

    @WhenReady
    public void start(CuratorComponent curatorComponent) throws Exception {
        LOG.debug("Starting leader election process for " + monitor.getClass().getName());
        leaderLatch.start();
    }

    @PreDestroy
    public void shutdown() throws IOException {
        // NOTIFY_LEADER makes Curator call notLeader on close if this node held leadership, so the
        // monitor is shut down along with the latch.
        leaderLatch.close(LeaderLatch.CloseMode.NOTIFY_LEADER);
    }

    /**
     * Invoked on the listener executor when this node wins; monitor.start only registers an
     * availability callback, so the scheduling itself may happen later.
     */
    public void isLeader() {
        LOG.debug("I am the leader, starting " + monitor.getClass().getName());
        monitor.start();
    }

    /**
     * The monitor can be started again if leadership returns, because start clears its stopped
     * flag.
     */
    public void notLeader() {
        LOG.debug("I am not the leader anymore, shutting down " + monitor.getClass().getName());
        monitor.shutdown();
    }
}
