/*
 * Implements the generated gRPC connector API base class by passing each incoming call, unchanged,
 * to one of the injected endpoint objects, which write the reply on the given StreamObserver. The
 * class keeps no state beyond those final endpoint references, all set once by the constructor,
 * and adds no locking or ordering of its own between calls. Jobs, configs, crawl databases,
 * history, security filters, config suggestions, directory listings, sampling and content deletion
 * each go to their own endpoint. addConfig is the one method that chooses between two endpoint
 * methods, and getDirectoryItems is the one that catches errors.
 */
package com.ixsadex.fusion.service.connector.controller;

import com.ixsadex.fusion.proto.connector.sampling.SamplingProto;
import com.ixsadex.fusion.service.connector.controller.endpoints.ConfigEndpoints;
import com.ixsadex.fusion.service.connector.controller.endpoints.ConnectEndpoint;
import com.ixsadex.fusion.service.connector.controller.endpoints.CrawlDBEndpoints;
import com.ixsadex.fusion.service.connector.controller.endpoints.DeleteContentEndpoint;
import com.ixsadex.fusion.service.connector.controller.endpoints.DirectoryItemsEndpoint;
import com.ixsadex.fusion.service.connector.controller.endpoints.HistoryEndpoints;
import com.ixsadex.fusion.service.connector.controller.endpoints.JobEndpoints;
import com.ixsadex.fusion.service.connector.controller.endpoints.SamplingDebugEndpoints;
import com.ixsadex.fusion.service.connector.controller.endpoints.SamplingEndpoints;
import com.ixsadex.fusion.service.connector.controller.endpoints.SecurityFilterEndpoints;
import com.ixsadex.fusion.service.connector.controller.endpoints.SuggesterEndpoint;
import com.ixsadex.fusion.service.proto.connector.ConnApiProto;
import com.ixsadex.fusion.service.proto.connector.ConnectorApiServiceGrpc;

import io.grpc.stub.StreamObserver;

import javax.inject.Inject;

public class GrpcConnectorApiService extends ConnectorApiServiceGrpc.ConnectorApiServiceImplBase {

  /**
   * Each field handles one group of RPCs; the service itself reads nothing from a request except
   * the validateOnly flag in addConfig.
   */
  private final SuggesterEndpoint suggesterEndpoint;
  private final JobEndpoints jobEndpoints;
  private final DirectoryItemsEndpoint directoryItemsEndpoint;
  private final ConfigEndpoints configEndpoints;
  private final HistoryEndpoints historyEndpoints;
  private final SecurityFilterEndpoints securityFilterEndpoints;
  private final CrawlDBEndpoints crawlDBEndpoints;
  private final ConnectEndpoint connectEndpoint;
  private final SamplingEndpoints samplingEndpoints;
  private final SamplingDebugEndpoints samplingDebugEndpoints;
  private final DeleteContentEndpoint deleteContentEndpoint;

  /**
   * The injector supplies every endpoint; the parameter order differs from the field order, which
   * does no harm because each value is assigned to its field by name.
   */
  @Inject
  public GrpcConnectorApiService(ConfigEndpoints configEndpoints, HistoryEndpoints historyEndpoints, SuggesterEndpoint suggesterEndpoint, JobEndpoints jobEndpoints, DirectoryItemsEndpoint directoryItemsEndpoint, SecurityFilterEndpoints securityFilterEndpoints, CrawlDBEndpoints crawlDBEndpoints, ConnectEndpoint connectEndpoint, SamplingEndpoints samplingEndpoints, SamplingDebugEndpoints samplingDebugEndpoints, DeleteContentEndpoint deleteContentEndpoint) {
    this.suggesterEndpoint = suggesterEndpoint;
    this.jobEndpoints = jobEndpoints;
    this.directoryItemsEndpoint = directoryItemsEndpoint;
    this.configEndpoints = configEndpoints;
    this.historyEndpoints = historyEndpoints;
    this.securityFilterEndpoints = securityFilterEndpoints;
    this.crawlDBEndpoints = crawlDBEndpoints;
    this.connectEndpoint = connectEndpoint;
    this.samplingEndpoints = samplingEndpoints;
    this.samplingDebugEndpoints = samplingDebugEndpoints;
    this.deleteContentEndpoint = deleteContentEndpoint;
  }

