package com.ixsadex.apollo.rest.error;

import javax.ws.rs.WebApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the exception mappers: logs the exception before it is turned into a response. Client
 * errors (4xx) are logged at debug, everything else as a warning with its stack trace.
 */
public abstract class LoggingExceptionMapper {
  protected final Logger log = LoggerFactory.getLogger(getClass());

  protected void log(Throwable e) {
    if (e instanceof WebApplicationException
        && ((WebApplicationException) e).getResponse() != null
        && ((WebApplicationException) e).getResponse().getStatus() < 500) {
      log.debug("Request failed: {}", e.getMessage());
    } else {
      log.warn("Request failed: " + e.getMessage(), e);
    }
  }
}
