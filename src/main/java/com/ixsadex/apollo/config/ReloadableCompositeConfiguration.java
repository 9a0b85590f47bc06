package com.ixsadex.apollo.config;

import com.google.common.collect.Lists;
import com.netflix.config.ConcurrentCompositeConfiguration;
import java.util.List;
import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * The base configuration: system properties and the property files, in priority order. Reloading
 * reads every file-backed layer again and updates it in place, key by key, so that a reader never
 * sees a layer half loaded (the agent reloads on every request, and requests run concurrently).
 */
public class ReloadableCompositeConfiguration extends ConcurrentCompositeConfiguration implements ReloadableConfiguration {

  @Override
  public synchronized void reload() {
    for (AbstractConfiguration configuration : getConfigurations()) {
      if (configuration instanceof PropertiesConfiguration && ((PropertiesConfiguration) configuration).getFile() != null) {
        PropertiesConfiguration current = (PropertiesConfiguration) configuration;
        PropertiesConfiguration fresh = new PropertiesConfiguration();
        fresh.setDelimiterParsingDisabled(true);
        try {
          fresh.load(current.getFile());
        } catch (ConfigurationException e) {
          throw new IllegalStateException("Could not reload " + current.getFile(), e);
        }
        for (String key : Lists.newArrayList(current.getKeys())) {
          if (!fresh.containsKey(key)) {
            current.clearProperty(key);
          }
        }
        for (String key : Lists.newArrayList(fresh.getKeys())) {
          current.setProperty(key, fresh.getProperty(key));
        }
      }
    }
  }

  @Override
  public synchronized Object getProperty(String key) {
    return super.getProperty(key);
  }

  @Override
  public synchronized boolean containsKey(String key) {
    return super.containsKey(key);
  }

  @Override
  public synchronized List getList(String key, List defaultValue) {
    return super.getList(key, defaultValue);
  }

  @Override
  public synchronized String[] getStringArray(String key) {
    return super.getStringArray(key);
  }
}
