package com.ixsadex.apollo.call;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of calls: execute runs executeInternal and logs how long it took. Authorization is checked
 * by the caller through isAuthorized, before the call is scheduled or made.
 */
public abstract class AbstractCall implements Call {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractCall.class);

  protected abstract Map<String, Object> executeInternal() throws Exception;

  @Override
  public Map<String, Object> execute() throws Exception {
    long start = System.nanoTime();
    try {
      return executeInternal();
    } finally {
      LOG.debug("{} took {} ms", getClass().getSimpleName(), (System.nanoTime() - start) / 1000000);
    }
  }
}
