package com.ixsadex.apollo.config;

import com.netflix.config.ConcurrentCompositeConfiguration;
import org.apache.commons.configuration.AbstractConfiguration;

/**
 * A composite for short-lived layers (such as a request's property overrides over the base
 * configuration): it does not register itself as a listener on the configurations it holds, so
 * the long-lived base configuration keeps no reference to it.
 */
public class NonListeningCompositeConfiguration extends ConcurrentCompositeConfiguration {

  @Override
  public void addConfiguration(AbstractConfiguration config, String name) {
    super.addConfiguration(config, name);
    config.removeConfigurationListener(this);
  }

  @Override
  public void addConfigurationAtIndex(AbstractConfiguration config, String name, int index) {
    super.addConfigurationAtIndex(config, name, index);
    config.removeConfigurationListener(this);
  }
}
