/*
 * Immutable pairing of a property value of any type with the name of the place it was found, bound
 * to JSON by the creator constructor.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A configuration property's value as found in one configuration source (file, system, ...). */
public class PropertyLocation {
  private final Object value;
  private final String location;

  @JsonCreator
  public PropertyLocation(@JsonProperty("value") Object value, @JsonProperty("location") String location) {
    this.value = value;
    this.location = location;
  }

  @JsonProperty("value")
  public Object getValue() {
    return value;
  }

  @JsonProperty("location")
  public String getLocation() {
    return location;
  }

  @Override
  public String toString() {
    // Prints the location first: value 42 from location file gives file=42.
    return location + "=" + value;
  }
}
