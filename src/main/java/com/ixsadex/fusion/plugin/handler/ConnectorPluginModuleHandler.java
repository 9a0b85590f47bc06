/*
 * Keeps track of started connector plugins and, on a background schedule, connects each of them to
 * every connector-service instance that the service registry resolver reports. handleStart and
 * handleStop only change the plugins map; handleStop also stops the plugin through the client
 * manager and drops its connection records. Each scheduled run rebuilds connClientInstances from
 * the registry, opening one channel per new descriptor and dropping channels that are shut down or
 * no longer registered. It then starts every cached plugin on every instance. A stream that
 * completes or fails shuts down its instance's channel and clears its plugin list, so a later run
 * either replaces that instance or restarts its plugins.
 */
package com.ixsadex.fusion.plugin.handler;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;
import com.ixsadex.fusion.connector.plugin.ext.logging.wrappers.ThreadFactoryMDC;
import com.ixsadex.fusion.connector.plugin.ext.parsing.plugin.PluginParsingComponentProvider;
import com.ixsadex.fusion.connector.plugin.ext.parsing.plugin.PluginParsingModule;
import com.ixsadex.fusion.plugin.PluginModule;
import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;
import com.ixsadex.fusion.service.FusionGrpcSystemProperties;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.client.descriptor.ServiceDescriptorResolver;
import com.ixsadex.fusion.service.spi.ConnectorClientManager;

import io.grpc.Channel;
import io.grpc.ConnectivityState;
import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javax.inject.Inject;

