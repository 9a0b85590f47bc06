package com.ixsadex.apollo.message;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A message posted on the message bus that a handler answers: the poster waits on it as a
 * Future, the handler completes it with set (or fail).
 */
public class FutureMessage<T> implements Future<T> {
  private final CompletableFuture<T> result = new CompletableFuture<>();

  /** Answers the message; later answers are ignored. */
  public void set(T value) {
    result.complete(value);
  }

  /** Answers the message with a failure, which get throws as an ExecutionException. */
  public void fail(Throwable error) {
    result.completeExceptionally(error);
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return result.cancel(mayInterruptIfRunning);
  }

  @Override
  public boolean isCancelled() {
    return result.isCancelled();
  }

  @Override
  public boolean isDone() {
    return result.isDone();
  }

  @Override
  public T get() throws InterruptedException, ExecutionException {
    return result.get();
  }

  @Override
  public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
    return result.get(timeout, unit);
  }
}
