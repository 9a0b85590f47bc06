package com.ixsadex.apollo.common.util;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.Queue;

/**
 * A queue view that silently drops the first N offered elements, for paging through produced
 * items: offer accepts (and discards) elements until N have been skipped, then delegates.
 */
public class SkippingQueue<E> extends AbstractQueue<E> {
  private final Queue<E> delegate;
  private int toSkip;

  private SkippingQueue(Queue<E> delegate, int toSkip) {
    this.delegate = delegate;
    this.toSkip = toSkip;
  }

  public static <E> Queue<E> wrap(Queue<E> delegate, Integer skip) {
    if (skip == null || skip <= 0) {
      return delegate;
    }
    return new SkippingQueue<>(delegate, skip);
  }

  @Override
  public synchronized boolean offer(E e) {
    if (toSkip > 0) {
      toSkip--;
      return true;
    }
    return delegate.offer(e);
  }

  @Override
  public E poll() {
    return delegate.poll();
  }

  @Override
  public E peek() {
    return delegate.peek();
  }

  @Override
  public Iterator<E> iterator() {
    return delegate.iterator();
  }

  @Override
  public int size() {
    return delegate.size();
  }
}
