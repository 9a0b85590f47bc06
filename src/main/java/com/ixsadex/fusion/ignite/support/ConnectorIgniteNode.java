/*
 * Builds and starts an embedded Apache Ignite server node whose peers find each other through
 * ZooKeeper. The property classes gather the instance name, bind address, ZooKeeper coordinates,
 * hostname, class loader and service id, filling in defaults or failing when a required value is
 * missing. The constructor turns them into one IgniteConfiguration, and start launches the node
 * through a FutureTask, so the launch happens at most once and later calls get the same Ignite.
 * Network timeouts and the discovery port come from system properties with built-in millisecond
 * defaults. Ignite's log output is tied to a log4j2 file found on the class loader or the file
 * system.
 */
package com.ixsadex.fusion.ignite.support;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCheckedException;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.internal.IgniteVersionUtils;
import org.apache.ignite.logger.log4j2.Log4J2Logger;
import org.apache.ignite.plugin.segmentation.SegmentationPolicy;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.zk.TcpDiscoveryZookeeperIpFinder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectorIgniteNode {
  private static final Logger log = LogManager.getLogger();

  //Keys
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
   * Read once when the class loads. The value may be a classpath resource name, a plain file path
   * or a file: URL, and each form is tried in turn by createIgniteConfiguration.
   */
  private static final String LOGGER_CONFIG_FILE = System.getProperty("log4j.configurationFile", "log4j2.xml");

  public static class ConnectorIgniteNodeProperties {
    private final ClassLoader classLoader;
    private final String instanceName;
    private final String igniteHome;
    private final String bindAddress;
    private final boolean enableDataStorage;
    private final String zkConnect;
    private final String zkNamespace;
    private final String hostname;
    private final String serviceId;

    /**
     * Every construction sets a JVM-wide system property as a side effect. A null instance name or
     * bind address gets a default, while a null zkConnect, zkNamespace or hostname throws a
     * RuntimeException right away.
     */
    public ConnectorIgniteNodeProperties(
        String instanceName, String igniteHome, String bindAddress, boolean enableDataStorage,
        String zkConnect, String zkNamespace, String hostname, ClassLoader classLoader, String serviceId
    ) {
      // Disable Ignite's update notifier
      System.setProperty("IGNITE_UPDATE_NOTIFIER", "false");
      this.instanceName = Optional.ofNullable(instanceName).orElse("conn-rpc-ignite");
      // A null home is resolved against the current working directory at construction time, for
      // example <cwd>/var/connectors-rpc-ignite-home.
      this.igniteHome = Optional.ofNullable(igniteHome).orElse(Paths.get("var", "connectors-rpc-ignite-home").toAbsolutePath().toString());
      this.bindAddress = Optional.ofNullable(bindAddress).orElse("0.0.0.0");
      this.enableDataStorage = Optional.of(enableDataStorage).orElse(false);
      this.zkConnect = Optional.ofNullable(zkConnect).orElseThrow(() -> new RuntimeException("zkConnect is required"));
      this.zkNamespace = Optional.ofNullable(zkNamespace).orElseThrow(() -> new RuntimeException("zkNamespace is required"));
      this.hostname = Optional.ofNullable(hostname).orElseThrow(() -> new RuntimeException("hostname is required"));
      // The class loader and service id may stay null, and a null class loader makes the logging
      // lookup skip straight to the file system.
      this.classLoader = classLoader;
      this.serviceId = serviceId;
    }

    public String getInstanceName() {
      return this.instanceName;
    }

    public String getIgniteHome() {
      return this.igniteHome;
    }

    public String getBindAddress() {
      return this.bindAddress;
    }

    public boolean getEnableDataStoreage() {
      return this.enableDataStorage;
    }

    public String getZkConnect() {
      return this.zkConnect;
    }

    public String getZkNamespace() {
      return this.zkNamespace;
    }

    public String getHostname() {
      return this.hostname;
    }

    public ClassLoader getClassLoader() {
      return this.classLoader;
    }

    public String getServiceId() {
      return this.serviceId;
    }
  }

  /**
   * Passes a null home, so the var/connectors-rpc-ignite-home default applies.
   */
  public static class DefaultConnectorIgniteNodeProperties extends BasicConnectorIgniteNodeProperties {
    public DefaultConnectorIgniteNodeProperties(ClassLoader classLoader, String serviceId) {
      super(null, classLoader, serviceId);
    }
  }

  /**
   * Takes every value except the home, class loader and service id from system properties, read
   * when the object is built. With none set, it uses localhost:9983, namespace core and hostname
   * localhost, and the null bind address becomes 0.0.0.0.
   */
  public static class BasicConnectorIgniteNodeProperties extends ConnectorIgniteNodeProperties {
    public BasicConnectorIgniteNodeProperties(String igniteHome, ClassLoader classLoader, String serviceId) {
      super(
          null,
          igniteHome,
          System.getProperty("com.ixsadex.apollo.app.bindAddress", null),
          true,
          System.getProperty("curator.zk.connect", "localhost:9983"),
          System.getProperty("curator.namespace", "core"),
          System.getProperty("com.ixsadex.apollo.app.hostname", "localhost"),
          classLoader,
          serviceId
      );
    }
  }

  /**
   * Set only by startIgniteNow and read by stop. It stays empty until a start has finished
   * successfully.
   */
  private final AtomicReference<Ignite> igniteRef = new AtomicReference<>();
  /**
   * FutureTask.run does nothing once the task has run. This makes start safe to call repeatedly or
   * from several threads: only the first run launches Ignite, and the others wait in get.
   */
  private final FutureTask<Ignite> igniteFuture;
  private final IgniteConfiguration igniteConfiguration;

  @Inject
  public ConnectorIgniteNode(ConnectorIgniteNodeProperties properties) {
    this.igniteConfiguration = getIgniteConfig(properties);
    log.info("Final Ignite config: {}", this.igniteConfiguration);
    // Only wraps the launch; nothing starts until start or getIgniteInstance is called.
    igniteFuture = new FutureTask<>(this::startIgniteNow);
  }

  /**
   * get blocks until the single launch finishes. If the launch threw, every call, including later
   * ones, gets that failure wrapped in an ExecutionException.
   */
  public Ignite start() throws ExecutionException, InterruptedException {
    igniteFuture.run();
    return igniteFuture.get();
  }

  /**
   * Must follow a completed start, because the reference is empty before then.
   */
  public void stop() {
    igniteRef.get().close();
  }

  /**
   * Goes through start, so the first call also launches the node.
   */
  public Ignite getIgniteInstance() throws ExecutionException, InterruptedException {
    return start();
  }

  private Ignite startIgniteNow() {
    log.info("Starting Ignite");
    // getOrStart returns the node already running in this JVM under the same instance name instead
    // of starting a second one.
    final Ignite ignite = Ignition.getOrStart(igniteConfiguration);
    ignite.active(true);
    igniteRef.set(ignite);
    return ignite;
  }

  private IgniteConfiguration getIgniteConfig(ConnectorIgniteNodeProperties properties) {
    return createIgniteConfiguration(
        properties.getInstanceName(),
        properties.getIgniteHome(),
        properties.getBindAddress(),
        properties.getEnableDataStoreage(), //TODO Enable data storage?
        properties.getZkConnect(),
        properties.getZkNamespace(),
        properties.getHostname(),
        properties.getClassLoader(),
        properties.getServiceId());
  }

  /**
   * Each timeout is in milliseconds and can be overridden by its system property. The defaults are
   * 5000 for connect, 600000 for idle and max connect, and 2000 for socket write.
   */
  private static TcpCommunicationSpi createTcpCommunicationSpi(String bindAddress) {
    final TcpCommunicationSpi communicationSpi = new TcpCommunicationSpi();
    communicationSpi.setConnectTimeout(propertyLong(COMM_CONN_TIMEOUT_KEY, 5000L));
    communicationSpi.setIdleConnectionTimeout(propertyLong(COMM_IDLE_CONN_TIMEOUT_KEY, 600000L));
    communicationSpi.setMaxConnectTimeout(propertyLong(COMM_MAX_CONN_TIMEOUT_KEY, 600000L));
    communicationSpi.setSocketWriteTimeout(propertyLong(COMM_SOCK_WRITE_TIMEOUT_KEY, 2000L));

    //todo, make these configurable
    communicationSpi.setLocalAddress(bindAddress);
    // Lets the node fall back to later ports when its base communication port is already taken.
    communicationSpi.setLocalPortRange(1000);
    return communicationSpi;
  }

  private static TcpDiscoverySpi createDiscoverySpi(String zkConnect, String zkNamespace, String hostname) {
    final TcpDiscoverySpi discoverySpi = new TcpDiscoverySpi();
    final TcpDiscoveryZookeeperIpFinder finder = new TcpDiscoveryZookeeperIpFinder();
    finder.setZkConnectionString(zkConnect);
    // With namespace core, nodes register under core/connectors-rpc-ignite-<Ignite version>, so
    // nodes running different Ignite versions land in separate paths and never discover each
    // other.
    finder.setBasePath(zkNamespace + "/connectors-rpc-ignite-" + IgniteVersionUtils.VER_STR);
    discoverySpi.setIpFinder(finder);
    discoverySpi.setLocalAddress(hostname);
    //TODO make sure this jives with the join order / join policy
    discoverySpi.setLocalPort(Integer.parseInt(System.getProperty(IGNITE_DISCOVERY_PORT_KEY, "48200")));
    discoverySpi.setLocalPortRange(1000);
    discoverySpi.setAckTimeout(propertyLong(DISC_ACK_TIMEOUT_KEY, 5000L ));
    discoverySpi.setJoinTimeout(propertyLong(DISC_JOIN_TIMEOUT_KEY, 0L));
    discoverySpi.setNetworkTimeout(propertyLong(DISC_NETWORK_TIMEOUT_KEY, 5000L));
    discoverySpi.setSocketTimeout(propertyLong(DISC_SOCK_TIMEOUT_CLIENT_KEY, 5000L));
    discoverySpi.setMaxAckTimeout(propertyLong(DISC_MAX_ACK_TIMEOUT_KEY, 600000L));
    return discoverySpi;
  }

  /**
   * Public and static, so it can build a configuration without creating a node. The class loader
   * may be null, in which case Ignite's own default is kept.
   */
  public static IgniteConfiguration createIgniteConfiguration(String instanceName,
                                                              String igniteHome,
                                                              String bindAddress,
                                                              boolean enableDataStorage,
                                                              String zkConnect,
                                                              String zkNamespace,
                                                              String hostname,
                                                              ClassLoader classLoader,
                                                              String serviceId) {
    //todo, make more of the ignite settings configurable
    final IgniteConfiguration config = new IgniteConfiguration();
    if (classLoader != null) {
      config.setClassLoader(classLoader);
    }
    config.setClientMode(false);
    config.setIgniteInstanceName(instanceName);
    config.setClientMode(false);
    // A frequency of 0 turns off Ignite's periodic metrics log lines.
    config.setMetricsLogFrequency(0);
    config.setCommunicationSpi(createTcpCommunicationSpi(bindAddress));
    config.setDiscoverySpi(createDiscoverySpi(zkConnect, zkNamespace, hostname));
    URL configFileResource = null;
    try {
      // A null class loader throws here; the exception is swallowed and the resource stays null,
      // so the file-system lookup below runs instead.
      configFileResource = classLoader.getResource(LOGGER_CONFIG_FILE);
    } catch (NullPointerException ignored) {}
    if (configFileResource == null) {
      // NOTE: classLoader.getResource can not find a resource if the resource location is specified as "file:/..."
      // so check whether the file exists and convert it to a URL.
      File configFile;
      // On Windows a file:/ URL is turned into a File by fileUrlToWindowsPath; in every other case
      // the value is treated as a path relative to the working directory or as an absolute one.
      if (System.getProperty("os.name").toLowerCase().contains("windows")
          && LOGGER_CONFIG_FILE.startsWith("file:/")) {
        configFile = fileUrlToWindowsPath(LOGGER_CONFIG_FILE);
      } else {
        configFile = Paths.get(LOGGER_CONFIG_FILE).toFile();
      }
      // configFile is null when the URL could not be parsed.
      if (configFile != null && configFile.exists()) {
        try {
          configFileResource = configFile.toURI().toURL();
        } catch (Exception e) {
          log.warn("Problem setting Ignite's logging configuration; using defaults", e);
        }
      }
    }
    // Reached with null whenever neither lookup found an existing file. Every failure here only
    // logs a warning, and Ignite keeps its default logger.
    if (configFileResource == null) {
      log.warn("No {} file found; using Ignite's default logging configuration", LOGGER_CONFIG_FILE);
    } else {
      log.info("Using {} for Ignite logging configuration", configFileResource);
      try {
        config.setGridLogger(new Log4J2Logger(configFileResource));
      } catch (IgniteCheckedException e) {
        log.warn("Problem applying Ignite logging configuration; using Ignite's default logging configuration");
      }
    }
    // ignore network segmentation issues
    config.setSegmentationPolicy(SegmentationPolicy.NOOP);
    config.setConsistentId(serviceId);
    return config;
  }

  private static File fileUrlToWindowsPath(String urlString) {
    try {
      URL url = new URL(urlString);
      URI uri = url.toURI();
      if (uri.getAuthority() != null && uri.getAuthority().length() > 0) {
        uri = new URL("file://" + urlString.substring("file:".length())).toURI();
      }
      return new File(uri);
    } catch (MalformedURLException | URISyntaxException e) {
      return null;
    }
  }

  /**
   * An absent property returns the default. A value that is not a long, such as 5s, logs an error
   * and also returns the default, so a bad setting never stops the node from being configured.
   */
  private static long propertyLong(final String property, final long defaultValue) {
    final String value = System.getProperty(property);

    if (value == null) {
      return defaultValue;
    }

    try {
      return Long.parseLong(value);
    } catch (final NumberFormatException ex) {
      log.error(String.format("Can not parse the value '%s' of the system property '%s', defaulting to '%s'", value, property, defaultValue));
      return defaultValue;
    }
  }
}
