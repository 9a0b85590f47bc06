package com.ixsadex.apollo.common.objects;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ixsadex.apollo.names.FusionResourceType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Presents an untyped object (a JSON map, e.g. a data source config) as an Entity of a given
 * resource type. The id is the map's "id" entry; the map itself is the additional properties.
 */
public class MapEntityAdaptor implements Entity {
  private static final long serialVersionUID = 1L;

  public static final String ID = "id";

  private final Map<String, Object> map;
  private final FusionResourceType resourceType;

  public MapEntityAdaptor(Map<String, Object> map, FusionResourceType resourceType) {
    this.map = map == null ? new LinkedHashMap<>() : new LinkedHashMap<>(map);
    this.resourceType = resourceType;
  }

  @Override
  public String getId() {
    Object id = map.get(ID);
    return id == null ? null : id.toString();
  }

  @Override
  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return map;
  }

  // The fields of a data source config that its links are built from (see ConfigLinkUpdateStrategy).
  @JsonIgnore
  public Object getType() {
    return map.get("type");
  }

  @JsonIgnore
  public Object getPipelineId() {
    return map.get("pipelineId");
  }

  @JsonIgnore
  public Object getParserId() {
    return map.get("parserId");
  }

  @JsonIgnore
  public Object getCollectionId() {
    return map.get("collectionId");
  }

  @JsonIgnore
  public FusionResourceType getResourceType() {
    return resourceType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof MapEntityAdaptor)) return false;
    MapEntityAdaptor that = (MapEntityAdaptor) o;
    return Objects.equals(map, that.map) && resourceType == that.resourceType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(map, resourceType);
  }

  @Override
  public String toString() {
    return "MapEntityAdaptor{type=" + resourceType + ", " + map + "}";
  }
}
