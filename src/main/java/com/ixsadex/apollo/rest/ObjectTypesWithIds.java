package com.ixsadex.apollo.rest;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The objects a request selects by type and id, given as query parameters "{type}.ids=id1,id2"
 * (e.g. "collection.ids=products"), together with the names of the request's other query
 * parameters.
 */
public class ObjectTypesWithIds {
  public static final String IDS_SUFFIX = ".ids";

  private final Map<String, List<String>> data;
  private final Set<String> otherParamNames;

  public ObjectTypesWithIds(Map<String, List<String>> data, Set<String> otherParamNames) {
    this.data = new LinkedHashMap<>(data);
    this.otherParamNames = new HashSet<>(otherParamNames);
  }

  /**
   * The selected ids per object type.
   */
  public Map<String, List<String>> getData() {
    return data;
  }

  /**
   * The names of the other query parameters; a modifiable copy.
   */
  public Set<String> getOtherParamNames() {
    return new HashSet<>(otherParamNames);
  }
}
