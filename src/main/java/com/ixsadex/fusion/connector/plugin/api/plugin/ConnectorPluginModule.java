package com.ixsadex.fusion.connector.plugin.api.plugin;

import com.ixsadex.fusion.connector.plugin.api.Connector;
import com.ixsadex.fusion.plugin.PluginModule;

import org.pf4j.PluginDescriptor;
import org.pf4j.PluginWrapper;

/**
 * Base of a connector plugin: a pf4j plugin that defines its connector in
 * {@link #getConnectorPlugin()}. Its connector type is the plugin id (which carries the suffix
 * set with {@link ConnectorPlugin#PLUGIN_TYPE_SUFFIX_KEY}).
 */
public abstract class ConnectorPluginModule extends PluginModule {

  private volatile Connector connector;

  public ConnectorPluginModule(PluginWrapper wrapper) {
    super(wrapper);
  }

  public abstract ConnectorPlugin getConnectorPlugin();

  public Connector getConnector() {
    if (connector == null) {
      synchronized (this) {
        if (connector == null) {
          connector = new Connector(getConnectorPlugin(), getType());
        }
      }
    }
    return connector;
  }

  public String getType() {
    return getPluginMetadata().getPluginId();
  }

  @Override
  public String getName() {
    return getType();
  }

  public String getPluginVersion() {
    return getPluginMetadata().getVersion();
  }

  /**
   * The connector SDK version the plugin was built for, from its manifest.
   */
  public String getSDKVersion() {
    PluginDescriptor descriptor = getPluginMetadata();
    try {
      // the service's descriptor finder reads it from the manifest into its own descriptor type
      return String.valueOf(descriptor.getClass().getMethod("getSDKVersion").invoke(descriptor));
    } catch (ReflectiveOperationException e) {
      return descriptor.getRequires();
    }
  }
}
