/*
 * Gson deserializer for the records array of a query page. It keeps the records in array order in
 * a LinkedHashMap, and a null or non-array element gives an empty result.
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
 * Reads the "records" array of a query page into records keyed by Id. Records without an Id are
 * keyed by their position.
 */
public class RecordDeserializer implements JsonDeserializer<SalesforceRecordsDTO> {

  private static final Type RECORD_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

  @Override
  public SalesforceRecordsDTO deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    SalesforceRecordsDTO records = new SalesforceRecordsDTO();
    if (json == null || !json.isJsonArray()) {
      return records;
    }
    // Counts every element, including non-objects, so the fallback key is the array index. For
    // example, a third record without an Id gets the key "2".
    int position = 0;
    for (JsonElement element : json.getAsJsonArray()) {
      if (element.isJsonObject()) {
        JsonObject record = element.getAsJsonObject();
        JsonElement id = record.get("Id");
        // A JSON null Id is not a primitive, so the position is used for it. A repeated key
        // replaces the earlier record.
        String key = id != null && id.isJsonPrimitive() ? id.getAsString() : String.valueOf(position);
        Map<String, Object> values = context.deserialize(record, RECORD_TYPE);
        records.put(key, values);
      }
      position++;
    }
    return records;
  }
}
