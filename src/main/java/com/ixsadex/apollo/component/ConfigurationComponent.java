package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Splitter;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.ConcurrentCompositeConfiguration;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.annotations.Configuration;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read access to the process configuration (Archaius: local files, system properties and the
 * ZooKeeper layer of {@link ZooKeeperConfigurationComponent}), plus the settings many components
 * share: the address of this node, the install directory, Solr buffering, logging, signals and
 * search-log collection names. Subclasses add their own {@code @Configuration} fields.
 */
@Singleton
public class ConfigurationComponent {
  private static final Logger LOG = LoggerFactory.getLogger(ConfigurationComponent.class);

  public static final String SIGNALS_SUFFIX = "_signals";
  public static final String SIGNALS_AGGR_SUFFIX = "_signals_aggr";

  @Configuration(value = "com.ixsadex.apollo.solr.commitWithin", documentation = "Default commitWithin (ms) for documents the platform writes to Solr")
  public int solrCommitWithin = 10000;

  @Configuration(value = "com.ixsadex.apollo.solr.buffer.concurrency", documentation = "Threads that flush buffered Solr documents")
  public int solrBufferConcurrency = 2;

  @Configuration(value = "com.ixsadex.apollo.solr.buffer.flushInterval", documentation = "Interval (ms) at which buffered Solr documents are flushed")
  public int solrBufferFlushInterval = 1000;

  @Configuration(value = "com.ixsadex.apollo.solr.buffer.size", documentation = "Number of documents buffered before a flush to Solr")
  public int solrBufferSize = 100;

  @Configuration(value = "com.ixsadex.apollo.solr.zk.connect", documentation = "ZooKeeper connect string of the default Solr cluster")
  public String solrZkConnect = "localhost:9983/solr";

  @Configuration(value = "com.ixsadex.apollo.auditlog.internal.enabled", documentation = "Also audit requests made by the platform itself")
  public boolean auditLogInternalEnabled = false;

  protected final ZooKeeperConfigurationComponent zkConfiguration;
  protected final MetricRegistry metricRegistry;

  @Inject
  public ConfigurationComponent(ZooKeeperConfigurationComponent zkConfiguration, MetricRegistry metricRegistry) {
    this.zkConfiguration = zkConfiguration;
    this.metricRegistry = metricRegistry;
  }

  /**
   * The installed process configuration. When what is installed is not an aggregate, it is
   * wrapped in one.
   */
  public AggregatedConfiguration getConfiguration() {
    AbstractConfiguration installed = ConfigurationManager.getConfigInstance();
    if (installed instanceof AggregatedConfiguration) {
      return (AggregatedConfiguration) installed;
    }
    ConcurrentCompositeConfiguration composite = new ConcurrentCompositeConfiguration();
    composite.addConfiguration(installed, "installed");
    return composite;
  }

  public String getString(String key, String defaultValue) {
    return getConfiguration().getString(key, defaultValue);
  }

  public int getInt(String key, int defaultValue) {
    return getConfiguration().getInt(key, defaultValue);
  }

  public long getLong(String key, long defaultValue) {
    return getConfiguration().getLong(key, defaultValue);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return getConfiguration().getBoolean(key, defaultValue);
  }

  /**
   * Calls the listener after each change of the given key (once the new value is set).
   */
  public void setCallback(final String key, final ConfigurationListener listener) {
    ConfigurationManager.getConfigInstance().addConfigurationListener(new ConfigurationListener() {
      @Override
      public void configurationChanged(ConfigurationEvent event) {
        if (!event.isBeforeUpdate() && key.equals(event.getPropertyName())) {
          listener.configurationChanged(event);
        }
      }
    });
  }

  /**
   * The value of the key in the first configuration that has it, or the default.
   */
  public static String getPropertyFromConfigurations(String key, String defaultValue,
                                                     org.apache.commons.configuration.Configuration... configurations) {
    for (org.apache.commons.configuration.Configuration configuration : configurations) {
      if (configuration != null && configuration.containsKey(key)) {
        String value = configuration.getString(key);
        if (value != null) {
          return value;
        }
      }
    }
    return defaultValue;
  }

  public static String getPropertyFromConfigurations(String key, int defaultValue,
                                                     org.apache.commons.configuration.Configuration... configurations) {
    return getPropertyFromConfigurations(key, String.valueOf(defaultValue), configurations);
  }

  /**
   * Splits a comma (or whitespace) separated list; empty entries are dropped.
   */
  public static List<String> split(String value) {
    if (value == null) {
      return new ArrayList<>();
    }
    return new ArrayList<>(Splitter.onPattern("[,\\s]+").omitEmptyStrings().trimResults().splitToList(value));
  }

