/*
 * Write side of a store whose items are keyed by string id: put, create, replace and delete, with
 * overloads that take or omit uriParams and a version. AbstractItemStore implements the shorter
 * put and delete overloads by forwarding to the fullest ones, so implementers mainly supply
 * createItem, replaceItem, the six-argument putItem, the three-argument deleteItem and
 * deleteAllItems with uriParams.
 */
package com.ixsadex.apollo.component;

import java.util.List;
import java.util.Map;

public interface ItemWriteStore<T> {

  int putItem(String id, T item) throws ItemStoreException;

  int putItem(String id, T item, int version) throws ItemStoreException;

  int putItem(String id, Map<String, Object> uriParams, T item) throws ItemStoreException;

  int putItem(String id, Map<String, Object> uriParams, T item, int version) throws ItemStoreException;

  int putItem(String id, T item, int version, boolean create) throws ItemStoreException;

  int putItem(String id, Map<String, Object> uriParams, T item, int version, boolean create) throws ItemStoreException;

  int createItem(String id, Map<String, Object> uriParams, T item) throws ItemStoreException;

  int replaceItem(String id, Map<String, Object> uriParams, T item, int version) throws ItemStoreException;

  boolean deleteItem(String id) throws ItemStoreException;

  boolean deleteItem(String id, int version) throws ItemStoreException;

  boolean deleteItem(String id, Map<String, Object> uriParams) throws ItemStoreException;

  boolean deleteItem(String id, Map<String, Object> uriParams, int version) throws ItemStoreException;

  void deleteAllItems() throws ItemStoreException;

  /**
   * Unlike the no-argument form, this one returns a list of strings to the caller.
   */
  List<String> deleteAllItems(Map<String, Object> uriParams) throws ItemStoreException;
}
