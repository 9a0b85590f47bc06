/*
 * An immutable value that pairs a REGISTER or UNREGISTER type with the plugin stream it concerns.
 * The constructor is private, so the two static factories are the only way to build one.
 */
package com.ixsadex.fusion.service.connectors.plugin;

/**
 * Posted on the event bus when a plugin stream connects (register) or goes away (unregister).
 */
public class ConnectorPluginEvent {

  public enum Type {
    REGISTER,
    UNREGISTER
  }

  private final Type type;
  private final ConnectorServerStreamObserver plugin;

  private ConnectorPluginEvent(Type type, ConnectorServerStreamObserver plugin) {
    this.type = type;
    this.plugin = plugin;
  }

  public static ConnectorPluginEvent register(ConnectorServerStreamObserver plugin) {
    return new ConnectorPluginEvent(Type.REGISTER, plugin);
  }

  public static ConnectorPluginEvent unregister(ConnectorServerStreamObserver plugin) {
    return new ConnectorPluginEvent(Type.UNREGISTER, plugin);
  }

  public Type getType() {
    return type;
  }

  public ConnectorServerStreamObserver getPlugin() {
    return plugin;
  }

  @Override
  public String toString() {
    // Uses the stream's own toString, which shows "not connected" until its connect info is set.
    return "ConnectorPluginEvent{" + type + ", " + plugin + "}";
  }
}
