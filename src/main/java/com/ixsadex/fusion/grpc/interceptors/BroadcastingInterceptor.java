/*
 * Replicates unary install-or-update and uninstall requests for the blob plugin service to the
 * other servers whose channels the channel factory supplies. Each incoming message goes to the
 * local handler first. Then, unless the call's headers already carry the forwarded-by key,
 * isInstallerRequest decides whether to forward, and doCall resends the same request through a
 * stub tagged with that key. A receiving server therefore only logs the forwarded call and does
 * not pass it on again. Channels are shut down, either at once when they point at the local
 * authority or after their forwarded call ends.
 */
package com.ixsadex.fusion.grpc.interceptors;

import com.google.common.base.Throwables;
import com.ixsadex.fusion.proto.pluginmanager.service.BlobPluginProto;
import com.ixsadex.fusion.proto.pluginmanager.service.BlobPluginServiceGrpc;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;

import io.grpc.Channel;
import io.grpc.ForwardingServerCallListener;
import io.grpc.Grpc;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.StreamObserver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This {@link ServerInterceptor} watches for unary {@literal installOrUpdate} and {@literal uninstall} calls to the
 * blob plugin service and forwards those requests to all other {@link ManagedChannel} instances.
 */
public class BroadcastingInterceptor implements ServerInterceptor {
  private static final Logger logger = LoggerFactory.getLogger(BroadcastingInterceptor.class);

  /**
   * Compared with the service part of the incoming full method name, so only this service's
   * methods can be forwarded.
   */
  private static final String PLUGIN_MANAGER_SERVICE_NAME = "ixsadex.pluginmanager.BlobPluginService";
  /**
   * Header that marks a call as already forwarded; only its presence is checked, never its value.
   */
  private static Metadata.Key<String> FORWARDED_BY_KEY = Metadata.Key.of("forwarded-by", Metadata.ASCII_STRING_MARSHALLER);
  private static final String FORWARDED_BY_VAL = BroadcastingInterceptor.class.getName();

  private final ChannelFactory channelFactory;

  public BroadcastingInterceptor(ChannelFactory channelFactory) {
    this.channelFactory = channelFactory;
  }

