/*
 * Each call made through a channel with this interceptor gets up to three headers, set in start
 * before the call begins: the plugin type, its version when known, and the connection id. All
 * three values are taken once at construction.
 */
package com.ixsadex.fusion.connector.grpc;

import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

/**
 * Tells the connectors service which plugin (type and version) and which of its connections a
 * call comes from, in request headers.
 */
public class ConnectorPluginClientInterceptor implements ClientInterceptor {

  /**
   * The ASCII marshaller means the values must be ASCII text.
   */
  static final Metadata.Key<String> PLUGIN_TYPE_KEY = Metadata.Key.of("plugin-type", Metadata.ASCII_STRING_MARSHALLER);
  static final Metadata.Key<String> PLUGIN_VERSION_KEY = Metadata.Key.of("plugin-version", Metadata.ASCII_STRING_MARSHALLER);
  static final Metadata.Key<String> CONNECTION_ID_KEY = Metadata.Key.of("plugin-connection-id", Metadata.ASCII_STRING_MARSHALLER);

  private final String pluginType;
  private final String pluginVersion;
  private final String connectionId;

  /**
   * The module's type and version are read here once, so later changes to the module are not seen.
   */
  public ConnectorPluginClientInterceptor(ConnectorPluginModule pluginModule, String connectionId) {
    this.pluginType = pluginModule.getType();
    this.pluginVersion = pluginModule.getPluginVersion();
    this.connectionId = connectionId;
  }

  @Override
  public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method,
                                                             CallOptions callOptions, Channel next) {
    return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
      @Override
      public void start(Listener<RespT> responseListener, Metadata headers) {
        // Metadata.put rejects null, so the type and the connection id must be set; only the
        // version may be left out.
        headers.put(PLUGIN_TYPE_KEY, pluginType);
        if (pluginVersion != null) {
          headers.put(PLUGIN_VERSION_KEY, pluginVersion);
        }
        headers.put(CONNECTION_ID_KEY, connectionId);
        // The headers must be in place before super.start, which begins the call with them.
        super.start(responseListener, headers);
      }
    };
  }
}
