/*
 * The agent's answer to a status request: each service's status, or an error code with its
 * message.
 */
package com.ixsadex.apollo.agent.model;

import java.util.List;

public class StatusResponse extends BaseResponse {

  protected StatusResponse() {
  }

  public StatusResponse(List<ServiceStatus> services) {
    super(services);
  }

  public StatusResponse(Integer errorCode, String errorMessage, List<ServiceStatus> services) {
    super(errorCode, errorMessage, services);
  }
}
