/*
 * Intercepts incoming gRPC calls so that unary jobs-API requests run on the node that the stateful
 * job store maps to their config id. Each call gets a wrapping listener whose onMessage extracts
 * the config id and looks up the stored address. It then either passes the message to the local
 * handler or proxies it through doCall, which relays the remote headers, responses and close
 * status back to the caller. Proxied requests carry an x-forwarded-by header, and a request that
 * has it is handled locally, so a request is forwarded at most once.
 */
package com.ixsadex.fusion.service.connectors.job.stateful;

import com.ixsadex.apollo.service.stateful.StatefulJobStore;
import com.ixsadex.fusion.proto.connectors.service.api.JobsApiProtos;
import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.spi.ServiceContext;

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

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StatefulRedirectInterceptor implements ServerInterceptor {

  private static final Logger logger = LogManager.getLogger(StatefulRedirectInterceptor.class);

  /**
   * Marker added to proxied requests. Its presence makes the receiving node skip every redirect
   * check and handle the message locally.
   */
  private static Metadata.Key<String> forwardedByKey = Metadata.Key.of("x-forwarded-by", Metadata.ASCII_STRING_MARSHALLER);

  private final StatefulJobStore statefulJobStore;
  private final ChannelFactory channelFactory;
  private final Supplier<ServiceDescriptor> localNodeDescriptor;

  @Inject
  public StatefulRedirectInterceptor(StatefulJobStore statefulJobStore, ServiceContext serviceContext) {
    this.statefulJobStore = statefulJobStore;
    this.channelFactory = serviceContext.getChannelFactory();
    this.localNodeDescriptor = serviceContext.getOwnDescriptor();
  }

  @Override
  public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
      ServerCall<ReqT, RespT> serverCall,
      Metadata headers,
      ServerCallHandler<ReqT, RespT> next) {
    logger.info("server header keys: {}", headers.keys());
    // The local handler is started for every call, even one that is later proxied, because its
    // listener is the delegate for all forwarded events.
    ServerCall.Listener<ReqT> originalListener = next.startCall(serverCall, headers);

    return new ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT>(originalListener) {

      // Set when the listener is created and read in onComplete to log the call's duration in
      // milliseconds.
      AtomicReference<Instant> startTime = new AtomicReference<>(Instant.now());

      // Written in onMessage and read in onHalfClose, which may run on different threads, so it is
      // volatile for visibility.
      volatile boolean redirected;

      @Override
      public void onHalfClose() {
        // An IllegalStateException from the delegate on half-close is logged and not rethrown; a
        // locally handled call is closed with an error.
        try {
          originalListener.onHalfClose();
        } catch (IllegalStateException e) {
          logger.warn("Problem calling onHalfClose: {}", e.getMessage());
          // A proxied call is closed by the relay listener in doCall, so this error close is left
          // to calls handled locally.
          if (!redirected) {
            serverCall.close(Status.INTERNAL.withDescription(e.getMessage()).withCause(e), new Metadata());
          }
        }
      }

      @Override
      public void onCancel() {
        originalListener.onCancel();
      }

      @Override
      public void onComplete() {
        logger.debug("Request to [{}] completed in [{} ms]: {}", serverCall.getAuthority(), Duration.between(startTime.get(), Instant.now()).toMillis(), serverCall.getMethodDescriptor().getFullMethodName());
        originalListener.onComplete();
      }

      @Override
      public void onReady() {
        originalListener.onReady();
      }

      @Override
      public void onMessage(ReqT message) {
        logger.info("Interceptor onMessage " + message);
        // A request that has already been forwarded once is never examined again, which prevents
        // redirect loops between nodes.
        if (headers.containsKey(forwardedByKey)) {
          originalListener.onMessage(message);
        } else {
          String serviceName = MethodDescriptor.extractFullServiceName(serverCall.getMethodDescriptor().getFullMethodName());

          // Only unary calls are redirected, because doCall sends exactly one request and waits
          // for a single close.
          boolean isUnary = serverCall.getMethodDescriptor().getType().equals(MethodDescriptor.MethodType.UNARY);
          if (isJobRequest(serviceName) && isUnary) {
            // its a job request so process it properly
            Optional<String> configId = getConfigId(message);
            if (!configId.isPresent()) {
              logger.info("Not stateful job request; continue ... ");
              originalListener.onMessage(message);

            } else {
              String id = configId.get();
              // An id with no stored address, or whose address equals this node's own address, is
              // handled locally.
              Optional<ServiceDescriptor.ServerAddress> address = statefulJobStore.getItem(id);
              if (!address.isPresent()) {
                logger.info("no state continuing locally (id={}) ...", id);
                originalListener.onMessage(message);

              } else {
                if (address.get().equals(localNodeDescriptor.get().getAddress())) {
                  logger.info("it is local (id={}), no redirect is needed, continue ... ", id);
                  originalListener.onMessage(message);

                } else {
                  logger.info("Redirecting the message to {}", address.get());
                  Channel targetChannel = channelFactory.newChannel(address.get().getAddress(), address.get().getPort());
                  // Set before proxying so that the half-close that follows this message does not
                  // close the call a second time.
                  redirected = true;
                  // The message is not handed to the local listener, so the remote node's response
                  // is the only response the caller receives.
                  doCall(message, targetChannel, serverCall.getMethodDescriptor(), headers, serverCall);
                }

              }
            }

          } else {
            logger.info("Not a job request; continue ...");
            originalListener.onMessage(message);
          }
        }
      }
    };
  }

  private static boolean isJobRequest(String serviceName) {
    return "ixsadex.connectors.service.api.JobsApiService".equals(serviceName);
  }

  /**
   * Only the four job request types yield a config id. Any other message returns empty and runs
   * locally.
   */
  private static <ReqT> Optional<String> getConfigId(ReqT message) {
    String id = null;
    if (message instanceof JobsApiProtos.JobStatusReq)
      id = ((JobsApiProtos.JobStatusReq) message).getConfigId();
    else if (message instanceof JobsApiProtos.StartJobReq)
      id = ((JobsApiProtos.StartJobReq) message).getConfigId();
    else if (message instanceof JobsApiProtos.StopJobReq)
      id = ((JobsApiProtos.StopJobReq) message).getConfigId();
    else if (message instanceof JobsApiProtos.SampleReq)
      id = ((JobsApiProtos.SampleReq) message).getConfigId();
    else
      return Optional.empty();

    logger.info(String.format("Request '%s' with config id '%s'", message.getClass(), id));
    return Optional.of(id);
  }

  private static <ReqT, RespT>  void doCall(ReqT request, Channel channel, MethodDescriptor<ReqT, RespT> methodDescriptor, Metadata headers, ServerCall<ReqT, RespT> serverCall) {
    try {
      ClientCall<ReqT, RespT> clientCall = channel.newCall(methodDescriptor, CallOptions.DEFAULT);
      // The marker is put into the caller's own header object, which is then sent to the remote
      // node as its headers.
      headers.put(forwardedByKey, StatefulRedirectInterceptor.class.getName());

      CountDownLatch latch = new CountDownLatch(1);

      clientCall.start(new ClientCall.Listener<RespT>() {
        @Override
        public void onHeaders(Metadata headers) {
          serverCall.sendHeaders(headers);
        }

        @Override
        public void onMessage(RespT message) {
          serverCall.sendMessage(message);
          // After relaying each response, one more inbound message is requested on the server
          // call.
          serverCall.request(1);
        }

        @Override
        public void onClose(Status status, Metadata trailers) {
          serverCall.close(status, trailers);
          // Releases the wait in doCall once the remote call has ended and the caller's call is
          // closed.
          latch.countDown();
        }
      }, headers);

      clientCall.sendMessage(request);
      clientCall.halfClose();
      // Only one response is requested, matching the unary method type.
      clientCall.request(1);

      // Blocks the thread that delivered onMessage for up to 30 seconds while waiting for the
      // remote close. It then tears down the channel that was created for this one request.
      latch.await(30000, TimeUnit.MILLISECONDS);
      ((ManagedChannel) channel).shutdownNow();
      ((ManagedChannel) channel).awaitTermination(1, TimeUnit.SECONDS);

    } catch (InterruptedException e) {
      // The interrupt flag is restored before the exception is wrapped, so code further up can
      // still see the interruption.
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
  }

}
