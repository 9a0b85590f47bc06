package com.ixsadex.fusion.connector.datastore.ignite.cache.mapping;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON objects into {@code Map<String, Object>} without Gson's habit of turning every number
 * into a Double: whole numbers come back as Long (as the readers of Solr responses and crawl-DB
 * documents take them), others as Double. Nested objects and arrays become maps and lists.
 */
public class GsonMapDeserializerDoubleAsIntFix implements JsonDeserializer<Map<String, Object>> {

  @Override
  @SuppressWarnings("unchecked")
  public Map<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    return (Map<String, Object>) read(json);
  }

  private Object read(JsonElement json) {
    if (json == null || json.isJsonNull()) {
      return null;
    }
    if (json.isJsonObject()) {
      Map<String, Object> map = new LinkedHashMap<>();
      for (Map.Entry<String, JsonElement> e : ((JsonObject) json).entrySet()) {
        map.put(e.getKey(), read(e.getValue()));
      }
      return map;
    }
    if (json.isJsonArray()) {
      List<Object> list = new ArrayList<>();
      for (JsonElement e : (JsonArray) json) {
        list.add(read(e));
      }
      return list;
    }
    JsonPrimitive p = json.getAsJsonPrimitive();
    if (p.isBoolean()) {
      return p.getAsBoolean();
    }
    if (p.isNumber()) {
      double d = p.getAsDouble();
      if (d == Math.rint(d) && !Double.isInfinite(d) && p.getAsString().indexOf('.') < 0
          && p.getAsString().indexOf('e') < 0 && p.getAsString().indexOf('E') < 0) {
        return p.getAsLong();
      }
      return d;
    }
    return p.getAsString();
  }
}
