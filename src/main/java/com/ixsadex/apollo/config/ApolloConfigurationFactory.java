package com.ixsadex.apollo.config;

import com.netflix.config.ConcurrentMapConfiguration;

import java.io.File;
import java.net.URL;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SystemConfiguration;

/**
 * Builds the configuration every process starts from. System properties come first, so a
 * "-Dkey=value" wins; then the settings stored in ZooKeeper; then each named property file, taken
 * from FUSION_HOME/conf when it is there and from the classpath under the prefix otherwise, the
 * first name winning over the next; last the hard-coded defaults.
 */
public class ApolloConfigurationFactory {

  public static final String FUSION_HOME = "FUSION_HOME";

  /**
   * The process configuration, with the build's "version" properties (app.version, which object
   * exports carry and imports check) under the other settings.
   */
  public ReloadableCompositeConfiguration createConfiguration() {
    return createConfiguration("META-INF/conf", "version");
  }

  public ReloadableCompositeConfiguration createConfiguration(String prefix, String... names) {
    ReloadableCompositeConfiguration config = new ReloadableCompositeConfiguration();
    config.addConfiguration(new SystemConfiguration(), "system");
    // Where the settings stored in ZooKeeper go once a process connects.
    config.addConfiguration(new ConcurrentMapConfiguration(), "zk.placeholder");
    for (String name : names) {
      PropertiesConfiguration properties = load(prefix, name);
      if (properties != null) {
        config.addConfiguration(properties, name);
      }
    }
    // The defaults of the @Configuration fields, published by ConfigurationModule.
    config.addConfiguration(new ConcurrentMapConfiguration(), "hard-coded default");
    return config;
  }

  private PropertiesConfiguration load(String prefix, String name) {
    PropertiesConfiguration properties = new PropertiesConfiguration();
    // Values such as JVM options or group lists are read whole; callers split them.
    properties.setDelimiterParsingDisabled(true);
    try {
      String home = System.getProperty(FUSION_HOME);
      File file = home == null ? null : new File(new File(home, "conf"), name + ".properties");
      if (file != null && file.isFile()) {
        properties.setFile(file);
        properties.load();
        return properties;
      }
      URL url = Thread.currentThread().getContextClassLoader().getResource(prefix + "/" + name + ".properties");
      if (url == null) {
        return null;
      }
      properties.load(url);
      return properties;
    } catch (ConfigurationException e) {
      throw new IllegalStateException("Could not read configuration '" + name + "': " + e.getMessage(), e);
    }
  }
}
