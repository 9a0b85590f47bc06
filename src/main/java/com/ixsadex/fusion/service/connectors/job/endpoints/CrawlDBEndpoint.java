package com.ixsadex.fusion.service.connectors.job.endpoints;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.ext.store.ConnectorDataStore;
import com.ixsadex.fusion.connector.plugin.ext.store.ConnectorDataStoreFactory;
import com.ixsadex.fusion.proto.connectors.service.api.JobsApiProtos;
import com.ixsadex.fusion.proto.object.ObjectProtos;
import com.ixsadex.fusion.service.connectors.api.config.ConnectorConfigService;
import com.ixsadex.fusion.service.connectors.api.exceptions.ServiceException;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import javax.inject.Inject;

/**
 * The crawl DB of a connector config: what is known about it, and clearing it so the next job
 * crawls everything anew.
 */
public class CrawlDBEndpoint {

  private final ConnectorConfigService configService;
  private final ConnectorDataStoreFactory dataStoreFactory;

  @Inject
  public CrawlDBEndpoint(ConnectorConfigService configService, ConnectorDataStoreFactory dataStoreFactory) {
    this.configService = configService;
    this.dataStoreFactory = dataStoreFactory;
  }

  public void getDb(JobsApiProtos.GetDbReq request, StreamObserver<JobsApiProtos.GetDbRes> observer) {
    try {
      ConnectorConfig<?> config = config(request.getConfigId());
      ObjectProtos.ObjectValue stats = ObjectProtos.ObjectValue.newBuilder()
          .putFields("configId", ObjectProtos.Value.newBuilder().setString(config.id()).build())
          .putFields("type", ObjectProtos.Value.newBuilder().setString(config.type()).build())
          .build();
      observer.onNext(JobsApiProtos.GetDbRes.newBuilder().setStats(stats).build());
      observer.onCompleted();
    } catch (Exception e) {
      observer.onError(Status.fromThrowable(e).withDescription(e.getMessage()).asRuntimeException());
    }
  }

  /**
   * Clears the config's crawl DB; the config itself is kept.
   */
  public void dropDb(JobsApiProtos.DropDbReq request, StreamObserver<JobsApiProtos.DropDbRes> observer) {
    try {
      ConnectorDataStore store = dataStoreFactory.create(config(request.getConfigId()));
      store.clear();
      observer.onNext(JobsApiProtos.DropDbRes.getDefaultInstance());
      observer.onCompleted();
    } catch (Exception e) {
      observer.onError(Status.fromThrowable(e).withDescription(e.getMessage()).asRuntimeException());
    }
  }

  private ConnectorConfig<?> config(String configId) {
    ConnectorConfig<?> config = configService.get(configId);
    if (config == null) {
      throw ServiceException.notFound(String.format("Configuration '%s' does not exist.", configId));
    }
    return config;
  }
}
