/*
 * Gson deserializer that turns the sobjects array into a map from each name to that sObject's full
 * summary. The map keeps array order. A null or non-array value gives an empty map.
 */
package com.ixsadex.connectors.salesforce.dto;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Reads the "sobjects" array of the sObjects resource into summaries keyed by sObject name.
 */
public class SObjectDeserializer implements JsonDeserializer<SalesforceSObjectMap> {

  private static final Type SOBJECT_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

  @Override
  public SalesforceSObjectMap deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    SalesforceSObjectMap sobjects = new SalesforceSObjectMap();
    if (json == null || !json.isJsonArray()) {
      return sobjects;
    }
    for (JsonElement element : json.getAsJsonArray()) {
      if (element.isJsonObject()) {
        JsonObject sobject = element.getAsJsonObject();
        JsonElement name = sobject.get("name");
        // Elements without a primitive name are skipped. When a name repeats, the later summary
        // replaces the earlier one.
        if (name != null && name.isJsonPrimitive()) {
          Map<String, Object> summary = context.deserialize(sobject, SOBJECT_TYPE);
          sobjects.put(name.getAsString(), summary);
        }
      }
    }
    return sobjects;
  }
}
