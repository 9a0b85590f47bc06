package com.ixsadex.spark

/** Mixes in a logger named after the concrete class, created on first use. */
trait LazyLogging {
  @transient lazy val log: org.slf4j.Logger = org.slf4j.LoggerFactory.getLogger(getClass.getName)
  @transient lazy val logger: Logger = Logger(log)

  protected def logTrace(msg: => String): Unit = logger.trace(msg)
  protected def logDebug(msg: => String): Unit = logger.debug(msg)
  protected def logInfo(msg: => String): Unit = logger.info(msg)
  protected def logWarning(msg: => String): Unit = logger.warn(msg)
  protected def logError(msg: => String): Unit = logger.error(msg)
}
