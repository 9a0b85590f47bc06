package com.ixsadex.fusion.schema;

import java.util.Map;

/**
 * A configuration object backed by a plain map. Interfaces that extend Model declare one no-arg
 * method per property; {@link ModelGenerator} implements them over the map returned by
 * {@link #_data()}.
 */
public interface Model {

  /**
   * The backing map, shared (not copied): changes to it show through the model's methods.
   */
  Map<String, Object> _data();

  /**
   * Sets one property in the backing map, so the model's methods read the new value.
   */
  default void _put(String key, Object value) {
    _data().put(key, value);
  }
}
