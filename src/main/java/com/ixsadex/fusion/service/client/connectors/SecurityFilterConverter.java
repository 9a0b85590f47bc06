/*
 * Builds a plugin-API Subject from its gRPC counterpart: the realm is rebuilt first, with its data
 * object turned into a Java map by ObjectProtosConverter, then combined with the user id through
 * Subject.createSubjectFromRealm.
 */
package com.ixsadex.fusion.service.client.connectors;

import com.ixsadex.fusion.connector.plugin.api.security.Subject;
import com.ixsadex.fusion.connector.plugin.api.security.SubjectRealm;

import java.util.Map;

public class SecurityFilterConverter {

  public static Subject fromGrpcSubject(com.ixsadex.fusion.proto.security.SecurityProtos.Subject grpcSubject) {
    final SubjectRealm subjectRealm = fromGrpcSubjectRealm(grpcSubject.getRealm());
    return Subject.createSubjectFromRealm(grpcSubject.getUserId(), subjectRealm);
  }

  private static SubjectRealm fromGrpcSubjectRealm(com.ixsadex.fusion.proto.security.SecurityProtos.Realm grpcRealm) {
    final Map<String, Object> data = ObjectProtosConverter.convert(grpcRealm.getData());
    return new SubjectRealm(grpcRealm.getType(), grpcRealm.getName(),
        grpcRealm.getPrincipal(), data);
  }
}
