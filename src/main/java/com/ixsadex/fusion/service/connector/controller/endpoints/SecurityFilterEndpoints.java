/*
 * Builds a security filter for a collection through ConnectorsV4SecurityEnforcer and returns it
 * over gRPC. One endpoint takes a full subject from the request; the other builds a subject from a
 * plain user name. Both send a single response, with no filter set when the enforcer returns null,
 * and pass any exception straight to onError.
 */
package com.ixsadex.fusion.service.connector.controller.endpoints;

import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.service.connector.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.connector.controller.endpoints.helpers.ConnectorsV4SecurityEnforcer;
import com.ixsadex.fusion.service.proto.connector.ConnApiProto;
import com.ixsadex.fusion.service.spi.ServiceContext;

import io.grpc.stub.StreamObserver;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecurityFilterEndpoints {

  private static final Logger logger = LogManager.getLogger(SecurityFilterEndpoints.class);

  private final ConnectorsV4SecurityEnforcer securityEnforcer;

  @Inject
  public SecurityFilterEndpoints(
      ConnectorServerStreamObserverRegistry activePlugins,
      ServiceContext serviceContext,
      ConnectorsV4SecurityEnforcer securityEnforcer
  ) {
    this.securityEnforcer = securityEnforcer;
  }

  /**
   * The filter string and its nested clauses are copied into the proto; exceptions go to onError
   * as they are, without being wrapped in a gRPC status.
   */
  public void buildSecurityFilterFromSubject(
      ConnApiProto.ApiBuildSecurityFilterFromSubjectReq request,
      StreamObserver<ConnApiProto.ApiBuildSecurityFilterRes> responseObserver
  ) {
    // Get the subject
    ConnApiProto.Subject subject = request.getSubject();
    String collection = request.getCollection();

    try {
      // Compute the filter
      SecurityFilter filter = securityEnforcer.buildSecurityFilter(subject, collection, request.getConfigIdsList());

      ConnApiProto.ApiBuildSecurityFilterRes.Builder builder = ConnApiProto.ApiBuildSecurityFilterRes.newBuilder();
      if (filter == null) {
        responseObserver.onNext(builder.build());
      } else {
        responseObserver.onNext(
            builder.setSecurityFilter(
                ConnApiProto.SecurityFilter.newBuilder()
                    .setFilter(filter.getFilter())
                    .putAllNestedClauses(filter.getNestedClauses())
                    .build())
                .build());
      }

      responseObserver.onCompleted();
    } catch (Exception e) {
      responseObserver.onError(e);
    }
  }

  /**
   * Same flow as buildSecurityFilterFromSubject; only the way the subject is formed differs.
   */
  public void buildSecurityFilter(
      ConnApiProto.ApiBuildSecurityFilterReq request,
      StreamObserver<ConnApiProto.ApiBuildSecurityFilterRes> responseObserver
  ) {
    // The user name fills both the subject's user ID and its realm principal; no other subject
    // fields are set.
    ConnApiProto.Subject subject = ConnApiProto.Subject.newBuilder()
        .setUserId(request.getUser())
        .setRealm(ConnApiProto.Realm.newBuilder().setPrincipal(request.getUser()).build())
        .build();
    String collection = request.getCollection();

    ConnApiProto.ApiBuildSecurityFilterRes.Builder builder = ConnApiProto.ApiBuildSecurityFilterRes.newBuilder();
    try {
      SecurityFilter filter = securityEnforcer.buildSecurityFilter(subject, collection, request.getConfigIdsList());

      if (filter == null) {
        responseObserver.onNext(builder.build());
      } else {
        responseObserver.onNext(
            builder.setSecurityFilter(
                ConnApiProto.SecurityFilter.newBuilder()
                    .setFilter(filter.getFilter())
                    .putAllNestedClauses(filter.getNestedClauses())
                    .build())
                .build());
      }

      responseObserver.onCompleted();
    } catch (Exception e) {
      responseObserver.onError(e);
    }
  }
}
