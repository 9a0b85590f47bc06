/*
 * The agent's answer to a stop request: each service's status, or an error code with its message.
 */
package com.ixsadex.apollo.agent.model;

import java.util.List;

public class StopResponse extends BaseResponse {

  protected StopResponse() {
  }

  public StopResponse(List<ServiceStatus> services) {
    super(services);
  }

  public StopResponse(Integer errorCode, String errorMessage, List<ServiceStatus> services) {
    super(errorCode, errorMessage, services);
  }
}
