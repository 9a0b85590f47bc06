/*
 * Forwards a data source's config id to the job history client through two gRPC handlers.
 * removeHistory deletes that history and replies with an empty message. getHistory fetches it,
 * cumulative or not as the request says, and returns the converted map as a single item-history
 * entry. Each handler either sends one reply and completes, or reports an INTERNAL status built by
 * GrpcServiceException.
 */
package com.ixsadex.fusion.service.connector.controller.endpoints;

import com.ixsadex.fusion.service.client.connectors.ConfigConverter;
import com.ixsadex.fusion.service.connector.history.JobHistoryClient;
import com.ixsadex.fusion.service.exception.GrpcServiceException;
import com.ixsadex.fusion.service.proto.connector.ConnApiProto;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.Map;

import javax.inject.Inject;

public class HistoryEndpoints {

  private JobHistoryClient connectorJobHistoryClient;

  @Inject
  public HistoryEndpoints(JobHistoryClient connectorJobHistoryClient) {
    this.connectorJobHistoryClient = connectorJobHistoryClient;
  }

  public void removeHistory(ConnApiProto.ApiRemoveHistoryReq request, StreamObserver<ConnApiProto.ApiEmptyRes> response) {
    try {
      this.connectorJobHistoryClient.delete(request.getConfigId());

      ConnApiProto.ApiEmptyRes res = ConnApiProto.ApiEmptyRes.newBuilder().build();
      response.onNext(res);
      response.onCompleted();
    } catch (Exception e) {
      // The gRPC error carries only the exception's own message as its description.
      response.onError(GrpcServiceException.createException(Status.INTERNAL, e, e.getMessage()));
    }
  }

  public void getHistory(ConnApiProto.ApiGetHistoryReq request, StreamObserver<ConnApiProto.ApiGetHistoryRes> response) {
    try {
      // The request's cumulative flag is passed straight through, and the whole returned map
      // becomes one addItemHistory entry.
      Map<String, Object> result = this.connectorJobHistoryClient.get(request.getConfigId(), request.getCumulative());

      ConnApiProto.ApiGetHistoryRes res = ConnApiProto.ApiGetHistoryRes.newBuilder()
          .addItemHistory(ConfigConverter.convert(result))
          .build();

      response.onNext(res);
      response.onCompleted();
    } catch (Exception e) {
      // For example, a cumulative request for id abc failing with "timeout" gives "unable to
      // retrieve aggregated history for [abc] - timeout". A non-cumulative one leaves the word
      // empty, producing a double space.
      String errorMsg =
          String.format("unable to retrieve %s history for [%s] - %s", request.getCumulative() ? "aggregated" : "", request.getConfigId(), e
              .getMessage());
      response.onError(GrpcServiceException.createException(Status.INTERNAL, e, errorMsg));
    }
  }
}
