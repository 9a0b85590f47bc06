package com.ixsadex.apollo.store;

import java.io.IOException;

/**
 * Hook for 'unmarshalling' items from the bytes persisted in the item store
 *
 * @param <T> the type of Item
 */
public interface ItemReader<T> {

  /**
   * Unmarshall the item from bytes.
   *
   * @param bytes the stored bytes
   * @return The item
   * @throws IOException when the bytes could not be read
   */
  T read(byte[] bytes) throws IOException;

}
