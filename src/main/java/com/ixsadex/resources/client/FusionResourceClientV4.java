/*
 * Runs one GET call against the V4 connectors REST resource through FusionClient, passing the
 * given query parameters and unwrapping either the response or its error. A 503 whose message
 * contains UNAVAILABLE is logged and turned into a null result, so callers must treat null as the
 * service being down. Every other RESTError is rethrown unchanged.
 */
package com.ixsadex.resources.client;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.ConnectorsClientResourceV4;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FusionResourceClientV4 {
  private static final Logger logger = LoggerFactory.getLogger(FusionResourceClientV4.class);
  private final FusionClient fusionClient;

  public FusionResourceClientV4(FusionClient fusionClient){
    this.fusionClient = fusionClient;
  }

  /**
   * clientCall chooses which resource method is invoked on the target.
   */
  public Response get(MultivaluedMap<String, String> queryParams, FusionTarget.RequestCallable<ConnectorsClientResourceV4, Response> clientCall) throws RESTError {
    try {
      FusionValueResponse<Response> resp = fusionClient.target(ConnectorsClientResourceV4.class)
          .queryParams(queryParams)
          .get(clientCall);
      return resp.orThrow();
    } catch (RESTError error){
        // Both the status and the message text must match; a 503 without UNAVAILABLE in its
        // message is still rethrown.
        if (error.getHttpStatus() == 503 && error.getMessage().contains("UNAVAILABLE")){
          logger.warn("Skipping experimental connectors the Service is Unavailable");
          return null;
        }
        throw error;
    }
  }

}
