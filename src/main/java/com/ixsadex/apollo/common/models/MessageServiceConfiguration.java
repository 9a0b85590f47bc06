package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Configuration of a message service (log, smtp, slack, pagerduty). The JSON "type" property is
 * the subclass's JsonTypeName; serviceType names the service the configuration is for.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class MessageServiceConfiguration {
  private final String serviceType;

  protected MessageServiceConfiguration(String serviceType) {
    this.serviceType = serviceType;
  }

  @JsonProperty(value = "serviceType", access = JsonProperty.Access.READ_ONLY)
  public String getServiceType() {
    return serviceType;
  }

  /** The JSON type name of a configuration class, or its simple name if it has none. */
  public static String getMessageTypeInfo(Class<?> configClass) {
    JsonTypeName typeName = configClass.getAnnotation(JsonTypeName.class);
    return typeName != null ? typeName.value() : configClass.getSimpleName();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{serviceType='" + serviceType + "'}";
  }
}
