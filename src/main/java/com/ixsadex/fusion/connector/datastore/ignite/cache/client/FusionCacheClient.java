/*
 * The operations a store needs against one collection: adding documents, an explicit commit, a
 * full scan, lookups by id, and deletion by id or of everything.
 */
package com.ixsadex.fusion.connector.datastore.ignite.cache.client;

import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

public interface FusionCacheClient {
  void add(Map<String, Object> document);
  void add(Collection<Map<String, Object>> documents);
  void commit();
  void loadAll(Consumer<Map<String, Object>> consumer);
  void delete(String id);
  void delete(Collection<String> ids);
  void deleteAll();
  Map<String, Object> getById(String id);
  void close();
  Map<Object, Map<String, Object>> getAllAsMap(Collection<String> keyStrings);
}