  /**
   * Bidirectional stream: the returned observer receives the plugin's PluginCall messages, while
   * ApiCall messages go back through pluginResponseObserver, and the connect endpoint manages both
   * sides.
   */
  @Override
  public StreamObserver<ConnApiProto.PluginCall> connect(StreamObserver<ConnApiProto.ApiCall> pluginResponseObserver) {
    return connectEndpoint.connect(pluginResponseObserver);
  }

  /**
   * The four job calls, and finishAllJobs further down, all go to the same JobEndpoints instance.
   */
  @Override
  public void startJob(ConnApiProto.ApiStartJobReq request, StreamObserver<ConnApiProto.ApiStartJobRes> response) {
    jobEndpoints.startJob(request, response);
  }

  @Override
  public void stopJob(ConnApiProto.ApiStopJobReq request, StreamObserver<ConnApiProto.ApiStopJobRes> responseObserver) {
    jobEndpoints.stopJob(request, responseObserver);
  }

  @Override
  public void getStatus(ConnApiProto.ApiJobStatusReq request, StreamObserver<ConnApiProto.ApiJobStatusRes> responseObserver) {
    jobEndpoints.getStatus(request, responseObserver);
  }

  @Override
  public void listJobs(ConnApiProto.ApiListJobsReq request, StreamObserver<ConnApiProto.ApiJobsStatusesRes> responseObserver) {
    jobEndpoints.listJobs(request, responseObserver);
  }

  @Override
  public void addConfig(ConnApiProto.ApiAddConfigReq request, StreamObserver<ConnApiProto.ApiGetOrAddConfigRes> responseObserver) {
    // When validateOnly is set, the request goes to validateConfig instead of addConfig; both
    // answer with ApiGetOrAddConfigRes, so the reply type does not show a client which path ran.
    if (request.getValidateOnly()) {
      configEndpoints.validateConfig(request, responseObserver);
    } else {
      configEndpoints.addConfig(request, responseObserver);
    }
  }

  @Override
  public void getConfig(ConnApiProto.ApiGetConfigReq request, StreamObserver<ConnApiProto.ApiGetOrAddConfigRes> responseObserver) {
    configEndpoints.getConfig(request, responseObserver);
  }

  @Override
  public void removeConfig(ConnApiProto.ApiRemoveConfigReq request, StreamObserver<ConnApiProto.ApiEmptyRes> responseObserver) {
    configEndpoints.removeConfig(request, responseObserver);
  }

  @Override
  public void updateConfig(ConnApiProto.ApiUpdateConfigReq request, StreamObserver<ConnApiProto.ApiUpdateConfigRes> responseObserver) {
    configEndpoints.updateConfig(request, responseObserver);
  }

  @Override
  public void getConfigs(ConnApiProto.ApiGetConfigsReq request, StreamObserver<ConnApiProto.ApiGetConfigsRes> responseObserver) {
    configEndpoints.getConfigs(request, responseObserver);
  }

  @Override
  public void removeConfigs(ConnApiProto.ApiRemoveConfigsReq request, StreamObserver<ConnApiProto.ApiRemoveConfigsRes> responseObserver) {
    configEndpoints.removeConfigs(request, responseObserver);
  }

  @Override
  public void getInfo(ConnApiProto.ApiInfoReq request, StreamObserver<ConnApiProto.ApiInfoRes> responseObserver) {
    configEndpoints.getInfo(request, responseObserver);
  }

