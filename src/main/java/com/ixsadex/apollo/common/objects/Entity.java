/*
 * Marks a serializable object that has an id. By default an entity refuses extra properties:
 * getAdditionalProperties throws. Jackson sends unknown JSON fields to the any-setter, which
 * stores them in that map. If the map is not supported, it logs a warning and drops the field.
 */
package com.ixsadex.apollo.common.objects;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Entity extends Serializable {
    Logger log = LoggerFactory.getLogger(Entity.class);

    String getId();

    @JsonIgnore
    default Map<String, Object> getAdditionalProperties() {
        throw new UnsupportedOperationException("This entity does not support adding arbitrary properties");
    }

    @JsonAnySetter
    default void setAdditionalProperty(String key, Object value) {
        try {
            // An override must return a live, changeable map. Any UnsupportedOperationException,
            // including one from an unmodifiable map, is caught and logged.
            getAdditionalProperties().put(key, value);
        } catch (UnsupportedOperationException e) {
            log.warn("Trying to write additional property '" + key + "' for " + getClass().getSimpleName() + ", but additionalProperties are not supported");
        }
    }


}
