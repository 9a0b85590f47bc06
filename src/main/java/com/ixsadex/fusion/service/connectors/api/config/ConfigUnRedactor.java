package com.ixsadex.fusion.service.connectors.api.config;

import com.google.common.collect.Iterables;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Utility class used to look after merging old connector config definition with a new one.
 */
public class ConfigUnRedactor {

  /**
   * The service only exposes encrypted data (credentials) as a
   * placeholder constant xXx-Redacted-xXx which must be removed and
   * replaced by existing data.
   * @param oldData configuration from connector in the cluster
   * @param newData configuration sent in the update request
   */
  public static void unRedactMap(Map<String,Object> oldData, Map<String,Object> newData) {
    // put is only called for keys already present, which replaces a value without changing the key
    // set being iterated.
    Set<String> newKeys = newData.keySet();
    for (String newKey : newKeys) {
      Object newValue = newData.get(newKey);
      Object oldValue = oldData.get(newKey);
      if (newValue instanceof Map) {
        if (oldValue==null) continue; //new value needs to replace the old one
        // Assumes the old value at this key is also a map.
        unRedactMap((Map<String,Object>)oldValue, (Map<String,Object>)newValue);
      } else if (newValue instanceof Collection && oldValue instanceof Collection) {
        Collection oldCollection = (Collection)oldValue;
        Collection newCollection = (Collection)newValue;
        if (newCollection.isEmpty()) continue;  //Keep the new (empty) collection
        // A collection is merged only when its first element is a map; otherwise it is kept as
        // sent. Elements are matched by _id, not by position, and ones with no _id or no old match
        // are kept as sent.
        Object newCollectionFirstValue = Iterables.get(newCollection, 0);
        if (newCollectionFirstValue instanceof Map) {
          for (Object value: newCollection) {
            Map<String, Object> newMapValue = (Map<String, Object>)value;
            String id = (String)newMapValue.get("_id");
            if (id==null) continue;
            Map<String, Object> oldMapValue = findIDInColl((String) newMapValue.get("_id"), oldCollection);
            if (oldMapValue==null) continue;
            unRedactMap(oldMapValue, newMapValue);
          }
        }
      } else if ("xXx-Redacted-xXx".equals(newValue)) {
        // A redacted placeholder with nothing stored behind it can't be restored, so the update is
        // rejected.
        if (oldValue==null)
          throw new IllegalArgumentException(String.format("Can't update redacted data source property '%s' since it " +
                                                           "does not exist in the old definition", newKey));
        // For example, new {password: xXx-Redacted-xXx} with old {password: enc1} becomes
        // {password: enc1}.
        newData.put(newKey, oldData.get(newKey));
      }
    }
  }

  /**
   * Look in the given collection for a Map object that has the _id field set with the given value
   * @param id Value of the _id field
   * @param collection collection to look for
   * @return the matching map, or null if none is found
   */
  private static Map<String,Object> findIDInColl(String id, Collection collection) {
    // An old map without _id is treated as no match and the search moves on to the next element.
    try {
      return (Map<String, Object>) collection.stream()
          .filter(obj -> obj instanceof Map)
          .filter(obj -> id.equals(((Map) obj).get("_id")))
          .findFirst().orElse(null);
    } catch (NullPointerException ex) {
      return null;
    }

  }

  public ConnectorConfig unRedact(ConnectorConfig oldConfig, ConnectorConfig newConfig) {
    // Stored timestamps, when present, override any the request sent.
    String created = oldConfig.created();
    if (created!=null)
      newConfig._data().put("created", created);
    String modified = oldConfig.modified();
    if (modified!=null)
      newConfig._data().put("modified", modified);
    unRedactMap(oldConfig._data(),newConfig._data());
    // newConfig is changed in place and also returned.
    return newConfig;
  }
}
