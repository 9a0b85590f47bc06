package com.ixsadex.fusion.service.spi;

import io.grpc.BindableService;

/**
 * Creates a gRPC service that a plugin contributes to the service host, under the name it is
 * registered with.
 */
public interface ServiceFactory {

  String getServiceName();

  BindableService createService(ServiceContext context);
}
