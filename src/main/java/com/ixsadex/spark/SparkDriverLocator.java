package com.ixsadex.spark;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.ixsadex.apollo.common.models.SparkDriverRegistration;
import com.ixsadex.spark.driver.DriverExitMessage;
import com.ixsadex.spark.driver.DriverReadyMessage;
import com.ixsadex.spark.driver.ShutdownCause;
import com.ixsadex.spark.driver.SparkDriverUtils;
import com.ixsadex.spark.driver.UNKNOWN;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteEvents;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.events.DiscoveryEvent;
import org.apache.ignite.events.EventType;
import org.apache.ignite.lang.IgnitePredicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps tracks of running Spark Driver {@code ClusterNode}s in the API {@code IgniteCluster}.
 * <p>
 * Maintains a listener for the Cluster's {@code fusion-spark-driver} topic to which each driver
 * will send generated Messages. These will either be a {@code DriverReadyMessage}  or a
 * {@code DriverExitMessage}. The former indicates that the driver has started successfully and is ready
 * to listen for Jobs. The latter indicates a message telling us the reason the driver intended to shut down.
 * <p>
 * Additionally, it listens to Ignite {@code DiscoveryEvent}s involving the Driver Ignite cluster in order
 * to determine if a Driver was shutdown unexpectedly (e.g. node left, node failed, client disconnected).
 */
@Singleton
public class SparkDriverLocator {

    private static final Logger log = LoggerFactory.getLogger(SparkDriverLocator.class);

