package com.ixsadex.apollo.common.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An entity that can be marked hidden (additional property "hidden" set to true). Hidden entities
 * are left out of listings and exports unless asked for.
 */
public interface PossiblyHiddenEntity extends Entity {
  String HIDDEN_PROPERTY = "hidden";

  @JsonIgnore
  default boolean isHidden() {
    try {
      Object hidden = getAdditionalProperties().get(HIDDEN_PROPERTY);
      return hidden != null && Boolean.parseBoolean(hidden.toString());
    } catch (UnsupportedOperationException e) {
      return false;
    }
  }
}
