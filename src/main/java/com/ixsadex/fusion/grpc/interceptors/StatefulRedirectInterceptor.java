/*
 * Redirects unary job status, start and stop requests for ixsadex.connector.ConnectorApiService to
 * whichever registered instance lists the request's job or config id among its stateful ids. The
 * owner is found by querying the in-process registry named "LOCAL". The request is then replayed
 * over a fresh channel, with the remote headers, response and close status piped back to the
 * original caller. When no instance claims the id, or the call is of another kind, the message
 * goes to the local handler unchanged. Forwarded calls carry an x-forwarded-by header, and calls
 * arriving with it are never redirected again. The wrapping listener also logs each call's
 * duration on completion.
 */
package com.ixsadex.fusion.grpc.interceptors;

import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.proto.connector.ConnApiProto;
import com.ixsadex.fusion.service.proto.registry.ServiceDescriptor;
import com.ixsadex.fusion.service.proto.registry.ServiceQueryRequest;
import com.ixsadex.fusion.service.proto.registry.ServiceQueryResponse;
import com.ixsadex.fusion.service.proto.registry.ServiceRegistryGrpc;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ForwardingServerCallListener;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;
import io.grpc.inprocess.InProcessChannelBuilder;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Intercepts unary job requests to ixsadex.connector.ConnectorApiService and forwards them to the
 * service instance that owns the job.
 */
public class StatefulRedirectInterceptor implements ServerInterceptor {

  private static final Logger logger = LogManager.getLogger(StatefulRedirectInterceptor.class);
  /**
   * Only the presence of this header is checked; its value is the interceptor's class name.
   */
  private static Metadata.Key<String> forwardedByKey =
      Metadata.Key.of("x-forwarded-by", Metadata.ASCII_STRING_MARSHALLER);
  /**
   * doCall casts the channels it returns to ManagedChannel and shuts each one down, so every
   * forwarded call opens and closes its own channel.
   */
  private final ChannelFactory channelFactory;

  public StatefulRedirectInterceptor(ChannelFactory statefulChannelFactory) {
    channelFactory = statefulChannelFactory;
  }

