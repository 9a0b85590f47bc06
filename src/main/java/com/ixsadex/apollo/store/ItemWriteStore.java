package com.ixsadex.apollo.store;

import java.util.List;

/**
 * Interface for writing items to a persistent store
 *
 * @param <T> The type of Item that will be stored
 */
public interface ItemWriteStore<T> {

  /**
   * Store the single specified item in the store, 'marshalling' using the supplied
   * ItemWriter.
   * Not specifying the version of the item, we simply overwrite any prior version
   *
   * @param id item id
   * @param item the item object to marshall as bytes and store
   * @throws ItemStoreException.ItemSerializationException if the item could not be marshalled as bytes
   * @throws ItemStoreException.ItemStorageException       if the item could not be written to the item store
   * @throws ItemStoreException.ItemVersionException       when a modification attempted by a stale item version
   */
  default int putItem(String id, T item) throws ItemStoreException {
    // Version -1 matches any stored version, so this overwrites without a version check.
    return putItem(id, item, -1);
  }

  /**
   * Store the single specified item in the store, 'marshalling' using the supplied
   * ItemWriter.
   * The item specified is only updated if the version is as specified
   *
   * @param id   item id
   * @param item the item object to marshall as bytes and store
   * @param updateVersion the item version we expect to update
   *
   * @throws ItemStoreException.ItemSerializationException if the item could not be marshalled as bytes
   * @throws ItemStoreException.ItemStorageException       if the item could not be written to the item store
   * @throws ItemStoreException.ItemVersionException       when a modification attempted by a stale item version
   */
  int putItem(String id, T item, int updateVersion) throws ItemStoreException;

  int putItem(String id, T item, int updateVersion, boolean create) throws ItemStoreException;


  /**
   * In ItemStore this fails with ItemAlreadyExistsException if the id exists, and otherwise
   * returns 0, the version of a new node.
   */
  int createItem(String id, T item) throws ItemStoreException;


  /**
   * In ItemStore this returns the new version. It throws ItemVersionException when updateVersion
   * is stale, and -1 skips the check.
   */
  int replaceItem(String id, T item, int updateVersion) throws ItemStoreException;

  /**
   * Delete the item specified, if it exists.
   *
   * @param id item id
   * @throws ItemStoreException.ItemStorageException if the item could not be removed from the item store
   */
  default boolean deleteItem(String id) throws ItemStoreException {
    // Version -1 deletes whatever version is stored.
    return deleteItem(id, -1);
  }

  /**
   * Delete the item specified, only if it is of the specified version.
   *
   * @param id item id
   * @throws ItemStoreException.ItemStorageException if the item could not be removed from the item store
   * @throws ItemStoreException.ItemVersionException when a modification attempted by a stale item version
   */
  boolean deleteItem(String id, int deleteVersion) throws ItemStoreException;

  /**
   * Delete all items in the store
   *
   * @throws ItemStoreException if items could not be deleted
   */
  List<String> deleteAllItems() throws ItemStoreException;
}
