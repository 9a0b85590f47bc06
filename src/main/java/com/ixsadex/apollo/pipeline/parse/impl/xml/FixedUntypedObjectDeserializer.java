package com.ixsadex.apollo.pipeline.parse.impl.xml;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads any value into maps, lists and scalars like Jackson's untyped deserializer, except that a
 * name repeated inside an object (as repeated XML elements are) collects all its values in a list
 * instead of keeping only the last.
 */
public class FixedUntypedObjectDeserializer extends StdDeserializer<Object> {
  private static final long serialVersionUID = 1L;

  public FixedUntypedObjectDeserializer() {
    super(Object.class);
  }

  @Override
  public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
    JsonToken token = p.currentToken();
    if (token == null) {
      token = p.nextToken();
    }
    if (token == null) {
      return null;
    }
    switch (token) {
      case START_OBJECT:
      case FIELD_NAME:
        return mapObject(p, ctxt);
      case START_ARRAY:
        List<Object> list = new ArrayList<>();
        while (p.nextToken() != JsonToken.END_ARRAY) {
          list.add(deserialize(p, ctxt));
        }
        return list;
      case VALUE_STRING:
        return p.getText();
      case VALUE_NUMBER_INT:
      case VALUE_NUMBER_FLOAT:
        return p.getNumberValue();
      case VALUE_TRUE:
        return Boolean.TRUE;
      case VALUE_FALSE:
        return Boolean.FALSE;
      case VALUE_EMBEDDED_OBJECT:
        return p.getEmbeddedObject();
      case VALUE_NULL:
        return null;
      default:
        return ctxt.handleUnexpectedToken(Object.class, p);
    }
  }

  @SuppressWarnings("unchecked")
  private Object mapObject(JsonParser p, DeserializationContext ctxt) throws IOException {
    Map<String, Object> map = new LinkedHashMap<>();
    JsonToken token = p.currentToken();
    if (token == JsonToken.START_OBJECT) {
      token = p.nextToken();
    }
    while (token == JsonToken.FIELD_NAME) {
      String name = p.getCurrentName();
      p.nextToken();
      Object value = deserialize(p, ctxt);
      if (map.containsKey(name)) {
        Object existing = map.get(name);
        List<Object> values;
        if (existing instanceof RepeatedValues) {
          values = (List<Object>) existing;
        } else {
          values = new RepeatedValues();
          values.add(existing);
          map.put(name, values);
        }
        values.add(value);
      } else {
        map.put(name, value);
      }
      token = p.nextToken();
    }
    // plain lists for the caller
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      if (entry.getValue() instanceof RepeatedValues) {
        entry.setValue(new ArrayList<>((List<Object>) entry.getValue()));
      }
    }
    return map;
  }

  /** The values of a repeated name, told apart from a list value while an object is read. */
  private static final class RepeatedValues extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;
  }
}
