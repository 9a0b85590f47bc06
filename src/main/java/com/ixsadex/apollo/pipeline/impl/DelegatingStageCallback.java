/*
 * Wraps an optional StageCallback: each emit, error and event callback is logged and then
 * forwarded to the delegate when one was given, and each error's throwable is also kept in arrival
 * order so the caller can check after a run whether any stage failed. Without a delegate the class
 * only logs and records errors.
 */
package com.ixsadex.apollo.pipeline.impl;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelegatingStageCallback<M> implements StageCallback<M> {
  private static final Logger LOG = LoggerFactory.getLogger(DelegatingStageCallback.class);
  private final Optional<StageCallback<M>> delegate;
  /**
   * Grows with each onStageError call and is never cleared, so it covers the whole life of this
   * instance.
   */
  private final List<Throwable> throwableList;

  public DelegatingStageCallback() {
    this(null);
  }

  public DelegatingStageCallback(@Nullable StageCallback<M> delegate) {
    this.delegate = Optional.fromNullable(delegate);
    throwableList = new ArrayList<>();
  }

  @Override
  public void onStageEmit(M message, Context context, String stageId, StageConfig stageConfig, boolean isLast) {
    LOG.trace("Pipeline Stage emit doc={}, context={}", message, context);

    if (delegate.isPresent()) {
      delegate.get().onStageEmit(message, context, stageId, stageConfig, isLast);
    }
  }

  @Override
  public void onStageError(M message, Context context, String stageId, StageConfig stageConfig, Throwable t) {
    // Message and context are written only when the logger is at INFO or finer; otherwise just the
    // throwable and its stack trace are logged.
    if (LOG.isInfoEnabled()) {
      LOG.error("Pipeline Stage onError doc={}, context={}", message, context, t);
    } else {
      LOG.error("Pipeline Stage onError", t);
    }
    // Recorded before forwarding, so the error is kept even if the delegate throws.
    throwableList.add(t);

    if (delegate.isPresent()) {
      delegate.get().onStageError(message, context, stageId, stageConfig, t);
    }
  }

  @Override
  public void onStageEvent(Object event) {
    LOG.trace("Pipeline Stage emit event={}", event);

    if (delegate.isPresent()) {
      delegate.get().onStageEvent(event);
    }
  }

  public boolean hasThrowables() {
    return throwableList.size() > 0;
  }

  public List<Throwable> getThrowables() {
    // Returns a snapshot copy; errors recorded later do not show up in a list already returned.
    return ImmutableList.copyOf(throwableList);
  }
}
