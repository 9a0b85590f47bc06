package com.ixsadex.apollo.rest.providers;

import java.io.Closeable;
import java.util.Iterator;

/**
 * An iterable over a stream that has to be released: it hands out its single iterator once, and
 * {@link #close()} runs the release action (once).
 */
public class CloseableIteratorIterable<T> implements Iterable<T>, Closeable {
  private final Iterator<T> iterator;
  private final Runnable onClose;
  private boolean iterated;
  private boolean closed;

  public CloseableIteratorIterable(Iterator<T> iterator, Runnable onClose) {
    this.iterator = iterator;
    this.onClose = onClose;
  }

  @Override
  public synchronized Iterator<T> iterator() {
    if (iterated) {
      throw new IllegalStateException("This iterable can only be iterated once");
    }
    iterated = true;
    return iterator;
  }

  @Override
  public synchronized void close() {
    if (!closed) {
      closed = true;
      onClose.run();
    }
  }
}
