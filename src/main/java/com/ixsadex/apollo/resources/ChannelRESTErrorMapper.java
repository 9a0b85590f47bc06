/*
 * Runs gRPC calls on short-lived channels and reports every failure as a RESTError. The caller
 * picks the target: an explicit host and port, a job id resolved through StatefulJobStore, or the
 * factory's default channel. The first two fall back to the default channel when opening the
 * target channel throws or when no address is stored. Every path ends in makeRequest, which runs
 * the handler, maps exceptions through mapException and then shuts the channel down. gRPC statuses
 * become HTTP statuses through GrpcStatusCodeMapper and the ERR_TYPES table, and any other failure
 * becomes a 500.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Throwables;
import com.ixsadex.apollo.common.error.ErrorType;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.service.stateful.StatefulJobStore;
import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;

import io.grpc.Channel;
import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class allowing to convert Java exception to its REST representation.
 */
public class ChannelRESTErrorMapper {

    private static final Logger logger = LogManager.getLogger(ChannelRESTErrorMapper.class);

    /**
     * Maps Http status family and code to error type;
     */
    private static Map<Integer, ErrorType> ERR_TYPES = Arrays
            // Map HTTP status codes to ErrorTypes - see usage instance below ...
            .stream(Response.Status.values())
            .map(status -> ErrorType.register("CONN_" + status.getFamily().toString(), status.getStatusCode(), status.getReasonPhrase()))
            .collect(Collectors.toMap(k -> k.code, v -> v));

    private final ChannelFactory channelFactory;
    private final StatefulJobStore statefulJobStore;

    @Inject
    public ChannelRESTErrorMapper(ChannelFactory channelFactory, StatefulJobStore statefulJobStore) {
        this.channelFactory = channelFactory;
        this.statefulJobStore = statefulJobStore;
    }

    /**
     * Opens the channel and processes the requests. Closes channel at the end.
     * Falls back to the default channel if the given host cannot be reached.
     */
    public <R> R withChannel(String host, int port, Function<Channel, R> handler) throws RESTError {
        ManagedChannel channel = null;
        // Any Throwable thrown while opening the target channel triggers the fallback, including a
        // RESTError from getChannel; only a failure of the default channel propagates. Errors
        // raised later by the handler do not fall back.
        try {
            channel = getChannel(host, port);
        } catch (Throwable t) {
            logger.error("The node holding the job seems down be down {}, continuing to next available channel.", t);
            channel = getChannel();
        }
        return makeRequest(channel, handler);
    }

    public <R> R withJobStatefulChannel(String id, Function<Channel, R> handler) throws RESTError {
        // A job id with no stored address is served by the default channel. A stored address goes
        // through withChannel, so an unreachable node also falls back to the default.
        Optional<ServiceDescriptor.ServerAddress> address = statefulJobStore.getItem(id);
        if (!address.isPresent()) {
            logger.debug("no stateful continuing locally (id={}) ...", id);
            ManagedChannel channel = getChannel();
            return makeRequest(channel, handler);
        }
        ServiceDescriptor.ServerAddress serverAddress = address.get();
        return withChannel(serverAddress.getAddress(), serverAddress.getPort(), handler);
    }

    public <R> R withDefaultChannel(Function<Channel, R> handler) throws RESTError {
        ManagedChannel channel = getChannel();
        return makeRequest(channel, handler);
    }

    /**
     * Opens a channel to the specified host:port
     */
    private ManagedChannel getChannel(String address, int port) throws RESTError {
        try {
            ManagedChannel channel;
            // Only StatusRuntimeException is mapped here; other exceptions propagate unchanged,
            // and in withChannel they still trigger the fallback.
            channel = (ManagedChannel) channelFactory.newChannel(address, port);
            return channel;
        } catch (StatusRuntimeException ex) {
            throw mapException(ex);
        }
    }

    private ManagedChannel getChannel() throws RESTError {
        try {
            ManagedChannel channel = (ManagedChannel) channelFactory.newDefaultChannel();
            return channel;
        } catch (StatusRuntimeException ex) {
            throw mapException(ex);
        }
    }

    /**
     * Makes Rest request and closes the provided channel at the end.
     */
    private <R> R makeRequest(ManagedChannel channel, Function<Channel, R> handler) throws RESTError {
        // The channel is closed even when the handler throws, so the handler must finish reading
        // every response before it returns. Results consumed lazily after that would hit a
        // shut-down channel.
        try {
            // Rest of the application expects RESTErrors, but rpc layer can throw standard exceptions.
            // Here is the place where we map the exceptions to proper REST response.
            return runOrRESTError(() -> handler.apply(channel));
        } finally {
            // We should close the channels ASAP
            if (channel != null) {
                channel.shutdownNow();

                try {
                    // Waits at most one second and ignores whether termination finished, so the
                    // call can return while the channel is still winding down.
                    channel.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before throwing. An exception thrown from this
                    // finally block replaces the handler's result or its RESTError.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Interrupted while shutting down rpc channel", e);
                }
            }
        }
    }

    /**
     * Lets a lambda throw checked exceptions so that runOrRESTError can catch and map them.
     */
    @FunctionalInterface
    public interface ThrowableSupplier<T> {
        T get() throws Throwable;
    }

    private static <RES> RES runOrRESTError(ThrowableSupplier<RES> handler) throws RESTError {
        try {
            // A StatusRuntimeException is mapped without an error log. Any other Throwable,
            // including an Error, is logged at error level first, and a RESTError passes through
            // mapException unchanged.
            return handler.get();
        } catch (StatusRuntimeException t) {
            throw mapException(t);
        } catch (Throwable e) {
            logger.error("Unexpected error while making a request {}", e);
            throw mapException(e);
        }
    }

    private static RESTError createRESTError(Response.StatusType statusType, String message) {
        // Looks up ERR_TYPES by the numeric code, so a 404 gets the type registered from
        // Response.Status.NOT_FOUND under CONN_CLIENT_ERROR.
        return new RESTError(statusType, ERR_TYPES.get(statusType.getStatusCode()), message);
    }

    private static RESTError mapException(Throwable t) {
        if (t instanceof RESTError) {
            // no need to map RESTErrors
            return (RESTError) t;
        }
        // Guava follows the cause chain to the innermost exception, and that exception's message
        // is what the client sees.
        Throwable rootCause = Throwables.getRootCause(t);

        // The check is on the thrown exception itself, not on its root cause. Example: a NOT_FOUND
        // status becomes HTTP 404. The message comes from the root cause's status description when
        // that root is also a StatusRuntimeException, and from its plain message otherwise.
        if (t instanceof StatusRuntimeException) {
            StatusRuntimeException e = (StatusRuntimeException) t;
            Response.StatusType status = GrpcStatusCodeMapper.getStatusCode(e.getStatus().getCode());
            if (logger.isDebugEnabled()) {
                logger.debug("connectors-rpc request failed", t);
            } else {
                logger.warn("connectors-rpc request failed: {} / {}", status.getFamily(), rootCause.getMessage());
            }

            String message = rootCause.getMessage();
            if (rootCause instanceof StatusRuntimeException) {
                message = ((StatusRuntimeException) rootCause).getStatus().getDescription();
            }

            return createRESTError(status, message);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("connectors-rpc error", t);
        } else {
            logger.warn("connectors-rpc error: {}", rootCause.getMessage());
        }
        // Every failure that is not a gRPC status becomes a 500 with Errors.General and the root
        // cause's message.
        return new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, rootCause.getMessage());
    }
}
