/*
 * Wraps each incoming call in a forwarding call that logs when the call closes. The start time is
 * taken when the interceptor is invoked, and the elapsed time is computed in close, so it covers
 * all of the handler's work.
 */
package com.ixsadex.fusion.grpc.interceptors;

import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each call the server takes: its method when it starts (debug), and how it ended with how
 * long it took (debug when OK, warn otherwise).
 */
public class LoggingInterceptor implements ServerInterceptor {

  private static final Logger logger = LoggerFactory.getLogger(LoggingInterceptor.class);

  @Override
  public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
                                                               ServerCallHandler<ReqT, RespT> next) {
    final String method = call.getMethodDescriptor().getFullMethodName();
    final long start = System.currentTimeMillis();
    logger.debug("gRPC call started: {}", method);
    return next.startCall(new ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT>(call) {
      @Override
      public void close(Status status, Metadata trailers) {
        // Wall-clock milliseconds, so a clock change during the call can skew the figure.
        long took = System.currentTimeMillis() - start;
        if (status.isOk()) {
          logger.debug("gRPC call {} finished in {} ms", method, took);
        } else {
          logger.warn("gRPC call {} ended with {} after {} ms: {}", method, status.getCode(), took, status.getDescription());
        }
        // Forwarding the close is required; without it the client never receives the status or
        // trailers.
        super.close(status, trailers);
      }
    }, headers);
  }
}
