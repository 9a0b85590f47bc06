/*
 * Collects the executor, interceptors and services for a Fusion gRPC server and turns them into a
 * FusionGrpcServer in build. Services are not kept here: each addService call forwards to the
 * shared ServiceCollator as a primary service. build then passes the collator, executor and
 * interceptors to SSLServerBuilders, which decides how many servers to create and on which ports.
 */
package com.ixsadex.fusion.grpc;

import com.google.common.util.concurrent.MoreExecutors;
import com.ixsadex.fusion.service.client.channel.SslContextBuilderFactory;
import com.ixsadex.fusion.service.spi.ServiceCollator;

import io.grpc.BindableService;
import io.grpc.CompressorRegistry;
import io.grpc.DecompressorRegistry;
import io.grpc.HandlerRegistry;
import io.grpc.ServerBuilder;
import io.grpc.ServerInterceptor;
import io.grpc.ServerServiceDefinition;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

public class FusionGrpcServerBuilder extends ServerBuilder<FusionGrpcServerBuilder> {
  private ServiceCollator serviceCollator;
  private Executor executor;
  /**
   * Applied in list order to every service except reflection; an empty list leaves services
   * unwrapped.
   */
  private List<ServerInterceptor> interceptors = new ArrayList<>();
  private SslContextBuilderFactory sslContextBuilderFactory;
  
  public FusionGrpcServerBuilder(ServiceCollator serviceCollator, SslContextBuilderFactory sslContextBuilderFactory) {
    this.serviceCollator = serviceCollator;
    this.sslContextBuilderFactory = sslContextBuilderFactory;
  }
  
  @Override
  public FusionGrpcServerBuilder directExecutor() {
    executor(MoreExecutors.directExecutor());
    return this;
  }
  
  @Override
  public FusionGrpcServerBuilder executor(@Nullable Executor executor) {
    // Null is accepted; newNettyBuilder then leaves Netty's own default executor in place.
    this.executor = executor;
    return this;
  }
  
  @Override
  public FusionGrpcServerBuilder addService(ServerServiceDefinition serviceDefinition) {
    // All primary services end up together on the server bound to the collator's primary port.
    serviceCollator.addPrimaryService(serviceDefinition);
    return this;
  }
  
  @Override
  public FusionGrpcServerBuilder addService(BindableService bindableService) {
    serviceCollator.addPrimaryService(bindableService);
    return this;
  }
  
  @Override
  public FusionGrpcServerBuilder fallbackHandlerRegistry(@Nullable HandlerRegistry fallbackRegistry) {
    
    throw new UnsupportedOperationException("Not implemented yet");
  }
  
  @Override
  public FusionGrpcServerBuilder useTransportSecurity(File certChain, File privateKey) {
    
    // Transport security is applied in build instead, from the SslContextBuilderFactory passed to
    // the constructor.
    throw new UnsupportedOperationException("Not implemented. Uses system properties for transport security while building servers, so there is no need to call this method.");
  }
  
  @Override
  public FusionGrpcServerBuilder decompressorRegistry(@Nullable DecompressorRegistry registry) {
    
    throw new UnsupportedOperationException("Not implemented yet");
  }
  
  @Override
  public FusionGrpcServerBuilder compressorRegistry(@Nullable CompressorRegistry registry) {
    
    throw new UnsupportedOperationException("Not implemented yet");
  }
  
  @Override
  public FusionGrpcServer build() {
    // Executor and interceptors are read at this moment, so later setter calls do not change a
    // server already built.
    return new FusionGrpcServer(
        new SSLServerBuilders(sslContextBuilderFactory)
            .build(serviceCollator, executor, interceptors));
  }
  
  public FusionGrpcServerBuilder interceptors(ServerInterceptor... serverInterceptors) {
    // Each call replaces the whole list rather than appending: interceptors(a) followed by
    // interceptors(b) keeps only b, and a call with no arguments removes them all.
    interceptors.clear();
    interceptors.addAll(Arrays.asList(serverInterceptors));
    return this;
  }
}
