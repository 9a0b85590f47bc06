package com.ixsadex.apollo.agent.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

/**
 * A request to the agent about some services, by name (a name may also be a group or "all").
 */
public class BaseRequest {

  @JsonProperty("serviceNames")
  List<String> serviceNames;

  protected BaseRequest() {
  }

  public BaseRequest(List<String> serviceNames) {
    this.serviceNames = serviceNames;
  }

  public List<String> getServiceNames() {
    return serviceNames;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{serviceNames=" + serviceNames + '}';
  }
}