  @Override
  public void getInfos(ConnApiProto.ApiInfosReq request, StreamObserver<ConnApiProto.ApiInfosRes> responseObserver) {
    configEndpoints.getInfos(request, responseObserver);
  }

  /**
   * JobEndpoints handles this call, not ConfigEndpoints, even though it sits among the config
   * calls.
   */
  @Override
  public void finishAllJobs(ConnApiProto.ApiFinishAllJobsReq request, StreamObserver<ConnApiProto.ApiFinishAllJobsRes> responseObserver) {
    jobEndpoints.finishAllJobs(request, responseObserver);
  }

  /**
   * getDb and dropDb both use CrawlDBEndpoints, while deleteContent has its own endpoint.
   */
  @Override
  public void getDb(ConnApiProto.ApiGetDbReq request, StreamObserver<ConnApiProto.ApiGetDbRes> responseObserver) {
    crawlDBEndpoints.getDb(request, responseObserver);
  }

  @Override
  public void dropDb(ConnApiProto.ApiDropDbReq request, StreamObserver<ConnApiProto.ApiEmptyRes> responseObserver) {
    crawlDBEndpoints.dropDb(request, responseObserver);
  }

  @Override
  public void deleteContent(ConnApiProto.ApiDeleteContentReq request, StreamObserver<ConnApiProto.ApiEmptyRes> responseObserver) {
    deleteContentEndpoint.deleteContent(request, responseObserver);
  }

  @Override
  public void getHistory(ConnApiProto.ApiGetHistoryReq request, StreamObserver<ConnApiProto.ApiGetHistoryRes> responseObserver) {
    historyEndpoints.getHistory(request, responseObserver);
  }

  @Override
  public void removeHistory(ConnApiProto.ApiRemoveHistoryReq request, StreamObserver<ConnApiProto.ApiEmptyRes> responseObserver) {
    historyEndpoints.removeHistory(request, responseObserver);
  }

  /**
   * Both ways of building a security filter share one endpoint and reply with the same
   * ApiBuildSecurityFilterRes type.
   */
  @Override
  public void buildSecurityFilter(ConnApiProto.ApiBuildSecurityFilterReq request, StreamObserver<ConnApiProto.ApiBuildSecurityFilterRes> responseObserver) {
    securityFilterEndpoints.buildSecurityFilter(request, responseObserver);
  }

  @Override
  public void buildSecurityFilterFromSubject(ConnApiProto.ApiBuildSecurityFilterFromSubjectReq request, StreamObserver<ConnApiProto.ApiBuildSecurityFilterRes> responseObserver) {
    securityFilterEndpoints.buildSecurityFilterFromSubject(request, responseObserver);
  }

  @Override
  public void suggestConfig(ConnApiProto.SuggestConfigReq request, StreamObserver<ConnApiProto.ApiSuggestConfigRes> observer) {
    suggesterEndpoint.suggestConfig(request, observer);
  }

  @Override
  public void getDirectoryItems(ConnApiProto.ApiGetDirectoryItemsReq request, StreamObserver<ConnApiProto.ApiGetDirectoryItemsRes> responseObserver) {
    // Unlike the other handlers, this method catches any Exception thrown while building the
    // listing and only prints it to standard error; it is not rethrown, and this method itself
    // never writes to responseObserver.
    try {
      directoryItemsEndpoint.getDirectoryListing(request, responseObserver);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The sampling calls use SamplingProto messages rather than ConnApiProto, and getSamples and
   * getSamplesDebug go to separate endpoint objects.
   */
  @Override
  public void getSamples(SamplingProto.Req request, StreamObserver<SamplingProto.Res> responseObserver) {
    samplingEndpoints.getSamples(request, responseObserver);
  }

  @Override
  public void getSamplesDebug(SamplingProto.DebugReq request, StreamObserver<SamplingProto.DebugRes> responseObserver) {
    samplingDebugEndpoints.getSamplesDebug(request, responseObserver);
  }
}
