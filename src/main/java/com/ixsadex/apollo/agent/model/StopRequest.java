/*
 * Asks the agent to stop the services it names.
 */
package com.ixsadex.apollo.agent.model;

import java.util.List;

public class StopRequest extends BaseRequest {

  protected StopRequest() {
  }

  public StopRequest(List<String> serviceNames) {
    super(serviceNames);
  }
}
