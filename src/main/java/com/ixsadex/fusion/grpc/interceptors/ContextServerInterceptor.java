/*
 * Gives each server call a gRPC Context holding a request id and the caller's remote address, and
 * runs every listener callback through Logging.run with that context. The id is taken from the
 * fusion-request-id header, or a new short alphanumeric id is generated when the header is missing
 * or empty. The context is built once per call in interceptCall and is reused by all five
 * overridden callbacks.
 */
package com.ixsadex.fusion.grpc.interceptors;

import com.google.common.base.Strings;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.fusion.connector.plugin.Logging;
import com.ixsadex.fusion.connector.plugin.SharedConstants;

import io.grpc.Context;
import io.grpc.ForwardingServerCallListener;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import java.net.SocketAddress;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextServerInterceptor implements ServerInterceptor {

  private static final Logger logger = LoggerFactory.getLogger(ContextServerInterceptor.class);

  /**
   * Incoming request id header; an empty value is treated the same as a missing one.
   */
  private static Metadata.Key<String> REQUEST_ID_KEY = Metadata.Key.of("fusion-request-id", Metadata.ASCII_STRING_MARSHALLER);

  /**
   * Public key, so code running inside the call's context can look up the caller's socket address.
   */
  public static final Context.Key<SocketAddress> REMOTE_ADDR_CTX = Context.key(Grpc.TRANSPORT_ATTR_REMOTE_ADDR.toString());

  public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
      ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {

    // For example, a header value of "" becomes null through emptyToNull, so a generated id is
    // used instead.
    String fusionRequestId = Optional.ofNullable(Strings.emptyToNull(headers.get(REQUEST_ID_KEY)))
      .orElseGet(() -> {
        logger.trace("No {} - creating and setting one for this request.", REQUEST_ID_KEY);
        return UUIDUtils.shortAlphanumeric();
      });

    // The remote address is whatever the transport attributes hold for this call and is stored as
    // is, even when it is absent.
    Context ctx = Logging.with(SharedConstants.FUSION_REQUEST_ID_CTX, fusionRequestId) //associate listener with the created ctx
        .withValue(REMOTE_ADDR_CTX, call.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR));

    Consumer<Runnable> wrap = runnable -> Logging.run(ctx, runnable);

    // startCall itself is not wrapped, so handler setup done here runs outside the new context;
    // only the later listener events run inside it.
    ServerCall.Listener<ReqT> originalListener = next.startCall(call, headers);

    return new ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT>(originalListener) {

      @Override
      public void onMessage(ReqT message) {
        // Each callback is passed to Logging.run with the per-call context, so context values are
        // visible for the duration of that event only.
        wrap.accept(() -> super.onMessage(message));
      }

      @Override
      public void onHalfClose() {
        wrap.accept(() -> super.onHalfClose());
      }

      @Override
      public void onCancel() {
        wrap.accept(() -> super.onCancel());
      }

      @Override
      public void onComplete() {
        wrap.accept(() -> super.onComplete());
      }

      @Override
      public void onReady() {
        wrap.accept(() -> super.onReady());
      }
    };
  }
}