import org.pf4j.Plugin;
import org.pf4j.PluginState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A handler for {@link com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule}s
 * <p>
 *   This handler holds a set of active connector-plugins and ensures that there is a stream of connector-plugins from
 *   connector-plugin-pf4j-host to each connector-service that is active.
 * </p>
 * <p>Connector plugins are <i>started</i> on this host in this way:</p>
 * <pre>
 * ┌────────────────────┐
 * │PluginManager       │
 * │ - on plugin wrapper start, register the plugin object with ConnectorPluginModuleHandler
 * └────────────────────┘
 *              │
 *              ▼
 * ┌────────────────────────────┐
 * │ConnectorPluginModuleHandler.handleStart()
 * │  - cache the plugin instance
 * └────────────────────────────┘
 *              │
 *              ▼
 * ┌─────────────────────────────────────────────────────┐
 * │ConnectorPluginModuleHandler.doRunAndReschedule()
 * │  - query the service registry for all registered connector-service instances
 * │  - ensure that there is a a map of instances that match the registry
 * │  - call 'pluginClient.start()' for each plugin associated with each connector-service
 * └─────────────────────────────────────────────────────┘
 *              │
 *              ▼
 * ┌─────────────────────────────────────────────────────┐
 * │ConnectorClient.start()
 * │  - creates a connection to the connector-service
 * └─────────────────────────────────────────────────────┘
 * </pre>
 *
 * Connector plugins are <i>stopped</i> on this host in this way:
 * <pre>
 * ┌────────────────────┐
 * │PluginManager       │
 * │ - on plugin wrapper stop, deregister the plugin object in ConnectorPluginModuleHandler
 * └────────────────────────────┘
 *              │
 *              ▼
 * ┌────────────────────────────┐
 * │ConnectorPluginModuleHandler.handleStop()
 * │  - call `pluginClient.stop(pluginName)`
 * │  - remove the stopped plugin from each connector-service instance
 * └────────────────────────────┘
 *
 * </pre>
 * The listener for the plugin:<ul>
 *  <li>{@link ConnectorPluginModuleHandler.ConnectorClientChannelInstance#errorListener} - shuts down the stream</li>
 *  <li>{@link ConnectorPluginModuleHandler.ConnectorClientChannelInstance#completedListener} - shuts down the stream</li>
 * </ul>
 */
public class ConnectorPluginModuleHandler implements PluginModuleHandler {
  private static final Logger logger = LoggerFactory.getLogger(ConnectorPluginModuleHandler.class);
  /**
   * System property that sets how many streams each plugin opens to each connector-service
   * instance.
   */
  private static String STREAMS_PROP = "com.ixsadex.fusion.connector.plugin.streams";

  /**
   * Read once when the class loads, with a default of 20. A value that is not a number makes
   * Integer.parseInt throw NumberFormatException during class initialization.
   */
  private static int NUM_STREAMS = Integer.parseInt(System.getProperty(STREAMS_PROP, "20"));

  private final ConnectorClientManager pluginClient;
  /**
   * A single thread, so registry polls run one after another.
   */
  private final ScheduledExecutorService scheduledServiceRegistryExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryMDC("conn-rpc-registry-watcher-%d"));
  private final AtomicReference<Channel> serviceRegistryChannel = new AtomicReference<>();



  /**
   * Encapsulates a list of connector plugin modules (ie Connector instances) and one or more associated streams
   * used to submit work to the connector-service. This class shuts down the channel when a plugin completes or fails.
   */
  private static class ConnectorClientChannelInstance {
    /**
     * The descriptor's id is this instance's key in connClientInstances, and its address is the
     * target of a non-local channel.
     */
    private final ServiceDescriptor pluginApiDescriptor;
    /**
     * Keyed by plugin type. startPluginIfNeeded uses it so that repeated runs don't open duplicate
     * streams, and shutdown clears it.
     */
    private final ConcurrentMap<String, ConnectorPluginModule> connectedPlugins = Maps.newConcurrentMap();
    private final ConnectorClientManager pluginClient;
    private final ChannelFactory channelFactory;
    private final BiConsumer<PluginModule, Throwable> errorListener;
    private final Consumer<PluginModule> completedListener;
    /**
     * Fixed in the constructor. It picks the shared local channel, which shutdown never closes.
     */
    private final boolean useLocalChannel;
    /**
     * Null until startup runs, so startup must come before startPluginIfNeeded or shutdown.
     */
    private Channel channel;

    /**
     * Guards shutdown so that many streams failing or completing together close the channel only
     * once.
     */
    private final AtomicBoolean isShutdown = new AtomicBoolean();
    private final PluginParsingComponentProvider parsingComponentProvider;

    private final int numStreams = ConnectorPluginModuleHandler.NUM_STREAMS;

    ConnectorClientChannelInstance(ChannelFactory channelFactory, ConnectorClientManager pluginClient, ServiceDescriptor pluginApiDescriptor, PluginParsingComponentProvider parsingComponentProvider) {
      this.channelFactory = channelFactory;
      this.pluginClient = pluginClient;
      this.pluginApiDescriptor = pluginApiDescriptor;
      // Every stream of every plugin on this instance shares these listeners, so one failing
      // stream shuts down the channel for all plugins on it.
      this.errorListener = (plugin, ex) -> {
        logger.error(String.format("Plugin error; shutting down channel: %s", plugin), ex);
        shutdown();
      };
      this.completedListener = plugin -> {
        logger.info(String.format("Plugin completed; shutting down channel: %s", plugin));
        shutdown();
      };
      this.parsingComponentProvider = parsingComponentProvider;

      boolean apiIsLocal =
          pluginApiDescriptor.getAddress().getAddress().equals(FusionGrpcSystemProperties.GRPC_SERVICES_HOSTNAME)
              && pluginApiDescriptor.getAddress().getPort() == FusionGrpcSystemProperties.GRPC_SERVER_PORT;

      // Both conditions are needed: a remote client manager always gets its own channel, even when
      // the address is local.
      this.useLocalChannel = !pluginClient.isRemote() && apiIsLocal;
      logger.info("useLocalChannel={}", useLocalChannel);
    }

    private void startup() {
      if (useLocalChannel) {
        channel = channelFactory.getLocalChannel();
      } else {
        ServiceDescriptor.ServerAddress address = pluginApiDescriptor.getAddress();
        channel = channelFactory.newChannel(address.getAddress(), address.getPort());
      }
    }

    /**
     * compareAndSet lets only the first caller run the body. For example, if 20 streams fail at
     * once, the channel is shut down a single time.
     */
    private void shutdown() {
      if (isShutdown.compareAndSet(false, true)) {
        if (useLocalChannel) {
          logger.debug("Using shared local channel; shutdown() not needed.");
        } else {
          ((ManagedChannel) channel).shutdownNow();
          // shutdownNow cancels calls in flight, and the wait afterwards is capped at one second.
          try {
            ((ManagedChannel) channel).awaitTermination(1, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            logger.warn("Interrupted while shutting down channel", e);
          }
        }
        // Emptying the map lets startPluginIfNeeded start these plugins again if this instance is
        // kept, as happens with the local channel.
        connectedPlugins.clear();
      }
    }

    /**
     * Starts the plugin if not already started
     */
    private void startPluginIfNeeded(ConnectorPluginModule plugin ) {
      // Because the key is the plugin type, a second plugin with the same type is skipped on this
      // instance.
      if (!connectedPlugins.containsKey(plugin.getType())) {
        // run never replaces an instance on the local channel, so the flag is reset here so that a
        // later failure can trigger shutdown again.
        if (useLocalChannel) {
          isShutdown.set(false);
        }
        ThreadFactory threadFactory = new ThreadFactoryMDC("plugin-" + plugin.getType() + "-%d");
        // Each plugin start gets its own pool, sized to the stream count, and that pool is shared
        // by all of its streams.
        ExecutorService executor = Executors.newFixedThreadPool(ConnectorPluginModuleHandler.NUM_STREAMS, threadFactory);

        // Stops this plugin's pool, waiting up to one second, before passing the event to the
        // instance-wide listener that shuts down the channel.
        Consumer<PluginModule> completed = pi -> {
          MoreExecutors.shutdownAndAwaitTermination(executor, 1, TimeUnit.SECONDS);
          completedListener.accept(pi);
        };
        BiConsumer<PluginModule, Throwable> errored = (pi, ex) -> {
          MoreExecutors.shutdownAndAwaitTermination(executor, 1, TimeUnit.SECONDS);
          errorListener.accept(pi, ex);
        };
        // Starts numStreams streams (20 by default) for the plugin, all on the same channel and
        // executor.
        IntStream.rangeClosed(1, numStreams).forEach(
            counter -> pluginClient.start(plugin, executor, channel, errored, completed, parsingComponentProvider)
        );
        connectedPlugins.put(plugin.getType(), plugin);
        logger.info("{} -OK-> [{}] connections to channel [{}]", plugin.getType(), numStreams, channel.authority());
      }
    }

    /**
     * Called from handleStop. The entry is removed only if the stored plugin's wrapper reports
     * STOPPED; otherwise it stays.
     */
    private void removeStoppedPluginIfNeeded(ConnectorPluginModule plugin) {
      // Remove from connectedPlugins if stopped
      if (connectedPlugins.containsKey(plugin.getType())) {
        if (connectedPlugins.get(plugin.getType()).getWrapper().getPluginState() == PluginState.STOPPED) {
          connectedPlugins.remove(plugin.getType());
          logger.info("Plugin '{}' was stopped. Connections were removed", plugin.getType());
        }
      }
    }
  }

  /**
   * Keyed by plugin type. handleStart fills it, handleStop empties it, and every run reads it.
   */
  private final ConcurrentMap<String, ConnectorPluginModule> plugins = Maps.newConcurrentMap();
  /**
   * Keyed by service descriptor id, and changed only inside run.
   */
  private final ConcurrentMap<String, ConnectorClientChannelInstance> connClientInstances = new ConcurrentHashMap<>();

  private ServiceDescriptorResolver serviceDescriptorResolver;
  private final PluginParsingComponentProvider parsingComponentProvider;

  private final ChannelFactory channelFactory;

  @Inject
  public ConnectorPluginModuleHandler(ConnectorClientManager pluginClient, ChannelFactory channelFactory, ServiceDescriptorResolver serviceDescriptorResolver) {
    this.pluginClient = pluginClient;
    this.channelFactory = channelFactory;
    this.serviceDescriptorResolver = serviceDescriptorResolver;
    // First run after 5 s, then every 5 s. A task that throws would cancel all later runs under
    // scheduleAtFixedRate, which is why the scheduled method catches every Exception.
    this.scheduledServiceRegistryExecutor.scheduleAtFixedRate(this::doRunAndReschedule, 5, 5, TimeUnit.SECONDS);


    // Builds a separate Guice injector just for the parsing module, and shares its provider with
    // all instances.
    Injector injector = Guice.createInjector(new Module[]{new PluginParsingModule()});
    parsingComponentProvider = injector.getInstance(PluginParsingComponentProvider.class);
  }

  /**
   * Logs the full stack trace only when debug logging is on. Otherwise it logs just the gRPC
   * status, or the exception message for other errors.
   */
  private void doRunAndReschedule() {
    try {
      run();
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
          logger.error("Problem discovering connector-services", e);
      } else {
        if (e instanceof StatusRuntimeException) {
          StatusRuntimeException exception = (StatusRuntimeException) e;
          logger.error("Problem discovering connector-services: {}", exception.getStatus());
        } else {
          logger.error("Problem discovering connector-services: {}", e.getMessage());
        }
      }
    }
  }

  /**
   * synchronized, so a pass can't overlap with another call to run on this handler.
   */
  private synchronized void run() {
    final List<ServiceDescriptor> connectorPluginApiDescriptor = serviceDescriptorResolver.getServiceDescriptors();


    // remove instances whose channel is shut down or that are not in the connectorPluginApiDescriptor list
    connClientInstances.forEach((key, value) -> {
      ManagedChannel mch = (ManagedChannel) value.channel;
      // getState(true) also asks an idle channel to start connecting.
      if (mch.getState(true).equals(ConnectivityState.SHUTDOWN)) {
        logger.info("Removing terminated channel for connector-service instance: {}", key);
        // Removing entries while iterating is allowed, because ConcurrentHashMap iteration
        // tolerates concurrent changes.
        connClientInstances.remove(key);
      } else if (connectorPluginApiDescriptor.stream().noneMatch(descriptor -> key.equals(descriptor.getId()))) {
        logger.info("Removing channel for connector-service instance {} because it is no longer registered", key);
        connClientInstances.remove(key);
        value.shutdown();
      }
    });

    // create an instance for each newly registered connector-service
    connectorPluginApiDescriptor.forEach(descriptor -> {
      // Only ids not seen before get a new instance. startup runs before put, so every mapped
      // instance already has its channel.
      if (!connClientInstances.containsKey(descriptor.getId())) {
        ConnectorClientChannelInstance connClientInst = new ConnectorClientChannelInstance(
            channelFactory,
            pluginClient,
            descriptor,
            parsingComponentProvider);
        connClientInst.startup();
        connClientInstances.put(descriptor.getId(), connClientInst);
      }
    });

    // for all registered connector plugins, start the plugin
    plugins.values().forEach(p -> {
      // Checks every plugin against every instance. For example, 2 plugins and 3 services give 6
      // checks, and each pair not yet connected opens NUM_STREAMS streams.
      connClientInstances.values().forEach(cs -> cs.startPluginIfNeeded(p));
    });
  }

  @Override
  public boolean canHandle(Plugin plugin) {
    return plugin instanceof ConnectorPluginModule;
  }

  @Override
  public void handleStart(Plugin plugin) {
    // Streams do not start here. The next scheduled run, up to about 5 s later, connects the
    // cached plugin.
    if (!(plugin instanceof ConnectorPluginModule)) {
      logger.warn("Can not handle '{}', not an instance of ConnectorPluginModule", plugin.getWrapper().getPluginId());
      return;
    }
    ConnectorPluginModule pluginModule = (ConnectorPluginModule) plugin;
    // A plugin with the same type replaces the earlier entry.
    plugins.put(pluginModule.getType(), pluginModule);
  }

  @Override
  public void handleStop(Plugin plugin) {
    if (!(plugin instanceof ConnectorPluginModule)) {
      logger.warn("Can not handle '{}', not an instance of ConnectorPluginModule", plugin.getWrapper().getPluginId());
      return;
    }
    ConnectorPluginModule pluginModule = (ConnectorPluginModule) plugin;
    logger.info("Stopping Plugin module {}", pluginModule.getName());
    // The stop call uses the plugin name, while both maps are keyed by type.
    pluginClient.stop(pluginModule.getName());

    // Cleanup plugin connections
    connClientInstances.values().forEach(cs -> cs.removeStoppedPluginIfNeeded(pluginModule));

    // Removed last, so the next run does not start the plugin again.
    plugins.remove(pluginModule.getType());
  }
}
