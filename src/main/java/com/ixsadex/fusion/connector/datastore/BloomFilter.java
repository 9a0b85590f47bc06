/*
 * Membership filter contract: insert, probable-presence and absence checks, and insertion count.
 */
package com.ixsadex.fusion.connector.datastore;

public interface BloomFilter<K> {
  boolean put(K object);
  boolean mightContain(K object);
  boolean doesNotContain(K object);
  int size();
}
