/*
 * Retries failed unary gRPC calls up to three times, with delays taken from RetryPolicy, while
 * calls of other kinds pass through untouched. The wrapping call records the caller's headers,
 * request message and requested count as they are sent, so each retry can replay them on a fresh
 * call from the same channel. Each attempt's listener buffers the response headers and message and
 * passes them on only when that attempt closes OK, when the caller has cancelled, or when attempts
 * run out. Any other failure schedules a new attempt on a one-thread executor. Cancelling sets a
 * shared flag and cancels both the first call and the latest retry.
 */
package com.ixsadex.fusion.service.client.grpc;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class RetryInterceptor implements ClientInterceptor {

  @Override
  public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method,
                                                             CallOptions callOptions,
                                                             Channel next) {
    // The replay keeps only the last sent message, so only unary calls are wrapped.
    if (method.getType() != MethodDescriptor.MethodType.UNARY) {
      return next.newCall(method, callOptions);
    }
    return new RetryingClientCall<>(method, callOptions, next);
  }

  static class RetryingClientCall<ReqT, RespT> extends ClientCall<ReqT, RespT> {

    private final Channel channel;
    private final MethodDescriptor<ReqT, RespT> method;
    private final CallOptions callOptions;
    /**
     * Created at construction; every caller method is forwarded to it, while later attempts are
     * separate calls tracked in retryCall.
     */
    private ClientCall<ReqT, RespT> firstCall;

    /**
     * The latest retry call once it has been started, and whether the caller has cancelled. Both
     * are guarded by this object's lock when a retry starts or the call is cancelled.
     */
    private ClientCall<ReqT, RespT> retryCall;
    private volatile boolean cancelled;

    /**
     * Saved from the first attempt and replayed on each retry in the order start, send, request,
     * half-close.
     */
    private int requestNumMessages;
    private ReqT requestMessage;
    private Metadata requestHeaders;

    protected RetryingClientCall(MethodDescriptor<ReqT, RespT> method,
                                 CallOptions callOptions,
                                 Channel channel) {
      this.channel = channel;
      this.method = method;
      this.callOptions = callOptions;
      this.firstCall = channel.newCall(method, callOptions);
    }

    public void start(Listener<RespT> responseListener, Metadata headers) {
      this.requestHeaders = headers;
      // Attempt 0, whose failure delay is derived by RetryPolicy from 50 ms.
      firstCall.start(
          new RetryListener(responseListener, 0, RetryPolicy.DEFAULT.backoff(50l)), headers);
    }

    public void request(int numMessages) {
      this.requestNumMessages = numMessages;
      firstCall.request(numMessages);
    }

    public void cancel(@Nullable String message, @Nullable Throwable cause) {
      synchronized (this) {
        cancelled = true;
        if (retryCall != null) {
          retryCall.cancel(message, cause);
        }
      }
      // Called outside the lock; a retry whose delay is still pending sees the flag and reports
      // CANCELLED instead of starting.
      firstCall.cancel(message, cause);
    }

    public void halfClose() {
      firstCall.halfClose();
    }

    public void sendMessage(ReqT message) {
      requestMessage = message;
      firstCall.sendMessage(message);
    }

    // Holds back headers and message until close, so a failed attempt can be retried unseen by the caller.
    private class RetryListener extends Listener<RespT> {
      private final Listener<RespT> originalListener;
      private final int attempt;
      private final long backoffMillis;
      /**
       * Buffered until this attempt closes; each stays null if the server sent none.
       */
      private Metadata responseHeaders;
      private RespT responseMessage;

      RetryListener(Listener<RespT> originalListener, int attempt, long backoffMillis) {
        this.originalListener = originalListener;
        this.attempt = attempt;
        this.backoffMillis = backoffMillis;
      }

      @Override
      public void onHeaders(Metadata headers) {
        responseHeaders = headers;
      }

      @Override
      public void onMessage(RespT message) {
        responseMessage = message;
      }

      @Override
      public void onClose(Status status, Metadata trailers) {
        // Buffered data is released only on success, so the caller never sees output from a failed
        // attempt that is retried.
        if (status.isOk()) {
          originalListener.onHeaders(responseHeaders);
          originalListener.onMessage(responseMessage);
          originalListener.onClose(status, trailers);
        } else if (cancelled) {
          originalListener.onClose(status, trailers);
        } else {
          // Attempts 0, 1 and 2 each schedule another, so at most four calls are made, and a
          // failure of attempt 3 is reported as RESOURCE_EXHAUSTED.
          if (attempt < 3) {
            // A fresh one-thread executor per retry; shutting it down right after scheduling still
            // lets the delayed task run, and the thread then ends.
            ScheduledExecutorService retryExecutor = Executors.newScheduledThreadPool(1);
            retryExecutor
                .schedule(() -> {
                  // Holding the call's lock makes the cancelled check and the start of the new
                  // call atomic with respect to cancel, so cancel either finds retryCall set or
                  // stops it from starting.
                  synchronized (RetryingClientCall.this) {
                    if (!cancelled) {
                      ClientCall<ReqT, RespT> nextCall =
                          channel.newCall(method, callOptions);
                      // The next listener advances the attempt count and asks RetryPolicy for a
                      // delay based on the current one.
                      nextCall.start(new RetryListener(originalListener, attempt + 1, RetryPolicy.DEFAULT.backoff(backoffMillis)),
                          requestHeaders);
                      nextCall.sendMessage(requestMessage);
                      nextCall.request(requestNumMessages);
                      nextCall.halfClose();
                      retryCall = nextCall;
                      return;
                    }
                  }
                  // Reached only when the caller cancelled during the delay; the caller receives
                  // CANCELLED with empty trailers.
                  originalListener.onClose(Status.CANCELLED, new Metadata());
                }, backoffMillis, TimeUnit.MILLISECONDS);
            retryExecutor.shutdown();

          } else {
            // When attempts run out, the final attempt's buffered headers and message are passed
            // on, null if none arrived, before the close.
            originalListener.onHeaders(responseHeaders);
            originalListener.onMessage(responseMessage);
            originalListener.onClose(Status.RESOURCE_EXHAUSTED, trailers);
          }

        }
      }

      @Override
      public void onReady() {
        // Readiness is forwarded at once, unbuffered.
        originalListener.onReady();
      }
    }

  }
}
