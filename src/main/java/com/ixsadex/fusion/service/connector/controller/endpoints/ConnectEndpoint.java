/*
 * Accepts a plugin's bidirectional gRPC stream and wraps it in a ConnectorServerStreamObserver
 * that is given three callbacks. The connect callback adds the listener to the plugin registry,
 * and the completion and error callbacks remove it. Errors are logged first, with a cancel from
 * the plugin logged as a warning and anything else as an error with its stack trace.
 */
package com.ixsadex.fusion.service.connector.controller.endpoints;

import com.ixsadex.fusion.service.connector.ConnectorServerStreamObserver;
import com.ixsadex.fusion.service.connector.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.proto.connector.ConnApiProto;

import io.grpc.Status;
import io.grpc.StatusException;
import io.grpc.stub.StreamObserver;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
* ConnectEndpoint
* This endpoint is the main way a plugin registers and communicates with the connector service.
*
* */
public class ConnectEndpoint
{

    private static final Logger logger = LogManager.getLogger(ConnectEndpoint.class);
    private final ConnectorServerStreamObserverRegistry activePlugins;

    @Inject
    public ConnectEndpoint(final ConnectorServerStreamObserverRegistry activePlugins){
        this.activePlugins = activePlugins;
    }


    /**
     * The returned observer receives the plugin's PluginCall messages, while
     * pluginResponseObserver carries ApiCall messages from the service back to the plugin.
     */
    public StreamObserver<ConnApiProto.PluginCall> connect(
            final StreamObserver<ConnApiProto.ApiCall> pluginResponseObserver) {
        final Consumer<ConnectorServerStreamObserver> onConnect = this::register;
        final Consumer<ConnectorServerStreamObserver> onComplete = this::unregister;
        final BiConsumer<ConnectorServerStreamObserver, Throwable> onError =
                (listener, throwable) -> {
                    // Only a StatusException whose status equals Status.CANCELLED takes the
                    // warning branch; in both branches the listener is unregistered afterwards.
                    if ((throwable instanceof StatusException) &&
                        ((StatusException) throwable).getStatus().equals(Status.CANCELLED)) {
                        logger.warn(String.format("connect(): Received CANCEL from plugin: %s", listener));
                    } else {
                        logger.error(String.format("connect() error: Received error from plugin: %s", listener), throwable);
                    }

                    unregister(listener);
                };

        return new ConnectorServerStreamObserver(pluginResponseObserver, onConnect, onComplete, onError);
    }

    private void unregister(ConnectorServerStreamObserver listener) {
        activePlugins.unregister(listener);
    }

    /**
     * Registration is serialized on this endpoint instance, so concurrent connects add themselves
     * to the registry one at a time.
     */
    private synchronized void register(ConnectorServerStreamObserver listener) {
        activePlugins.register(listener);
    }
}
