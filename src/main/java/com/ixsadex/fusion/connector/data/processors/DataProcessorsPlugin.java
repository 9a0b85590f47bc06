/*
 * Registers the data-processors plugin with the plugin framework, handing its wrapper to the base
 * plugin module.
 */
package com.ixsadex.fusion.connector.data.processors;

import com.ixsadex.fusion.plugin.PluginModule;

import javax.inject.Inject;

import org.pf4j.PluginWrapper;

public class DataProcessorsPlugin extends PluginModule {

  @Inject
  public DataProcessorsPlugin(final PluginWrapper wrapper) {
    super(wrapper);
  }

  public String getName() {
    return "data-processors";
  }
}