  @Override
  public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
      ServerCall<ReqT, RespT> serverCall, Metadata headers, ServerCallHandler<ReqT, RespT> next) {

    logger.debug("server header keys: {}", headers.keys());
    // The local handler is started for every call, including ones later forwarded, so the
    // fall-through paths have a listener to deliver to.
    final ServerCall.Listener<ReqT> originalListener = next.startCall(serverCall, headers);
    return new ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT>(
        originalListener) {

      // Set when the wrapper is created at call start and read in onComplete to log the elapsed
      // milliseconds.
      AtomicReference<Instant> startTime = new AtomicReference<>(Instant.now());

      @Override
      public void onHalfClose() {
        // The call may already have been closed after being forwarded.
        try {
          // For a forwarded call the local handler never received a message, so an
          // IllegalStateException from it is only logged rather than failing the call.
          originalListener.onHalfClose();
        } catch (IllegalStateException e) {
          logger.warn("Problem calling onHalfClose: {}", e.getMessage());
        }
      }

      @Override
      public void onCancel() {
        originalListener.onCancel();
      }

      @Override
      public void onComplete() {
        logger.info(
            "Request to [{}] completed in [{} ms]: {}",
            serverCall.getAuthority(),
            Duration.between(startTime.get(), Instant.now()).toMillis(),
            serverCall.getMethodDescriptor().getFullMethodName());
        originalListener.onComplete();
      }

      @Override
      public void onReady() {
        originalListener.onReady();
      }

      @Override
      public void onMessage(ReqT message) {
        if (headers.containsKey(forwardedByKey)) {
          // Is this an incoming call that has been forwarded from another interceptor? Skip to break the loop.
          originalListener.onMessage(message);
          return;
        }

        // Keeps the service part of the full method name, e.g.
        // "ixsadex.connector.ConnectorApiService/StartJob" gives
        // "ixsadex.connector.ConnectorApiService".
        String serviceName =
            MethodDescriptor.extractFullServiceName(
                serverCall.getMethodDescriptor().getFullMethodName());

        boolean isUnary =
            serverCall
                .getMethodDescriptor()
                .getType()
                .equals(MethodDescriptor.MethodType.UNARY);

        // Only unary job requests to the Connector Api service are redirected.
        if (isUnary && isJobRequest(message, serviceName)) {
          // Runs on the thread delivering the message and blocks it until the remote call closes
          // or 30 seconds pass.
          doConnectorJobCall(
              originalListener,
              channelFactory,
              message,
              serverCall.getMethodDescriptor(),
              headers,
              serverCall);
        } else {
          originalListener.onMessage(message);
        }
      }
    };
  }

  private static <ReqT, RespT> void doConnectorJobCall(
      ServerCall.Listener<ReqT> originalListener,
      ChannelFactory channelFactory,
      ReqT request,
      MethodDescriptor<ReqT, RespT> methodDescriptor,
      Metadata headers,
      ServerCall<ReqT, RespT> serverCall) {
    // Get the connector id used for this job request.
    String id = null;

    // Status requests are matched by job id but start and stop by config id, so an owner's
    // stateful ids must hold both kinds.
    if (request instanceof ConnApiProto.ApiJobStatusReq) {
      id = ((ConnApiProto.ApiJobStatusReq) request).getJobId();
    } else if (request instanceof ConnApiProto.ApiStartJobReq) {
      id = ((ConnApiProto.ApiStartJobReq) request).getConfigId();
    } else if (request instanceof ConnApiProto.ApiStopJobReq) {
      id = ((ConnApiProto.ApiStopJobReq) request).getConfigId();
    }

    if (!trySingleConnectorJobCall(
        request, channelFactory, methodDescriptor, id, headers, serverCall)) {
      // No owner found, so the request is handled locally as if never intercepted.
      originalListener.onMessage(request);
    }
  }

  /**
   * Queries by name only, which makes the registry return every ConnectorApiService instance to
   * filter below.
   */
  private static <ReqT, RespT> boolean trySingleConnectorJobCall(
      ReqT request,
      ChannelFactory channelFactory,
      MethodDescriptor<ReqT, RespT> methodDescriptor,
      String id,
      Metadata headers,
      ServerCall<ReqT, RespT> serverCall) {
    // Connect to the local service registry to find the server that hosts the ConnectorApiService that owns
    // this id.
    ManagedChannel localChannel =
        InProcessChannelBuilder
            .forName("LOCAL")
            .directExecutor()
            .build();

    ServiceRegistryGrpc.ServiceRegistryBlockingStub localRegistry =
        ServiceRegistryGrpc.newBlockingStub(localChannel);

    ServiceQueryResponse connectorApiServices;
    try {
      connectorApiServices =
          localRegistry.query(
              ServiceQueryRequest.newBuilder()
                  .setName("ixsadex.connector.ConnectorApiService")
                  .build());
    } finally {
      // Shuts the in-process channel whether or not the query succeeded; a query failure
      // propagates out of onMessage.
      localChannel.shutdownNow();
    }

    // The first matching instance wins; if that is this server itself, the forwarded copy carries
    // x-forwarded-by and is handled locally on arrival.
    Optional<ServiceDescriptor> jobOwner =
        connectorApiServices.getMatchesList().stream()
            .filter(serviceDescriptor -> serviceDescriptor.getStatefulIdsList().contains(id))
            .findFirst();

    if (jobOwner.isPresent()) {
      // Forward the GRPC call to the owning job service
      Channel targetChannel =
          channelFactory.newChannel(
              jobOwner.get().getAddress().getAddress(), jobOwner.get().getAddress().getPort());

      doCall(request, targetChannel, methodDescriptor, headers, serverCall);
      return true;
    }
    return false;
  }

  /**
   * The client listener passes the remote headers, message and close straight to serverCall, and
   * the latch lets this method wait for the close before shutting the channel down.
   */
  private static <ReqT, RespT> void doCall(
      ReqT request,
      Channel channel,
      MethodDescriptor<ReqT, RespT> methodDescriptor,
      Metadata headers,
      ServerCall<ReqT, RespT> serverCall) {
    try {
      final ClientCall<ReqT, RespT> clientCall =
          channel.newCall(methodDescriptor, CallOptions.DEFAULT);
      // Added to the incoming headers, which are also sent as the outgoing headers, so the
      // receiving interceptor sees the marker and does not redirect again.
      headers.put(forwardedByKey, StatefulRedirectInterceptor.class.getName());
      CountDownLatch latch = new CountDownLatch(1);
      clientCall.start(
          new ClientCall.Listener<RespT>() {

            @Override
            public void onHeaders(Metadata headers) {
              serverCall.sendHeaders(headers);
            }

            @Override
            public void onMessage(RespT message) {
              serverCall.sendMessage(message);
              // Asks the original caller's stream for one more inbound message.
              serverCall.request(1); // allow 1 more request
            }

            @Override
            public void onClose(Status status, Metadata trailers) {
              serverCall.close(status, trailers);
              latch.countDown();
            }
          },
          headers);

      // single message 'unary' call
      clientCall.sendMessage(request);
      clientCall.halfClose();
      // only 'RespT message' returned.
      clientCall.request(1);

      // will time out in 30 seconds
      latch.await(30, TimeUnit.SECONDS);
      ((ManagedChannel) channel).shutdownNow();
      ((ManagedChannel) channel).awaitTermination(1, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag before rethrowing unchecked, because the listener method
      // cannot throw checked exceptions.
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
  }

  /**
   * Both conditions must hold; a job status message sent to any other service returns false.
   */
  private static <ReqT> boolean isJobRequest(ReqT request, String serviceName) {
    boolean isConnectorsService =
        "ixsadex.connector.ConnectorApiService".equals(serviceName);

    return isConnectorsService
        && (request instanceof ConnApiProto.ApiJobStatusReq
        || request instanceof ConnApiProto.ApiStartJobReq
        || request instanceof ConnApiProto.ApiStopJobReq);
  }
}
