/*
 * Builds a gRPC service definition from a ServiceContext, under a name.
 */
package com.ixsadex.fusion.service.spi;

import io.grpc.ServerServiceDefinition;

public interface ServiceDefinitionFactory {
    ServerServiceDefinition createService(ServiceContext serviceContext);

    String getServiceName();
}
