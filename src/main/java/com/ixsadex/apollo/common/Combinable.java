package com.ixsadex.apollo.common;

/**
 * A partial result that can be merged with another, such as the answers of several nodes.
 * Borrowed minimal form (owner: apollo.common).
 */
public interface Combinable<T> {
  T combine(T other);

  T combineError(Throwable e);
}
