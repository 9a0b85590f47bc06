package com.ixsadex.fusion.schema;

import com.ixsadex.fusion.schema.types.AnyType;
import com.ixsadex.fusion.schema.types.ArrayType;
import com.ixsadex.fusion.schema.types.ObjectType;
import com.ixsadex.fusion.schema.types.StringType;

import java.util.List;
import java.util.Map;

/**
 * Walks configuration data along its schema and hands each object and string value to a
 * {@link Visitor}. Visitors may change the parent maps they are given; the walk reads the data as
 * it goes, so such changes are seen by later visits.
 */
public interface SchemaWalker {

  interface Visitor {
    default void visit(ObjectNode node) {
    }

    default void visit(StringNode node) {
    }
  }

  /**
   * A value in the data, with the key it has in its parent and the schema that describes it.
   */
  abstract class Node<T> {
    private final String key;
    private final T data;
    private final Node<?> parent;

    Node(String key, T data, Node<?> parent) {
      this.key = key;
      this.data = data;
      this.parent = parent;
    }

    public String getKey() {
      return key;
    }

    public T getData() {
      return data;
    }

    public Node<?> getParent() {
      return parent;
    }

    public abstract AnyType getSchema();
  }

  class ObjectNode extends Node<Object> {
    private final ObjectType schema;

    ObjectNode(String key, Object data, Node<?> parent, ObjectType schema) {
      super(key, data, parent);
      this.schema = schema;
    }

    @Override
    public ObjectType getSchema() {
      return schema;
    }

    public boolean isRoot() {
      return getParent() == null;
    }
  }

  class StringNode extends Node<String> {
    private final StringType schema;

    StringNode(String key, String data, Node<?> parent, StringType schema) {
      super(key, data, parent);
      this.schema = schema;
    }

    @Override
    public StringType getSchema() {
      return schema;
    }
  }

  class Walker {
    private final Visitor visitor;
    private final ObjectType schema;
    private final Object data;

    public Walker(Visitor visitor, ObjectType schema, Object data) {
      this.visitor = visitor;
      this.schema = schema;
      this.data = data;
    }

    public void walk() {
      walkObject(new ObjectNode(null, data, null, schema));
    }

    @SuppressWarnings("unchecked")
    private void walkObject(ObjectNode node) {
      visitor.visit(node);
      if (!(node.getData() instanceof Map) || node.getSchema() == null) {
        return;
      }
      for (Map.Entry<String, AnyType> property : node.getSchema().getProperties().entrySet()) {
        Object value = ((Map<String, Object>) node.getData()).get(property.getKey());
        walkValue(property.getKey(), value, node, property.getValue());
      }
    }

    private void walkValue(String key, Object value, Node<?> parent, AnyType type) {
      if (type instanceof ObjectType) {
        walkObject(new ObjectNode(key, value, parent, (ObjectType) type));
      } else if (type instanceof StringType) {
        visitor.visit(new StringNode(key, value == null ? null : String.valueOf(value), parent, (StringType) type));
      } else if (type instanceof ArrayType && value instanceof List) {
        List<?> values = (List<?>) value;
        AnyType items = ((ArrayType) type).getItems();
        // elements are walked under a node for the list, with their index as key
        ObjectNode listNode = new ObjectNode(key, value, parent, null);
        for (int i = 0; i < values.size(); i++) {
          walkValue(String.valueOf(i), values.get(i), listNode, items);
        }
      }
    }
  }
}
