/*
 * Returns a copy of an entity with one field set, by passing it through a Jackson tree. The entity
 * becomes an ObjectNode, the field is written with the put overload for the value's runtime type,
 * and the tree is read back into the entity's class.
 */
package com.ixsadex.apollo.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityUtils {
  private static final Logger log = LoggerFactory.getLogger(EntityUtils.class);

  /**
   * The entity must be non-null and must serialize to a JSON object. A value of any other type,
   * such as a List or a nested bean, is first converted to a tree with the same mapper.
   */
  public static <T> T withField(ObjectMapper mapper, T entity, String fieldName, Object value) throws RuntimeException {
    // Convert the entity to a tree type that we can modify
    ObjectNode existing = mapper.valueToTree(entity);

    // Apply the update (TODO: does this actually work for NULL values?)
    if (value instanceof Integer) existing.put(fieldName, (Integer) value);
    else if (value instanceof String) existing.put(fieldName, (String) value);
    else if (value instanceof Double) existing.put(fieldName, (Double) value);
    else if (value instanceof JsonNode) existing.put(fieldName, (JsonNode) value);
    else if (value instanceof Long) existing.put(fieldName, (Long) value);
    else if (value instanceof Float) existing.put(fieldName, (Float) value);
    else if (value instanceof BigDecimal) existing.put(fieldName, (BigDecimal) value);
    else if (value instanceof Boolean) existing.put(fieldName, (Boolean) value);
    else if (value instanceof byte[]) existing.put(fieldName, (byte[]) value);
    else existing.put(fieldName, mapper.valueToTree(value));

    // And convert back to the original type
    try {
      // Reading back into the runtime class keeps a subclass instance as that subclass. The cast
      // is unchecked because getClass is typed to a wildcard.
      return mapper.treeToValue(existing, (Class<T>) entity.getClass());
    } catch (IOException e) {
      log.error("Error while attempting to set field '" + fieldName + "' on object of type " + entity.getClass() + ":", e);
      // The checked mapping error is logged and then rethrown wrapped in a RuntimeException, as
      // the throws clause declares.
      throw Throwables.propagate(e);
    }
  }
}
