/*
 * Asks the agent for the state of the services it names.
 */
package com.ixsadex.apollo.agent.model;

import java.util.List;

public class StatusRequest extends BaseRequest {

  protected StatusRequest() {
  }

  public StatusRequest(List<String> serviceNames) {
    super(serviceNames);
  }
}
