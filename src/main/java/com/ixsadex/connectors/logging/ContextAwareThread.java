package com.ixsadex.connectors.logging;

import java.util.Map;

import org.slf4j.MDC;

/**
 * A thread that runs with a given logging context (MDC entries such as the datasource and job
 * ids), so every log line of the thread carries them. Without one it takes over the MDC of the
 * thread that created it.
 */
public abstract class ContextAwareThread extends Thread {

  private final Map<String, String> context;

  protected ContextAwareThread(Map<String, String> context) {
    this.context = context != null ? context : MDC.getCopyOfContextMap();
  }

  protected abstract void runWithContext();

  @Override
  public final void run() {
    Map<String, String> previous = MDC.getCopyOfContextMap();
    if (context != null) {
      MDC.setContextMap(context);
    }
    try {
      runWithContext();
    } finally {
      if (previous != null) {
        MDC.setContextMap(previous);
      } else {
        MDC.clear();
      }
    }
  }
}
