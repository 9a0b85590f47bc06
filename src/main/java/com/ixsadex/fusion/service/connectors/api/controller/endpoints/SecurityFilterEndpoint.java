/*
 * Answers a security-filter API call by handing the subject, the requested collection ids and the
 * requested config ids to ConnectorsV4SecurityEnforcer and returning the built filter as a single
 * response. Errors from building the filter go to the caller through onError.
 */
package com.ixsadex.fusion.service.connectors.api.controller.endpoints;

import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.api.ApiProtos;
import com.ixsadex.fusion.proto.security.SecurityProtos;
import com.ixsadex.fusion.service.connectors.api.controller.helpers.ConnectorsV4SecurityEnforcer;

import io.grpc.stub.StreamObserver;

import java.util.Set;

import javax.inject.Inject;

public class SecurityFilterEndpoint {

  private final ConnectorsV4SecurityEnforcer securityEnforcer;

  @Inject
  public SecurityFilterEndpoint(ConnectorsV4SecurityEnforcer securityEnforcer) {
    this.securityEnforcer = securityEnforcer;
  }

  public void getSecurityFilter(ApiProtos.GetSecurityFilterReq request, StreamObserver<ApiProtos.GetSecurityFilterRes> responseObserver) {
    final SecurityProtos.Subject subject = request.getSubject();
    // Collection ids are put into a set, so duplicate ids collapse; config ids are passed on as
    // the original list.
    final Set<String> collections = Sets.newHashSet(request.getCollectionIdsList());
    try {
      final SecurityFilter filter = securityEnforcer.buildSecurityFilter(subject, collections, request.getConfigIdsList());

      ApiProtos.GetSecurityFilterRes.Builder builder = ApiProtos.GetSecurityFilterRes.newBuilder();
      // A null filter gives a response with the security filter field left unset, not an error.
      if (filter == null) {
        responseObserver.onNext(
            builder.build()
        );
      } else {
        // Both the filter string and its nested clauses map are copied into the response proto.
        responseObserver.onNext(
            builder
                .setSecurityFilter(
                    CommonProtos.SecurityFilter.newBuilder()
                        .setFilter(filter.getFilter())
                        .putAllNestedClauses(filter.getNestedClauses())
                        .build()
                ).build()
        );
      }
      responseObserver.onCompleted();
    } catch (Exception e) {
      responseObserver.onError(e);
    }
  }
}
