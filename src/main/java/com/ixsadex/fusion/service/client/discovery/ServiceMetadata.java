/*
 * Holds the per-instance payload that Jackson reads and writes for registered services: string
 * attributes, integer health values and a list of stateful ids. The constructor copies each
 * argument into a Guava immutable collection, so later changes to the caller's maps or list do not
 * reach the getters' results.
 */
package com.ixsadex.fusion.service.client.discovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

public class ServiceMetadata {

  private Map<String, String> attributes;

  private Map<String, Integer> health;

  private List<String> statefulIds;

  @JsonCreator
  public ServiceMetadata(@JsonProperty("attributes") Map<String, String> attributes,
                         @JsonProperty("health") Map<String, Integer> health,
                         @JsonProperty("statefulIds") List<String> statefulIds) {
    // Guava's copyOf throws NullPointerException for a null collection or for null keys or values,
    // so construction fails when any of the three fields is absent or holds nulls.
    this.attributes = ImmutableMap.copyOf(attributes);
    this.health = ImmutableMap.copyOf(health);
    this.statefulIds = ImmutableList.copyOf(statefulIds);
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  public Map<String, Integer> getHealth() {
    return health;
  }

  public List<String> getStatefulIds() {
    return statefulIds;
  }

}
