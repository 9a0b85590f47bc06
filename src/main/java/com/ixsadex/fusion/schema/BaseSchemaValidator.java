package com.ixsadex.fusion.schema;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Shared helpers of the schema validators.
 */
public abstract class BaseSchemaValidator {

  /**
   * The dotted path of a node from the root, e.g. "properties.auth.password"; the root has no
   * name.
   */
  public static String constructFullName(SchemaWalker.Node<?> node) {
    Deque<String> names = new ArrayDeque<>();
    for (SchemaWalker.Node<?> n = node; n != null; n = n.getParent()) {
      if (n.getKey() != null) {
        names.addFirst(n.getKey());
      }
    }
    return String.join(".", names);
  }
}
