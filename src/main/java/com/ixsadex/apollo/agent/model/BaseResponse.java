package com.ixsadex.apollo.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

/**
 * The agent's answer: the status of each service it acted on and, on failure, an error code (an
 * ordinal of AgentImpl.ErrorCodes, or a transport code) with its message. No code means success.
 */
public class BaseResponse {

  @JsonProperty("errorCode")
  Integer errorCode;

  @JsonProperty("errorMessage")
  String errorMessage;

  @JsonProperty("services")
  List<ServiceStatus> services;

  protected BaseResponse() {
  }

  public BaseResponse(List<ServiceStatus> services) {
    this(null, null, services);
  }

  public BaseResponse(Integer errorCode, String errorMessage, List<ServiceStatus> services) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
    this.services = services;
  }

  public Integer getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public List<ServiceStatus> getServices() {
    return services;
  }

  @JsonIgnore
  public boolean isSuccessful() {
    return errorCode == null;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{errorCode=" + errorCode + ", errorMessage='" + errorMessage + "', services=" + services + '}';
  }
}
