package com.ixsadex.apollo.config;

import com.netflix.config.ConcurrentCompositeConfiguration;
import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.AbstractFileConfiguration;
import org.apache.commons.configuration.ConfigurationException;

/**
 * The base configuration: system properties and the property files, in priority order. Reloading
 * reads every file-backed layer again.
 */
public class ReloadableCompositeConfiguration extends ConcurrentCompositeConfiguration implements ReloadableConfiguration {

  @Override
  public void reload() {
    for (AbstractConfiguration configuration : getConfigurations()) {
      if (configuration instanceof AbstractFileConfiguration && ((AbstractFileConfiguration) configuration).getFile() != null) {
        try {
          ((AbstractFileConfiguration) configuration).refresh();
        } catch (ConfigurationException e) {
          throw new IllegalStateException("Could not reload " + ((AbstractFileConfiguration) configuration).getFile(), e);
        }
      }
    }
  }
}
