package com.ixsadex.apollo.rest.providers;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes the items of another iterator through and counts them; when the iterator is exhausted
 * the count is logged (at debug) with the given message, e.g. "Read {} items from stream".
 */
public class LoggingIterator<T> implements Iterator<T> {
  private static final Logger LOG = LoggerFactory.getLogger(LoggingIterator.class);

  private final Iterator<T> delegate;
  private final String message;
  private long count;
  private boolean logged;

  public LoggingIterator(Iterator<T> delegate, String message) {
    this.delegate = delegate;
    this.message = message;
  }

  @Override
  public boolean hasNext() {
    boolean hasNext = delegate.hasNext();
    if (!hasNext && !logged) {
      logged = true;
      LOG.debug(message, count);
    }
    return hasNext;
  }

  @Override
  public T next() {
    T next = delegate.next();
    count++;
    return next;
  }

  @Override
  public void remove() {
    delegate.remove();
  }

  public long getCount() {
    return count;
  }
}
