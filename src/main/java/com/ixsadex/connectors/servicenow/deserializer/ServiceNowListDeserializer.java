package com.ixsadex.connectors.servicenow.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowBaseListWrapper;

import java.lang.reflect.Type;

/**
 * Reads {"result": [{field: value}, ...]} into a list wrapper holding the non-empty values of one
 * field (a dot-walked name such as "role.sys_id" is a plain key in the result). The wrapper class
 * is the one asked for, so one deserializer serves all list wrappers.
 */
public class ServiceNowListDeserializer implements JsonDeserializer<ServiceNowBaseListWrapper> {

  private final String fieldName;

  public ServiceNowListDeserializer(String fieldName) {
    this.fieldName = fieldName;
  }

  @Override
  public ServiceNowBaseListWrapper deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    ServiceNowBaseListWrapper wrapper;
    try {
      wrapper = (ServiceNowBaseListWrapper) ((Class<?>) typeOfT).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new JsonParseException("Cannot create " + typeOfT, e);
    }
    for (JsonObject record : ServiceNowFieldsDeserializer.results(json)) {
      JsonElement value = record.get(fieldName);
      if (value != null && value.isJsonObject()) {
        value = value.getAsJsonObject().get("value");
      }
      if (value != null && value.isJsonPrimitive() && !value.getAsString().isEmpty()) {
        wrapper.add(value.getAsString());
      }
    }
    return wrapper;
  }
}
