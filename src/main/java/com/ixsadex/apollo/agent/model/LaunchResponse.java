/*
 * The agent's answer to a launch request: the status of each service, or an error code with its
 * message.
 */
package com.ixsadex.apollo.agent.model;

import java.util.List;

public class LaunchResponse extends BaseResponse {

  protected LaunchResponse() {
  }

  public LaunchResponse(List<ServiceStatus> services) {
    super(services);
  }

  public LaunchResponse(Integer errorCode, String errorMessage, List<ServiceStatus> services) {
    super(errorCode, errorMessage, services);
  }
}
