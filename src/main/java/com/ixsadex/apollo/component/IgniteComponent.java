/*
 * Builds an Apache Ignite configuration from application settings and provides the resulting node
 * to dependency injection. The constructor assembles the configuration through
 * getIgniteConfiguration, which builds TCP communication, ZooKeeper-backed TCP discovery and an
 * SLF4J logger. It then either reuses a node already started in this JVM under the same grid name
 * or starts a new one. The node is held for the object's lifetime, handed out by get, and closed
 * by shutdown, which runs on container destruction or through close.
 */
package com.ixsadex.apollo.component;

import java.io.Closeable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteLogger;
import org.apache.ignite.IgniteState;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.configuration.AtomicConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.events.EventType;
import org.apache.ignite.internal.IgniteVersionUtils;
import org.apache.ignite.logger.slf4j.Slf4jLogger;
import org.apache.ignite.plugin.segmentation.SegmentationPolicy;
import org.apache.ignite.spi.communication.CommunicationSpi;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.DiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.zk.TcpDiscoveryZookeeperIpFinder;
import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class IgniteComponent implements Provider<Ignite>, Closeable {
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Configuration key for the grid name; when it is absent the node is started and looked up as
     * the default unnamed grid.
     */
    public static final String IGNITE_GRID_NAME_KEY = "ignite.gridName";
    private static final String IGNITE_DISCOVERY_PORT_KEY = "ignite.discovery.port";
    private static final String COMM_CONN_TIMEOUT_KEY = "ignite.connect.timeout";
    private static final String COMM_IDLE_CONN_TIMEOUT_KEY = "ignite.idle.connect.timeout";
    private static final String COMM_MAX_CONN_TIMEOUT_KEY = "ignite.max.connect.timeout";
    private static final String COMM_SOCK_WRITE_TIMEOUT_KEY = "ignite.socket.write.timeout";
    private static final String DISC_ACK_TIMEOUT_KEY = "ignite.ack.timeout";
    private static final String DISC_JOIN_TIMEOUT_KEY = "ignite.join.timeout";
    private static final String DISC_NETWORK_TIMEOUT_KEY = "ignite.network.timeout";
    private static final String DISC_SOCK_TIMEOUT_CLIENT_KEY = "ignite.socket.timeout";
    private static final String DISC_MAX_ACK_TIMEOUT_KEY = "ignite.max.ack.timeout";

    /**
     * Either a node started by this instance or one found already running; shutdown closes it in
     * both cases.
     */
    private final Ignite ignite;

    @Inject
    public IgniteComponent(ConfigurationComponent configurationComponent,
                           CuratorComponent curatorComponent,
                           ServiceIdComponent serviceIdComponent) {
        // Injected path: no user attributes and client mode off, so the node joins as a server.
        this(configurationComponent, curatorComponent, serviceIdComponent, null, false);
    }

    protected IgniteComponent(ConfigurationComponent configurationComponent,
                              CuratorComponent curatorComponent,
                              ServiceIdComponent serviceIdComponent,
                              Map<String, String> userAttributes, boolean clientMode) {
        // Set before any Ignite call so the node starts without Ignite's update notifier.
        System.setProperty("IGNITE_UPDATE_NOTIFIER", "false");
        log.debug("Constructing a new Ignite instance");
        IgniteConfiguration igniteConfiguration = getIgniteConfiguration(configurationComponent, curatorComponent, serviceIdComponent, userAttributes, clientMode);

        log.info("Starting ignite (obj: " + toString() + ", classloader: " + getClass().getClassLoader().toString() + ")");

        String gridName = igniteConfiguration.getGridName();

        // Stays null if the lookup throws, which falls through to starting a new node.
        IgniteState igniteState = null;
        try {
            igniteState = (gridName != null) ? Ignition.state(gridName) : Ignition.state();
        } catch (Exception e) {
            // state lookup failed; treat the grid as not started
        }
        // Reusing a started node avoids a second start under the same grid name in this JVM; the
        // configuration just built is then not applied to it.
        if (IgniteState.STARTED.equals(igniteState)) {
            this.ignite = (gridName != null) ? Ignition.ignite(gridName) : Ignition.ignite();
            log.info("Found already running Ignite component for grid {}", gridName);
        } else {
            this.ignite = Ignition.start(igniteConfiguration);
            log.info("Ignite initialization finished");
        }
    }

    @PreDestroy
    public void shutdown() {
        ignite.close();
    }

    @Override
    public void close() {
        this.shutdown();
    }

    protected IgniteConfiguration getIgniteConfiguration(ConfigurationComponent configurationComponent,
                                                         CuratorComponent curatorComponent,
                                                         ServiceIdComponent serviceIdComponent,
                                                         Map<String, String> userAttributes, boolean clientMode) {
        IgniteConfiguration igniteConfiguration = new IgniteConfiguration();

        String gridName = configurationComponent.getString(IGNITE_GRID_NAME_KEY, null);
        if (gridName != null) {
            igniteConfiguration.setGridName(gridName);
        }

        // Uses the service id as consistent id, so the node is identified by that id rather than
        // by its address.
        igniteConfiguration.setConsistentId(serviceIdComponent.getId());
        igniteConfiguration.setClientMode(clientMode);
        // Zero turns off periodic metrics logging.
        igniteConfiguration.setMetricsLogFrequency(0);

        igniteConfiguration.setCommunicationSpi(createCommunicationSpi(configurationComponent));
        igniteConfiguration.setDiscoverySpi(createDiscoverySpi(configurationComponent, curatorComponent));
        igniteConfiguration.setGridLogger(createLogger());
        // NOOP leaves the node running when it is segmented from the cluster instead of stopping
        // or restarting it.
        igniteConfiguration.setSegmentationPolicy(SegmentationPolicy.NOOP);
        // Records discovery, job execution and task execution events; other event types stay
        // disabled.
        igniteConfiguration.setIncludeEventTypes(concat(EventType.EVTS_DISCOVERY, EventType.EVTS_JOB_EXECUTION,
            EventType.EVTS_TASK_EXECUTION));

        // Null keeps Ignite's default attributes; only the protected constructor can pass a map.
        if (userAttributes != null) {
            igniteConfiguration.setUserAttributes(userAttributes);
        }

        // Atomic data structures are partitioned with one backup copy, so each survives the loss
        // of a single node.
        AtomicConfiguration atomicCfg = new AtomicConfiguration();
        atomicCfg.setCacheMode(CacheMode.PARTITIONED);
        atomicCfg.setBackups(1);
        igniteConfiguration.setAtomicConfiguration(atomicCfg);
        // Null disables the thin-client connector.
        igniteConfiguration.setClientConnectorConfiguration(null);
        return igniteConfiguration;
    }

    private int[] concat(int[]... arrays) {
        // Joins the arrays left to right, e.g. lengths 3, 2 and 4 give one array of 9; with no
        // arguments it returns an empty array.
        return java.util.Arrays.stream(arrays).reduce(Arrays::concatenate).orElseGet(() -> new int[0]);
    }

    private CommunicationSpi createCommunicationSpi(ConfigurationComponent configurationComponent) {
        TcpCommunicationSpi communicationSpi = new TcpCommunicationSpi();

        // Defaults, all in milliseconds: connect 5000, idle 600000, max connect 600000, socket
        // write 2000.
        communicationSpi.setConnectTimeout(configurationComponent.getLong(COMM_CONN_TIMEOUT_KEY, TimeUnit.SECONDS
            .toMillis(5L)));
        communicationSpi.setIdleConnectionTimeout(configurationComponent.getLong(COMM_IDLE_CONN_TIMEOUT_KEY, TimeUnit.MINUTES
            .toMillis(10)));
        communicationSpi.setMaxConnectTimeout(configurationComponent.getLong(COMM_MAX_CONN_TIMEOUT_KEY,
            TimeUnit.MINUTES.toMillis(10L)));
        communicationSpi.setSocketWriteTimeout(configurationComponent.getLong(COMM_SOCK_WRITE_TIMEOUT_KEY,
            TimeUnit.SECONDS.toMillis(2)));
        communicationSpi.setLocalAddress(configurationComponent.getAppHostname());
        // Lets communication bind the first free port within 1000 ports of its base local port.
        communicationSpi.setLocalPortRange(1000);
        return communicationSpi;
    }

    private DiscoverySpi createDiscoverySpi(ConfigurationComponent configurationComponent,
                                            CuratorComponent curatorComponent) {
        TcpDiscoverySpi discoverySpi = new TcpDiscoverySpi();
        TcpDiscoveryZookeeperIpFinder zkFinder = new TcpDiscoveryZookeeperIpFinder();

        zkFinder.setZkConnectionString(curatorComponent.getZkConnect());
        String igniteBasePath = getIgniteBasePath(curatorComponent);
        log.info("Setting Ignite ZK finder base path to {}", igniteBasePath);
        zkFinder.setBasePath(igniteBasePath);

        discoverySpi.setIpFinder(zkFinder);
        discoverySpi.setLocalAddress(configurationComponent.getAppHostname());
        // Discovery starts from port 49200 by default and can move up through the 1000-port range,
        // so several nodes can share one host.
        discoverySpi.setLocalPort(configurationComponent.getInt(IGNITE_DISCOVERY_PORT_KEY, 49200));
        discoverySpi.setLocalPortRange(1000); // just scan for free ports
        // Other discovery defaults: ack, network and socket timeouts 5000 ms, max ack timeout
        // 600000 ms.
        discoverySpi.setAckTimeout(configurationComponent.getLong(DISC_ACK_TIMEOUT_KEY, TimeUnit.SECONDS.toMillis(5L)));
        // A zero default join timeout means the node waits without limit to join the cluster.
        discoverySpi.setJoinTimeout(configurationComponent.getLong(DISC_JOIN_TIMEOUT_KEY, 0));
        discoverySpi.setNetworkTimeout(configurationComponent.getLong(DISC_NETWORK_TIMEOUT_KEY,
            TimeUnit.SECONDS.toMillis(5L)));
        discoverySpi.setSocketTimeout(configurationComponent.getLong(DISC_SOCK_TIMEOUT_CLIENT_KEY,
            TimeUnit.SECONDS.toMillis(5L)));
        discoverySpi.setMaxAckTimeout(configurationComponent.getLong(DISC_MAX_ACK_TIMEOUT_KEY, TimeUnit.MINUTES
            .toMillis(10L)));
        return discoverySpi;
    }

    /**
     * Builds the ZooKeeper path where nodes register: the Curator namespace followed by
     * /ignite-nodes- and the Ignite version, or just that suffix when there is no namespace.
     * Including the version keeps nodes of different Ignite versions under separate paths, so they
     * do not find each other.
     */
    private String getIgniteBasePath(CuratorComponent curatorComponent) {
        String apiChroot = curatorComponent.get().getNamespace();
        String igniteVersionPath = "/ignite-nodes-" + IgniteVersionUtils.VER_STR;
        return (apiChroot != null) ? apiChroot + igniteVersionPath : igniteVersionPath;
    }

    private IgniteLogger createLogger() {
        return new Slf4jLogger();
    }

    /**
     * Returns the same node on every call; injection points for Ignite receive it through this
     * provider.
     */
    @Override
    public Ignite get() {
        return ignite;
    }
}
