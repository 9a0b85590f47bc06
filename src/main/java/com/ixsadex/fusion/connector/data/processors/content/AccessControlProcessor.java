/*
 * Applies access-control items from emitted results to an injected store; any other final value
 * passes through unchanged. A pending counter brackets each process call so isWorking reports
 * whether a call is in flight. After finish sets the finishing flag, later calls return their
 * input without touching the store. finish sets both flags at once, regardless of the timeout
 * given.
 */
package com.ixsadex.fusion.connector.data.processors.content;

import com.ixsadex.fusion.connector.data.processors.accesscontrol.AccessControlStore;
import com.ixsadex.fusion.connector.plugin.api.config.processor.ProcessorProperties;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlItem;
import com.ixsadex.fusion.connector.plugin.ext.processor.EmitItemProcessor;
import com.ixsadex.fusion.connector.plugin.ext.processor.EmitResult;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccessControlProcessor implements EmitItemProcessor {

  private static final Logger logger = LogManager.getLogger(AccessControlProcessor.class);

  private final AccessControlStore store;
  private final AtomicBoolean finishing = new AtomicBoolean(false);
  private final AtomicBoolean finished = new AtomicBoolean(false);

  /**
   * Count of process calls currently running; it reads zero when idle.
   */
  AtomicLong pending = new AtomicLong();

  @Inject
  public AccessControlProcessor(AccessControlStore store) {
    this.store = store;
  }


  @Override
  public EmitResult process(EmitResult emitResult, ProcessorProperties properties) {

    try {
      // Incremented inside the try so the finally block always decrements, even on the early
      // return or if a store call throws.
      pending.incrementAndGet();

      if (isFinishing()) {
        logger.warn("finished() already called; no access-control items will be processed");
        return emitResult;
      }

      Identifiable msg = emitResult.getFinalValue();
      // Values of any other type skip the store but are still returned.
      if (msg instanceof AccessControlItem) {
        AccessControlItem accessControlItem = (AccessControlItem) msg;
        process(accessControlItem);
      }
      return emitResult;

    } finally {
      pending.decrementAndGet();
    }
  }

  private void process(AccessControlItem accessControlItem) {
    // Each operation maps to exactly one store method; an unrecognized operation is logged and the
    // item is dropped.
    switch (accessControlItem.getOp()) {
      case ADD_OR_REPLACE:
        store.add(accessControlItem);
        break;
      case UPDATE_ADD:
        store.updateAdd(accessControlItem);
        break;
      case UPDATE_SET:
        store.updateSet(accessControlItem);
        break;
      case UPDATE_REMOVE:
        store.updateRemove(accessControlItem);
        break;
      case DELETE:
        store.delete(accessControlItem);
        break;
      default:
        logger.warn("Not recognized operation");
        break;
    }
  }


  @Override
  public boolean isWorking() {
    // True only while at least one process call is between its increment and decrement.
    return pending.get() > 0L;
  }

  @Override
  public void finish() {
    // Delegates with a zero timeout.
    finish(0L, TimeUnit.MILLISECONDS);
  }

  @Override
  public void finish(long timeout, TimeUnit timeUnit) {

    finishing.set(true);

    finished.set(true);
  }

  @Override
  public boolean isFinished() {
    return finished.get();
  }

  public boolean isFinishing() {
    return finishing.get();
  }
}
