package com.ixsadex.apollo.util;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Helpers for groups of CompletableFutures.
 */
public class FutureUtils {

  private FutureUtils() {
  }

  /**
   * A future that completes when all futures have completed. With failFast, it fails as soon as
   * one of them fails, with that failure.
   */
  public static CompletableFuture<Void> combine(boolean failFast, List<? extends CompletableFuture<?>> futures) {
    CompletableFuture<Void> all = CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]));
    if (!failFast) {
      return all;
    }
    CompletableFuture<Void> combined = new CompletableFuture<>();
    all.whenComplete((v, e) -> {
      if (e != null) {
        combined.completeExceptionally(e);
      } else {
        combined.complete(null);
      }
    });
    for (CompletableFuture<?> future : futures) {
      future.whenComplete((v, e) -> {
        if (e != null) {
          combined.completeExceptionally(e);
        }
      });
    }
    return combined;
  }

  /** The value of a completed future, or null when it failed or was cancelled. */
  public static Object getValue(CompletableFuture<?> future) {
    try {
      return future.getNow(null);
    } catch (CancellationException | CompletionException e) {
      return null;
    }
  }

  /** The failure of a completed future, unwrapped; null when it succeeded or is not done. */
  public static Throwable getError(CompletableFuture<?> future) {
    if (!future.isDone()) {
      return null;
    }
    try {
      future.get();
      return null;
    } catch (ExecutionException | CompletionException e) {
      return e.getCause() != null ? e.getCause() : e;
    } catch (CancellationException e) {
      return e;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return e;
    }
  }
}
