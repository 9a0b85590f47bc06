/*
 * Collects the non-empty "name" of each object in the response's result array into a list of table
 * names. It reuses the fields deserializer's helpers, so a missing or non-array result gives an
 * empty list.
 */
package com.ixsadex.connectors.servicenow.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowTablesWrapper;

import java.lang.reflect.Type;

/**
 * Reads a sys_db_object query ({"result": [{"name": table}, ...]}) into the table names.
 */
public class ServiceNowTablesDeserializer implements JsonDeserializer<ServiceNowTablesWrapper> {

  @Override
  public ServiceNowTablesWrapper deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    ServiceNowTablesWrapper tables = new ServiceNowTablesWrapper();
    for (JsonObject record : ServiceNowFieldsDeserializer.results(json)) {
      // text unwraps a {"value": ...} object and maps JSON null to null, so the check below drops
      // both null names and empty names.
      String name = ServiceNowFieldsDeserializer.text(record.get("name"));
      if (name != null && !name.isEmpty()) {
        tables.add(name);
      }
    }
    return tables;
  }
}
