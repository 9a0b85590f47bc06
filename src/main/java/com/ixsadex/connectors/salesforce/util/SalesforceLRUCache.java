package com.ixsadex.connectors.salesforce.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most maxSize entries, dropping the least recently used. Not thread-safe.
 */
public class SalesforceLRUCache<K, V> extends LinkedHashMap<K, V> {

  private static final long serialVersionUID = 1L;

  private final int maxSize;

  public SalesforceLRUCache(int maxSize) {
    super(16, 0.75f, true);
    this.maxSize = maxSize;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    return size() > maxSize;
  }
}