  public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
      ServerCall<ReqT, RespT> serverCall, Metadata headers, ServerCallHandler<ReqT, RespT> next) {

    logger.debug("server header keys: {}", headers.keys());
    // The downstream handler is started before wrapping, so all listener events still reach it
    // unchanged.
    ServerCall.Listener<ReqT> originalListener = next.startCall(serverCall, headers);

    return new ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT>(originalListener) {
      @Override
      public void onMessage(ReqT message) {
        // Local handling comes first, so the local install or uninstall happens whatever
        // forwarding later does. Forwarding then runs on this same callback thread and waits up to
        // a minute for each peer.
        originalListener.onMessage(message);
        MethodDescriptor<ReqT, RespT> methodDescriptor = serverCall.getMethodDescriptor();
        // Loop guard: a call that arrived through another server's doCall is never forwarded
        // again.
        if (headers.containsKey(FORWARDED_BY_KEY)) {
          logger.info("Local server {} received forwarded {} call from server {}"
              , serverCall.getAuthority()
              , methodDescriptor.getFullMethodName()
              , serverCall.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR)
          );
          return;
        }

        if (isInstallerRequest(methodDescriptor, message)) {
          // A new set of channels is requested for every qualifying message, and each one is shut
          // down below.
          channelFactory
              .newChannels("ixsadex.connectors.service.api.ConnectorApiService")
              .forEach(targetChannel -> {
                // A channel whose authority equals the one this call arrived on targets this
                // server itself, so it is closed instead of called.
                if (!targetChannel.authority().equals(serverCall.getAuthority())) {
                  try {
                    logger.info("Forwarding {} call to {}", methodDescriptor.getFullMethodName(), targetChannel.authority());
                    doCall(message, targetChannel, headers, serverCall);
                  } catch (Exception e) {
                    logger.error(String.format("Problem forwarding %s call to: %s"
                        , serverCall.getMethodDescriptor().getFullMethodName()
                        , targetChannel.authority())
                        , e);
                  }
                } else {
                  shutdownChannel((ManagedChannel) targetChannel);
                }
              });
        }
      }
    };
  }

  /**
   * Graceful shutdown with a one-second grace period, then a forced shutdown if the channel has
   * not terminated by then.
   */
  private static void shutdownChannel(ManagedChannel channel) {
    channel.shutdown();
    try {
      channel.awaitTermination(1, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag; the finally block still forces shutdown.
      Thread.currentThread().interrupt();
    } finally {
      if (!channel.isTerminated()) {
        channel.shutdownNow();
      }
    }
  }

  /**
   * Blocks until the asynchronous forwarded call completes or fails. It rethrows any error so the
   * caller's per-target handler can log it.
   */
  private static <ReqT, RespT> void doCall(ReqT request, Channel channel, Metadata headers, ServerCall<ReqT, RespT> serverCall) {

    // Fresh metadata holding only the forwarded-by marker; the incoming headers are not attached
    // to the outgoing call.
    Metadata metadata = new Metadata();
    metadata.put(FORWARDED_BY_KEY, FORWARDED_BY_VAL);

    BlobPluginServiceGrpc.BlobPluginServiceStub stub = MetadataUtils.attachHeaders(
        BlobPluginServiceGrpc.newStub(channel)
        , metadata
    );

    // The error holder and the latch carry the asynchronous outcome back to this thread. Both
    // onError and onCompleted count down, so either one releases the wait.
    AtomicReference<Throwable> error = new AtomicReference<>();
    CountDownLatch latch = new CountDownLatch(1);
    StreamObserver<BlobPluginProto.BlobPluginRes> responseObserver = new StreamObserver<BlobPluginProto.BlobPluginRes>() {
      @Override
      public void onNext(BlobPluginProto.BlobPluginRes value) {
        logger.info("Response from forwarded installOrUpdate call: {}", value);
      }

      @Override
      public void onError(Throwable t) {
        error.set(t);
        logger.error("Error while handling forwarded intallOrUpdate request", t);
        latch.countDown();
      }

      @Override
      public void onCompleted() {
        latch.countDown();
      }
    };

    // Identity comparison against the generated method descriptors picks which stub method to call
    // with the cast request.
    if (serverCall.getMethodDescriptor() == BlobPluginServiceGrpc.getInstallOrUpdateMethod()) {
      stub.installOrUpdate((BlobPluginProto.InstallOrUpdateReq) request, responseObserver);
    } else if (serverCall.getMethodDescriptor() == BlobPluginServiceGrpc.getUninstallMethod()) {
      stub.uninstall((BlobPluginProto.UninstallReq) request, responseObserver);
    }
    try {
      // If the minute passes with no callback, no error is raised and the channel is still shut
      // down.
      latch.await(1, TimeUnit.MINUTES);

      if (error.get() != null) {
        // Unchecked errors, such as a gRPC status exception, are rethrown as they are; anything
        // else is wrapped in a RuntimeException.
        Throwables.throwIfUnchecked(error.get());
        throw new RuntimeException(error.get());
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      // Runs on success, error or interruption, so the channel made for this forward is released
      // in each of those cases.
      shutdownChannel((ManagedChannel) channel);
    }
  }

  /**
   * True only for a unary call of the blob plugin service whose request is an InstallOrUpdateReq
   * or an UninstallReq.
   */
  private static <ReqT, RespT> boolean isInstallerRequest(MethodDescriptor<ReqT, RespT> methodDescriptor, ReqT request) {
    String serviceName = MethodDescriptor.extractFullServiceName(methodDescriptor.getFullMethodName());
    boolean isUnary = methodDescriptor.getType().equals(MethodDescriptor.MethodType.UNARY);
    if (!isUnary) {
      return false;
    }
    boolean isPluginService = PLUGIN_MANAGER_SERVICE_NAME.equals(serviceName);
    return isPluginService && (request instanceof BlobPluginProto.InstallOrUpdateReq || request instanceof BlobPluginProto.UninstallReq);
  }
}
