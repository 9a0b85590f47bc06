package com.ixsadex.fusion.plugin;

import com.ixsadex.fusion.service.spi.ProcessorExtension;

import java.util.Collections;
import java.util.Map;

import org.pf4j.Plugin;
import org.pf4j.PluginDescriptor;
import org.pf4j.PluginWrapper;

/**
 * Base of the service's pf4j plugins; the plugin's descriptor (id, version, ...) is its metadata.
 */
public abstract class PluginModule extends Plugin {

  public PluginModule(PluginWrapper wrapper) {
    super(wrapper);
  }

  public PluginDescriptor getPluginMetadata() {
    return getWrapper().getDescriptor();
  }

  /**
   * The plugin's name; its plugin id unless a plugin says otherwise.
   */
  public String getName() {
    return getPluginMetadata().getPluginId();
  }

  /**
   * The item processors this plugin offers to the jobs of its API services, by name; none unless
   * a plugin says otherwise.
   */
  public Map<String, ProcessorExtension> getApiServiceProcessors() {
    return Collections.emptyMap();
  }
}
