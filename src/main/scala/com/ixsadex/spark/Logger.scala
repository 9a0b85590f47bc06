package com.ixsadex.spark

/** A serializable wrapper around an SLF4J logger that builds messages only when the level is on. */
case class Logger(underlying: org.slf4j.Logger) {
  def trace(msg: => String): Unit = if (underlying.isTraceEnabled) underlying.trace(msg)
  def debug(msg: => String): Unit = if (underlying.isDebugEnabled) underlying.debug(msg)
  def debug(format: String, arg: Any, args: Any*): Unit = if (underlying.isDebugEnabled) underlying.debug(format, (arg +: args).map(_.asInstanceOf[AnyRef]): _*)
  def info(msg: => String): Unit = if (underlying.isInfoEnabled) underlying.info(msg)
  def warn(msg: => String): Unit = if (underlying.isWarnEnabled) underlying.warn(msg)
  def warn(msg: => String, t: Throwable): Unit = if (underlying.isWarnEnabled) underlying.warn(msg, t)
  def error(msg: => String): Unit = if (underlying.isErrorEnabled) underlying.error(msg)
  def error(msg: => String, t: Throwable): Unit = if (underlying.isErrorEnabled) underlying.error(msg, t)
}
