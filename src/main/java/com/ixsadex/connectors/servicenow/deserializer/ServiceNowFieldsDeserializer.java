package com.ixsadex.connectors.servicenow.deserializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowFieldsWrapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a sys_dictionary query ({"result": [{"element": name, "internal_type": type}, ...]}) into
 * field name to type. Entries without an element name (the table's own row) are skipped; a
 * reference-style type ({"value": ..}) is unwrapped.
 */
public class ServiceNowFieldsDeserializer implements JsonDeserializer<ServiceNowFieldsWrapper> {

  @Override
  public ServiceNowFieldsWrapper deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    ServiceNowFieldsWrapper fields = new ServiceNowFieldsWrapper();
    for (JsonObject record : results(json)) {
      String name = text(record.get("element"));
      if (name != null && !name.isEmpty()) {
        String type = text(record.get("internal_type"));
        fields.put(name, type == null ? "string" : type);
      }
    }
    return fields;
  }

  static String text(JsonElement e) {
    if (e == null || e.isJsonNull()) {
      return null;
    }
    if (e.isJsonObject()) {
      return text(e.getAsJsonObject().get("value"));
    }
    return e.isJsonPrimitive() ? e.getAsString() : e.toString();
  }

  /** The objects of the "result" array; empty when there is none. */
  static List<JsonObject> results(JsonElement json) {
    List<JsonObject> res = new ArrayList<>();
    if (json != null && json.isJsonObject()) {
      JsonElement result = json.getAsJsonObject().get("result");
      if (result != null && result.isJsonArray()) {
        JsonArray array = result.getAsJsonArray();
        for (JsonElement e : array) {
          if (e.isJsonObject()) {
            res.add(e.getAsJsonObject());
          }
        }
      }
    }
    return res;
  }
}
