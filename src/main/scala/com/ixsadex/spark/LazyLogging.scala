package com.ixsadex.spark

/**
 * Mixes in a logger named after the concrete class, created on first use. Only "logger" is
 * defined, so it can be mixed into Spark classes that already have Spark's own logging methods.
 */
trait LazyLogging {
  @transient lazy val logger: Logger = Logger(org.slf4j.LoggerFactory.getLogger(getClass.getName))
}