  public String getAppHostname() {
    String hostname = getString("com.ixsadex.apollo.app.hostname", null);
    if (hostname != null && !hostname.isEmpty()) {
      return hostname;
    }
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      LOG.warn("Could not resolve the local host name, using localhost", e);
      return "localhost";
    }
  }

  public int getAppPort() {
    return getInt("com.ixsadex.apollo.app.port", 8765);
  }

  public String getAppVersion() {
    return getString("com.ixsadex.apollo.app.version", getString("FUSION_VERSION", "unknown"));
  }

  public String getBuildNumber() {
    return getString("com.ixsadex.apollo.app.build.number", "unknown");
  }

  public String getGitCommit() {
    return getString("com.ixsadex.apollo.app.git.commit", "unknown");
  }

  public Map<String, String> getComponentVersions() {
    Map<String, String> versions = new LinkedHashMap<>();
    versions.put("version", getAppVersion());
    versions.put("buildNumber", getBuildNumber());
    versions.put("gitCommit", getGitCommit());
    versions.put("java", System.getProperty("java.version"));
    return versions;
  }

  /**
   * The install directory: FUSION_HOME from the configuration or the environment, else the
   * working directory.
   */
  public String getAppHome() {
    String home = getString("FUSION_HOME", getString("fusionHome", null));
    if (home == null || home.isEmpty()) {
      home = System.getProperty("FUSION_HOME", System.getProperty("apollo.home", System.getenv("FUSION_HOME")));
    }
    if (home == null || home.isEmpty()) {
      home = System.getProperty("user.dir");
    }
    return home;
  }

  public File getAppHomeDirectory() {
    return new File(getAppHome());
  }

  /**
   * Managed mode locks down what tenants may run (e.g. unsafe pipeline stages).
   */
  public boolean managedModeEnabled() {
    return getBoolean("com.ixsadex.apollo.managed.mode.enabled", false);
  }

  public boolean loggingEnabled() {
    return getBoolean("com.ixsadex.apollo.log.enabled", true);
  }

  public String logLevel() {
    return getString("com.ixsadex.apollo.log.level", "WARN");
  }

  public boolean metricsIndexingEnabled() {
    return getBoolean("com.ixsadex.apollo.metrics.enabled", true);
  }

  public boolean auditLogEnabled() {
    return getBoolean("com.ixsadex.apollo.auditlog.enabled", false);
  }

  public boolean auditLogInternalEnabled() {
    return getBoolean("com.ixsadex.apollo.auditlog.internal.enabled", auditLogInternalEnabled);
  }

  public boolean usageMonitorEnabled() {
    return getBoolean("com.ixsadex.apollo.usage.enabled", true);
  }

  public boolean usageMonitorTestMode() {
    return getBoolean("com.ixsadex.apollo.usage.testMode", false);
  }

  /** The signals collection of a collection, "products" → "products_signals". */
  public String getSolrSignalCollection(String collection) {
    return collection + SIGNALS_SUFFIX;
  }

  /** The aggregated signals collection, "products" → "products_signals_aggr". */
  public String getSolrSignalAggrCollection(String collection) {
    return collection + SIGNALS_AGGR_SUFFIX;
  }

  /**
   * The main collection of a signals (or aggregated signals) collection; other names are returned
   * unchanged.
   */
  public String getCollectionFromSignalsCollection(String signalsCollection) {
    if (signalsCollection.endsWith(SIGNALS_AGGR_SUFFIX)) {
      return signalsCollection.substring(0, signalsCollection.length() - SIGNALS_AGGR_SUFFIX.length());
    }
    if (signalsCollection.endsWith(SIGNALS_SUFFIX)) {
      return signalsCollection.substring(0, signalsCollection.length() - SIGNALS_SUFFIX.length());
    }
    return signalsCollection;
  }

  private String searchLogsProperty(String collection, String key, String defaultValue) {
    return getPropertyFromConfigurations(key, defaultValue,
        getConfiguration().subset("com.ixsadex.apollo.searchlogs." + collection),
        getConfiguration().subset("com.ixsadex.apollo.searchlogs.default"));
  }

  public String getSearchLogsCollectionName(String collection) {
    return searchLogsProperty(collection, "collectionName", collection + "_logs");
  }

  public String getSearchLogsClusterName(String collection) {
    return searchLogsProperty(collection, "clusterName", "default");
  }

  /** The response field whose values are logged as the ids of the returned documents. */
  public String getSearchLogDocIdFieldName(String collection) {
    return searchLogsProperty(collection, "docIdFieldName", "id");
  }

  /** How many document ids of a response are logged. */
  public int getSearchLogDocIdLimit(String collection) {
    return Integer.parseInt(searchLogsProperty(collection, "docIdLimit", "10"));
  }

  /**
   * The search cluster every collection uses unless it names another: the SolrCloud whose
   * ZooKeeper connect string (with Solr's chroot) the launcher passes as
   * "com.ixsadex.apollo.solr.zk.connect".
   */
  public SearchCluster getDefaultSearchCluster() {
    String zkConnect = getString("com.ixsadex.apollo.solr.zk.connect", "localhost:9983/solr");
    return new SearchCluster(SearchCluster.DEFAULT_CLUSTER, zkConnect, null, null, true, null, null, null, null, null);
  }
}
