package com.ixsadex.apollo.common;

/**
 * A message that can make an independent copy of itself, so asynchronous work can run on the copy
 * while the original moves on.
 */
public interface Copyable<T> {
  T copyOf();
}