    /**
     * Keyed by node consistentId. This is the concurrent map built in the constructor, and it is
     * handed out directly by getRegisteredDrivers.
     */
    private final Map<String, SparkDriverRegistration> drivers;
    /**
     * Keeps only the 100 most recently inserted removals, so onRemoved can still answer for
     * drivers that are already gone. This is not thread-safe and is accessed only under lock.
     */
    private final Map<String, ShutdownCause> removedDrivers = new LinkedHashMap<String, ShutdownCause>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ShutdownCause> eldest) {
            return size() > 100;
        }
    };

    /**
     * These types are both enabled locally and passed to localListen. A type missing here is never
     * delivered to the listener.
     */
    final private static int[] discoveryEventTypes = {
            EventType.EVT_NODE_JOINED,
            EventType.EVT_NODE_LEFT,
            EventType.EVT_NODE_FAILED,
            EventType.EVT_NODE_SEGMENTED,
            EventType.EVT_CLIENT_NODE_DISCONNECTED,
            EventType.EVT_CLIENT_NODE_RECONNECTED,
    };

    private final Ignite ignite;

    /**
     * Port is always 0. Hostname is the node's first host name, or null if it has none.
     */
    private final Function<ClusterNode, SparkDriverRegistration> clusterNodeToDriverRegistration =
            (ClusterNode node) -> new SparkDriverRegistration(
                    getDriverId(node),
                    node
                            .hostNames()
                            .stream()
                            .findFirst()
                            .orElse(null), 0, isScripted(node));

    private boolean isScripted(ClusterNode node)
    {
        // A missing attribute, or any value other than "true" in any case, gives false.
        return Boolean.parseBoolean(Optional.ofNullable(node.attribute("fusion.spark.client.scripted")).orElse("false").toString());
    }

    /**
     * Nodes that joined but have not yet sent a ready message, with their join time. This map is
     * concurrent because the event listener writes it outside the lock.
     */
    private final Map<ClusterNode, Long> startingDrivers = new ConcurrentHashMap<ClusterNode, Long>();

    /**
     * Both future maps are plain HashMaps guarded by lock. Each holds at most one pending future
     * per driver ID, and a later call for the same ID shares the pending entry.
     */
    private Map<String, SettableFuture<SparkDriverRegistration>> addFutures = new HashMap<>();
    private Map<String, SettableFuture<ShutdownCause>> removeFutures = new HashMap<>();
    private Lock lock = new ReentrantLock();

    @Inject
    public SparkDriverLocator(final Ignite ignite) {
        this.ignite = ignite;

        // Add the drivers that are already running
        drivers = SparkDriverUtils.driverCluster(ignite)
                .nodes()
                .stream()
                .collect(Collectors.toConcurrentMap(
                        (key) -> key.consistentId().toString(),
                        clusterNodeToDriverRegistration
                ));

        log.info("Found " + drivers.size() + " drivers: " + drivers.keySet());

        // listen for driver ready and exit messages on the "fusion-spark-driver" topic
        ClusterGroup apiNodes = SparkDriverUtils.apiNodeCluster(ignite);
        // Returning false from this listener unsubscribes it. handleMessage does that on a null
        // uuid or a null message.
        ignite.message(apiNodes).localListen("fusion-spark-driver", (uuid, event) -> handleMessage(uuid, event));

        IgniteEvents eventBus = ignite.events(apiNodes);
        eventBus.enableLocal(discoveryEventTypes);
        // The intersection cast makes the lambda serializable for Ignite. The listener always
        // returns true, so it stays registered. Non-discovery events and non-driver nodes are
        // ignored.
        eventBus.localListen((IgnitePredicate & Serializable) (e) -> {
            if (!(e instanceof DiscoveryEvent)) return true;

            DiscoveryEvent event = (DiscoveryEvent) e;
            if (!SparkDriverUtils.isDriver(event.eventNode())) return true;

            if (log.isDebugEnabled()) {
                log.debug("Got notice about driver node " + event.eventNode().consistentId() + ": " + event.toString());
            }

            switch (event.type()) {
                case EventType.EVT_NODE_JOINED:
                    // Joining only records the time; the driver is not registered until its ready
                    // message arrives.
                    startingDrivers.put(event.eventNode(), System.currentTimeMillis());
                    break;
                case EventType.EVT_NODE_LEFT:
                    if (startingDrivers.remove(event.eventNode()) != null) {
                        log.debug("Node " + event.eventNode().consistentId() + " shut down while starting");
                    }

                    log.debug("Got a 'node left' event for node " + event.eventNode().consistentId());
                    // Left, failed and disconnected nodes are all removed with an UNKNOWN cause,
                    // because no exit message explains them.
                    removeDriver(event.eventNode(), UNKNOWN.instance());
                    break;
                case EventType.EVT_NODE_FAILED:
                    if (startingDrivers.remove(event.eventNode()) != null) {
                        log.debug("Node " + event.eventNode().consistentId() + " failed while starting");
                    }

                    log.debug("Got a 'node failed' event for node " + event.eventNode().consistentId());
                    removeDriver(event.eventNode(), UNKNOWN.instance());
                    break;
                case EventType.EVT_NODE_SEGMENTED:
                    log.warn("Received a segmentation alert from driver " + event.eventNode().consistentId());
                    break;
                case EventType.EVT_CLIENT_NODE_DISCONNECTED:
                    if (startingDrivers.remove(event.eventNode()) != null) {
                        log.debug("Node " + event.eventNode().consistentId() + " failed while starting");
                    }

                    log.debug("Got a 'client disconnect' event for node " + event.eventNode().consistentId());
                    removeDriver(event.eventNode(), UNKNOWN.instance());
                    break;
                case EventType.EVT_CLIENT_NODE_RECONNECTED:
                    // do nothing until the client says that it's ready, at which we'll add it to the list.
                    break;
                default:
                    log.warn("Got an unknown discovery event type: " + event.toString());
                    break;
            }
            return true;
        }, discoveryEventTypes);
    }

    protected boolean handleMessage(UUID uuid, Object event) {
        log.trace("Got Ignite message: uuid={}, event={}", uuid, event);

        if (event == null || uuid == null) return false;

        if (event instanceof DriverExitMessage) {
            DriverExitMessage msg = (DriverExitMessage) event;
            log.info("Received shutdown notice from driver " + msg.id() + ". Shutdown cause: " + msg.cause());
            // Removal is keyed by the sending node's consistentId, not by msg.id().
            removeDriver(ignite.cluster().node(uuid), msg.cause());

        } else if (event instanceof DriverReadyMessage) {
            DriverReadyMessage driverReadyEvent = (DriverReadyMessage) event;

            ClusterNode node = ignite.cluster().node(uuid);
            if (node != null) {
                log.debug("Received 'ready' message from driver: {}", driverReadyEvent);
                // Stored under the node's consistentId, while the registration itself carries the
                // id from the message.
                addDriver(node, driverReadyEvent.id(), driverReadyEvent.host(), driverReadyEvent.scripted());
            } else {
                log.warn("No ClusterNode found with UUID: " + uuid);
            }
        }

        // return "true" so that we continue to receive messages
        return true;
    }

    /**
     * Removes a driver from the list of driver nodes;
     * @param clusterNode the node in question
     */
    private void removeDriver(ClusterNode clusterNode, ShutdownCause cause) {
        removeDriver(getDriverId(clusterNode), cause);
    }

    /**
     * Removes a driver from the list of driver nodes;
     * @param nodeConsistentId the consistentId of the node in question
     */
    private void removeDriver(String nodeConsistentId, ShutdownCause cause) {
        lock.lock();
        try {
            // The cause is recorded even for unregistered IDs so that a later onRemoved still
            // resolves. A later removal of the same ID, such as the node-left event after an exit
            // message, overwrites the recorded cause. Listeners are notified even if no
            // registration was removed, so waiters on a driver that never became ready are released.
            SparkDriverRegistration reg = drivers.remove(nodeConsistentId);
            removedDrivers.put(nodeConsistentId, cause);
            notifyRemoveListeners(nodeConsistentId, cause);
        } finally {
            lock.unlock();
        }
    }

    private void notifyRemoveListeners(ClusterNode clusterNode, ShutdownCause cause) {
        notifyRemoveListeners(getDriverId(clusterNode), cause);
    }

    /**
     * The caller must hold lock. Each future is completed once and then dropped. A pending onAdded
     * future fails with DriverExitException, because the driver will no longer become ready.
     */
    private void notifyRemoveListeners(String nodeConsistentId, ShutdownCause cause) {
        if (removeFutures.containsKey(nodeConsistentId)) {
            removeFutures.get(nodeConsistentId).set(cause);
            removeFutures.remove(nodeConsistentId); // one and done
        }

        if (addFutures.containsKey(nodeConsistentId)) {
            addFutures
                    .get(nodeConsistentId)
                    .setException(new DriverExitException(nodeConsistentId, cause));
            addFutures.remove(nodeConsistentId);
        }
    }

    private String getDriverId(ClusterNode clusterNode) {
        return clusterNode.consistentId().toString();
    }

    private void addDriver(ClusterNode clusterNode, String id, String hostname, Boolean scripted) {
        lock.lock();
        try {
            SparkDriverRegistration sparkDriverRegistration = new SparkDriverRegistration(id, hostname, 0, scripted);
            // A second ready message from the same node replaces the registration; it is logged
            // but not rejected.
            SparkDriverRegistration existingDriver = drivers.put(getDriverId(clusterNode), sparkDriverRegistration);
            if (existingDriver != null) {
                log.error("There was already a driver registered for cluster node " + clusterNode + " with consistent ID " + clusterNode.consistentId() + ". \n" +
                        " Old registration: " + existingDriver.toString() + "\n" +
                        " New registration: " + sparkDriverRegistration.toString());
            }

            startingDrivers.remove(clusterNode);
            removedDrivers.remove(getDriverId(clusterNode));
            notifyAddListeners(clusterNode, sparkDriverRegistration);
        } finally {
            lock.unlock();
        }
    }

    private void notifyAddListeners(ClusterNode clusterNode, SparkDriverRegistration sparkDriverRegistration) {
        String driverId = getDriverId(clusterNode);
        if (addFutures.containsKey(driverId)) {
            addFutures.get(driverId).set(sparkDriverRegistration);
            addFutures.remove(driverId);
        }
    }

    /**
     * Returns the list of drivers that are currently registered.
     * @return map of ClusterNode consistentIds to driver registrations
     */
    public Map<String, SparkDriverRegistration> getRegisteredDrivers() {
        // This is the live concurrent map, not a copy, so callers see later additions and
        // removals.
        return drivers;
    }


    /**
     * Completes at once if the driver is registered. Otherwise it completes on the driver's ready
     * message, or fails if the driver is removed first. Holding the lock makes the check and the
     * store atomic with respect to addDriver.
     */
    public ListenableFuture<SparkDriverRegistration> onAdded(String driverId) {
        SettableFuture<SparkDriverRegistration> listener = SettableFuture.create();
        lock.lock();
        try {
            // if driver ID already exists, call listener immediately
            if (drivers.containsKey(driverId)) {
                log.debug("Driver " + driverId + " already exists. Calling listener");
                listener.set(drivers.get(driverId));
            } else {
                // otherwise, save it, or share the one already pending.
                SettableFuture<SparkDriverRegistration> pending = addFutures.putIfAbsent(driverId, listener);
                if (pending != null) {
                    listener = pending;
                }
            }
        } finally {
            lock.unlock();
        }
        return listener;
    }

    /**
     * Completes at once if the ID is among the last 100 removals. Otherwise it completes on
     * removal, even if the driver never registers.
     */
    public ListenableFuture<ShutdownCause> onRemoved(String driverId) {
        SettableFuture<ShutdownCause> listener = SettableFuture.create();
        lock.lock();
        try {
            // if driver ID has already been removed, call removal listener immediately
            if (removedDrivers.containsKey(driverId)) {
                log.debug("Driver " + driverId + " already shut down. Calling listener");
                listener.set(removedDrivers.get(driverId));
            } else {
                // otherwise save the listener. The driver must be running if it doesn't have a reason why
                // it shut down
                SettableFuture<ShutdownCause> pending = removeFutures.putIfAbsent(driverId, listener);
                if (pending != null) {
                    listener = pending;
                }
            }
        } finally {
            lock.unlock();
        }
        return listener;
    }

    /**
     * This is an inner, non-static class, so every instance holds a reference to its enclosing
     * locator.
     */
    public class DriverExitException extends Exception {
        private final String driverId;
        private final ShutdownCause cause;

        public DriverExitException(String driverId, ShutdownCause cause) {
            super("Driver " + driverId + " exited: " + cause.message());
            this.driverId = driverId;
            this.cause = cause;
        }

        public String getDriverId() {
            return driverId;
        }

        public ShutdownCause getShutdownCause() {
            return cause;
        }
    }
}
