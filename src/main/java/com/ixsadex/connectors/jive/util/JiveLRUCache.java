package com.ixsadex.connectors.jive.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most maxSize entries, dropping the least recently used. Not thread-safe.
 */
public class JiveLRUCache<K, V> extends LinkedHashMap<K, V> {

  private static final long serialVersionUID = 1L;

  private final int maxSize;

  public JiveLRUCache(int maxSize) {
    super(16, 0.75f, true);
    this.maxSize = maxSize;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    return size() > maxSize;
  }
}
