package com.ixsadex.apollo.util;

import java.util.Iterator;

/**
 * Collection helpers.
 */
public class JavaCollectionUtils {

  private JavaCollectionUtils() {
  }

  /** Consumes an iterator to its end (for iterators that do their work as they advance). */
  public static long drain(Iterator<?> iterator) {
    long count = 0;
    while (iterator.hasNext()) {
      iterator.next();
      count++;
    }
    return count;
  }
}
