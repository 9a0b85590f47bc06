package com.ixsadex.apollo.common;

/**
 * A partial result that can be merged with others of its kind, e.g. results gathered from several
 * nodes; failures to obtain a part are kept as errors.
 */
public interface Combinable<T> {
  /** A result combining this one with other. */
  T combine(T other);

  /** Records that a part could not be obtained. */
  T combineError(Throwable error);
}
