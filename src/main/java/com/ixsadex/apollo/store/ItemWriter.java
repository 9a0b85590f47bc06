package com.ixsadex.apollo.store;

import java.io.IOException;

/**
 * Hook for 'marshalling' items to bytes so they can be persisted in the item store
 *
 * @param <T> the type of Item
 */
public interface ItemWriter<T> {

  /**
   * Marshall the item as bytes.
   *
   * @param item the item to marshall
   * @return The object as bytes
   * @throws IOException when bytes could not be written
   */
  byte[] write(T item) throws IOException;

}
