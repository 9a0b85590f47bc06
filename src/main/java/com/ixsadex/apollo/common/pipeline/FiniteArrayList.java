package com.ixsadex.apollo.common.pipeline;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ArrayList that holds at most maxSize elements. Elements added once it is full are dropped,
 * so the list keeps the first maxSize elements.
 */
public class FiniteArrayList<E> extends ArrayList<E> {
  private static final long serialVersionUID = 1L;

  private final int maxSize;

  public FiniteArrayList(int maxSize) {
    super(Math.max(0, Math.min(maxSize, 16)));
    this.maxSize = Math.max(0, maxSize);
  }

  public int getMaxSize() {
    return maxSize;
  }

  @Override
  public boolean add(E e) {
    if (size() >= maxSize) {
      return false;
    }
    return super.add(e);
  }

  @Override
  public void add(int index, E element) {
    if (size() < maxSize) {
      super.add(index, element);
    }
  }

  @Override
  public boolean addAll(Collection<? extends E> c) {
    boolean changed = false;
    for (E e : c) {
      changed |= add(e);
    }
    return changed;
  }

  @Override
  public boolean addAll(int index, Collection<? extends E> c) {
    boolean changed = false;
    for (E e : c) {
      if (size() >= maxSize) {
        break;
      }
      super.add(index++, e);
      changed = true;
    }
    return changed;
  }
}
