package com.ixsadex.apollo.config;

import com.ixsadex.apollo.common.models.PropertyLocation;
import com.netflix.config.AggregatedConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.FileConfiguration;

/**
 * Finds where a property of the aggregated configuration is defined: which of its configurations
 * (in precedence order, first wins) hold the key, and with which value. A configuration is named by
 * the name it was added under, else by its file, else by its class.
 */
public class PropertyFinder {

  private PropertyFinder() {
  }

  /**
   * Every configuration that defines the key, in precedence order; nested aggregated
   * configurations are searched too, their location prefixed with the outer name.
   */
  public static List<PropertyLocation> getPropertyLocations(String key, AggregatedConfiguration configuration) {
    List<PropertyLocation> locations = new ArrayList<>();
    collect(key, configuration, "", locations);
    return locations;
  }

  private static void collect(String key, AggregatedConfiguration configuration, String prefix, List<PropertyLocation> out) {
    for (int i = 0; i < configuration.getNumberOfConfigurations(); i++) {
      Configuration config = configuration.getConfiguration(i);
      String location = prefix + nameOf(configuration, i, config);
      if (config instanceof AggregatedConfiguration) {
        collect(key, (AggregatedConfiguration) config, location + "/", out);
      } else if (config.containsKey(key)) {
        out.add(new PropertyLocation(config.getProperty(key), location));
      }
    }
  }

  /**
   * The location of the configuration whose value is in effect, or null when no configuration
   * defines the key.
   */
  public static String getSourceForProperty(String key, AggregatedConfiguration configuration) {
    List<PropertyLocation> locations = getPropertyLocations(key, configuration);
    return locations.isEmpty() ? null : locations.get(0).getLocation();
  }

  /**
   * The index, among the top-level configurations, of the first one that defines the key; -1 when
   * none does.
   */
  public static int getConfigIndexWherePropertyIsDefined(String key, AggregatedConfiguration configuration) {
    for (int i = 0; i < configuration.getNumberOfConfigurations(); i++) {
      if (configuration.getConfiguration(i).containsKey(key)) {
        return i;
      }
    }
    return -1;
  }

  private static String nameOf(AggregatedConfiguration parent, int index, Configuration config) {
    List<String> names = parent.getConfigurationNameList();
    if (index < names.size() && names.get(index) != null) {
      return names.get(index);
    }
    if (config instanceof FileConfiguration && ((FileConfiguration) config).getURL() != null) {
      return ((FileConfiguration) config).getURL().toString();
    }
    return config.getClass().getSimpleName() + "#" + index;
  }
}
