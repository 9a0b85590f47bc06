/*
 * Command-line entry point that collects plugin zip files from its arguments and, for each zip,
 * builds a Guice injector that wires an RPC channel factory, an address resolver and a service
 * descriptor resolver. It then loads the zip through the PF4J plugin manager and starts it.
 * Settings come from system properties that are read once, when the class initialises. After every
 * plugin has started, each one has a shutdown hook that stops it on JVM exit, and the main thread
 * blocks on a loopback socket until a connection arrives.
 */
package com.ixsadex.fusion.connector.client;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.multibindings.MapBinder;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.plugin.handler.ConnectorPluginModuleHandler;
import com.ixsadex.fusion.plugin.handler.PluginModuleHandler;
import com.ixsadex.fusion.plugin.module.PluginManagerModule;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.client.channel.SslContextBuilderFactory;
import com.ixsadex.fusion.service.client.channel.impl.ConfigurableSslContextBuilderFactory;
import com.ixsadex.fusion.service.client.channel.impl.DiscoveryChannelFactory;
import com.ixsadex.fusion.service.client.descriptor.DiscoveryServiceDescriptorResolver;
import com.ixsadex.fusion.service.client.descriptor.RpcHostsServiceDescriptorResolver;
import com.ixsadex.fusion.service.client.descriptor.ServiceDescriptorResolver;
import com.ixsadex.fusion.service.client.resolver.AddressResolver;
import com.ixsadex.fusion.service.spi.ConnectorClientManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.pf4j.PluginManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorClientMain {

  private static final Logger logger = LoggerFactory.getLogger(ConnectorClientMain.class);
  private static String PLUGIN_STOP_KEY = "com.ixsadex.fusion.plugin.stop.port";
  private static String DEFAULT_STOP_PORT = "55051";
  /**
   * Parsed with Integer.parseInt during class initialisation, so a non-numeric property value
   * makes the class fail to initialise.
   */
  private static int PLUGIN_STOP_PORT = Integer
      .parseInt(System.getProperty(PLUGIN_STOP_KEY, DEFAULT_STOP_PORT));

  private static String FUSION_RPC_HOSTS_KEY = "com.ixsadex.fusion.plugin.hosts";
  private static String DEFAULT_HOST = "localhost:8771";
  /**
   * Read once and passed as is to the ClientAppAddressResolver of every plugin instance.
   */
  private static String FUSION_RPC_LIST_HOSTS = System
      .getProperty(FUSION_RPC_HOSTS_KEY, DEFAULT_HOST);

  private static final String PLUGIN_SERVICE_DISCOVERY_KEY = "com.ixsadex.fusion.plugin.discovery";
  /**
   * Boolean.valueOf treats any value other than "true", ignoring case, as false, so discovery
   * stays on unless the property is set to something else.
   */
  private static final Boolean PLUGIN_SERVICE_DISCOVERY = Boolean
      .valueOf(System.getProperty(PLUGIN_SERVICE_DISCOVERY_KEY, "true"));

  private final String pluginId;
  private final PluginManager pluginManager;

  /**
   * Never returns normally, because System.exit ends the JVM with status 1.
   */
  private static void showUsage() {
    System.out.println("USAGE: java -jar connector-plugin-client-uberjar.jar "
        + "[-D" + PLUGIN_STOP_KEY + "=PLUGIN_STOP_PORT] "
        + "[-D" + FUSION_RPC_HOSTS_KEY + "=FUSION_RPC_HOSTS] "
        + "[-D" + ConnectorPlugin.PLUGIN_TYPE_SUFFIX_KEY + "=PLUGIN_TYPE_SUFFIX] "
        + "[-D" + PLUGIN_SERVICE_DISCOVERY_KEY + "=PLUGIN_SERVICE_DISCOVERY] "
        + "PLUGIN_ZIP_OR_DIR "
        + "[PLUGIN_ZIP_OR_DIR, ...]\n"
        + "FUSION_RPC_HOSTS = A list of host:port (comma separated) Fusion connector services that the plugin should connect to. "
        + "Default \"" + DEFAULT_HOST + "\"\n"
        + "PLUGIN_TYPE_SUFFIX_KEY = Plugin type suffix \n"
        + "PLUGIN_STOP_PORT = The port of the Fusion Connector service. Default " + DEFAULT_STOP_PORT + "\n"
        + "PLUGIN_SERVICE_DISCOVERY = Used to enable/disable rpc service discovery. Valid values are either true (default) or "
        + "false. Rpc services are resolved via discovery when true, or from FUSION_RPC_HOSTS when false.\n"
        + "PLUGIN_ZIP_OR_DIR = A Connector plugin zip file to deploy, or a directory containing plugin zips."
        + "You are required to provide at least one zip or directory, but you can specify as many as you need.\n"
    );
    System.exit(1);
  }

  public ConnectorClientMain(Path connectorPluginZipFile) {
    // getParent returns null for a bare relative name such as plugin.zip, and that value is what
    // reaches PluginManagerModule as the plugin directory.
    final Path pluginDir = connectorPluginZipFile.getParent();

    Module connectorModule = new AbstractModule() {
      @Override
      protected void configure() {
        MapBinder<String, PluginModuleHandler> pluginTypeHandlerBinder = MapBinder
            .newMapBinder(binder(), String.class, PluginModuleHandler.class);

        // Each plugin instance gets its own cached pool with numbered thread names, and it is
        // bound below so the same pool is shared by everything this injector provides.
        ExecutorService executor = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("conn-remote-rpc-client-%d").build());

        final ClientAppAddressResolver clientAppAddressResolver = new ClientAppAddressResolver(
            FUSION_RPC_LIST_HOSTS);

        final DefaultConnectorClientManager connectorClientManager = new DefaultConnectorClientManager(true);
        final ConfigurableSslContextBuilderFactory sslContextBuilderFactory = new ConfigurableSslContextBuilderFactory();
        ChannelFactory factory = new DiscoveryChannelFactory(clientAppAddressResolver, executor,
            sslContextBuilderFactory);

        // The default host is used only when the parsed list is empty, which happens when the
        // property holds nothing but commas.
        List<String> rpcHosts = clientAppAddressResolver.getAllAddresses().isEmpty() ? Arrays.asList(DEFAULT_HOST)
            : clientAppAddressResolver.getAllAddresses();

        // With discovery on, descriptors are resolved through the channel factory; with it off,
        // they come from the fixed host list.
        ServiceDescriptorResolver serviceDescriptorResolver = PLUGIN_SERVICE_DISCOVERY
            ? new DiscoveryServiceDescriptorResolver(factory)
            : new RpcHostsServiceDescriptorResolver(rpcHosts);

        ConnectorPluginModuleHandler handler = new ConnectorPluginModuleHandler(
            connectorClientManager, factory, serviceDescriptorResolver);

        pluginTypeHandlerBinder.addBinding(ConnectorPluginModuleHandler.class.getName())
            .toInstance(handler);

        // Instances are bound rather than types, so anything injected from this injector receives
        // the same objects the handler was built with.
        bind(ConnectorClientManager.class).toInstance(connectorClientManager);
        bind(ExecutorService.class).toInstance(executor);
        bind(AddressResolver.class).toInstance(clientAppAddressResolver);
        bind(SslContextBuilderFactory.class).toInstance(sslContextBuilderFactory);
        bind(ChannelFactory.class).toInstance(factory);
        bind(ServiceDescriptorResolver.class).toInstance(serviceDescriptorResolver);
      }
    };

    Injector injector = Guice.createInjector(connectorModule, new PluginManagerModule(pluginDir));
    pluginManager = injector.getInstance(PluginManager.class);
    // loadPlugin returns the id that start and stop use, so both depend on construction having
    // succeeded.
    pluginId = pluginManager.loadPlugin(connectorPluginZipFile);
  }

  public void start() {
    pluginManager.startPlugin(pluginId);
  }

  public void stop() {
    pluginManager.stopPlugin(pluginId);
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      showUsage();
    }

    loadPlugins(args);

  }

  /**
   * A missing path exits with status 1 before any plugin is loaded. A non-directory path is taken
   * as is, and a directory contributes only the zip files directly inside it, in the order the
   * directory stream returns them.
   */
  private static void loadPlugins(String[] args) throws IOException {
    // Create a list of plugin zip to start
    final List<Path> connectorPluginZipFiles = Lists.newArrayList();
    for(String arg: args){
      Path connectorPluginZipFileOrDir = Paths.get(arg);

      if (!Files.exists(connectorPluginZipFileOrDir)) {
        logger.error("Error: " + arg + " is not a valid path to a zip or directory");
        System.exit(1);
        return;
      }

      if (!Files.isDirectory(connectorPluginZipFileOrDir)) {
        connectorPluginZipFiles.add(connectorPluginZipFileOrDir);
        continue;
      }

      try (DirectoryStream<Path> stream = Files.newDirectoryStream(connectorPluginZipFileOrDir, "*.{zip}")) {
        for (Path pluginZip : stream) {
          connectorPluginZipFiles.add(pluginZip);
        }
      } catch (IOException ex) {
        throw new RuntimeException(String.format("Error reading folder %s: %s", arg, ex.getMessage()), ex);
      }
    }

    // All plugins are loaded and started first, then the client blocks in accept() until a stop
    // connection arrives. The stop request does not stop the plugins already started.
    for(Path connectorPluginZipFile: connectorPluginZipFiles){
      // Each zip gets its own injector, executor and plugin manager. If constructing or starting
      // one throws, the loop ends, later zips are never loaded, and plugins started earlier keep
      // running.
      ConnectorClientMain connectorClientMain = new ConnectorClientMain(connectorPluginZipFile);
      connectorClientMain.start();

      // One hook is registered per plugin, and the JVM runs shutdown hooks concurrently in no
      // fixed order.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        connectorClientMain.stop();
        System.err.println("*** " + ConnectorClientMain.class.getSimpleName() + " shut down");
      }));

    }

    logger.info("Client started. Listening for stop request on port {}", PLUGIN_STOP_PORT);

    // Binds to loopback only, with a backlog of 50. Any connection counts as a stop request, and
    // no data is read. The port is bound once, after all plugins have started.
    try (ServerSocket serverSocket = new ServerSocket(PLUGIN_STOP_PORT, 50, InetAddress.getLoopbackAddress());) {
      // After the single accepted connection is closed, main returns, and the JVM exits only once
      // no non-daemon threads remain, which is when these shutdown hooks run.
      serverSocket.accept().close();
      logger.info("Stop request received on port {}. Stopping the server", PLUGIN_STOP_PORT);
    }

  }
}
