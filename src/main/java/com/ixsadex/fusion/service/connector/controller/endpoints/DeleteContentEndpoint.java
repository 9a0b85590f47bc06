package com.ixsadex.fusion.service.connector.controller.endpoints;

import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.service.FusionGenericProxyIndexPipelines;
import com.ixsadex.fusion.service.connector.configuration.ConnectorConfigurationService;
import com.ixsadex.fusion.service.helper.IndexParams;
import com.ixsadex.fusion.service.proto.connector.ConnApiProto;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.Collections;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Deletes a data source's indexed documents by sending a delete-by-query through that source's own
 * index pipeline.
 */
public class DeleteContentEndpoint {

  private static final Logger logger = LogManager.getLogger(DeleteContentEndpoint.class);

  private final ConnectorConfigurationService configurationService;

  private final FusionGenericProxyIndexPipelines genericProxyIndexPipelines;

  @Inject
  public DeleteContentEndpoint(ConnectorConfigurationService configurationService,
                               FusionGenericProxyIndexPipelines genericProxyIndexPipelines) {
    this.configurationService = configurationService;
    this.genericProxyIndexPipelines = genericProxyIndexPipelines;
  }

  /**
   * Deletes all indexed content that came from the given data source, via a delete-by-query sent through
   * the configured index pipeline. Errors are returned to the caller as a gRPC status.
   */
  public void deleteContent(ConnApiProto.ApiDeleteContentReq request, StreamObserver<ConnApiProto.ApiEmptyRes> responseObserver) {
    String configId = request.getConfigId();

    try {

      // Any exception from the lookup or the delete skips onNext and onCompleted and goes to
      // onError instead.
      ConnectorConfig connectorConfig = configurationService.get(configId);

      deleteContent(connectorConfig);

      responseObserver.onNext(ConnApiProto.ApiEmptyRes.getDefaultInstance());

      responseObserver.onCompleted();
    } catch (Exception e) {
      // Status.fromThrowable keeps a gRPC status found in the cause chain and otherwise yields
      // UNKNOWN; the description is replaced by the exception's message.
      responseObserver.onError(Status.fromThrowable(e).withDescription(e.getMessage()).asRuntimeException());
    }
  }

  private void deleteContent(ConnectorConfig config) {
    // Matches every document tagged with this data source id, e.g. id "web1" gives
    // "_lw_data_source_s:web1".
    String deleteQuery = "_lw_data_source_s:" + config.getId();
    PipelineDocument pipelineDocument = PipelineDocument.newDeleteByQuery(deleteQuery, true);
    // The query goes as a single document into the config's collection and pipeline, with default
    // index params and no extra headers.
    FusionValueResponse<Response> response = genericProxyIndexPipelines.addDocument(config.getCollectionId(), config.getPipelineId(),
        IndexParams.builder().build(), Collections.singletonList(pipelineDocument), Collections.emptyMap()
    );
    // The status code is logged; an error response is reported to the caller as an error, except
    // NullResponse, which the pipeline gives for a delete answered without a body.
    logger.info("Deleted document through index pipeline, id {} - status response: {}", config.getId(), response.getStatus().getStatusCode
        ());
    if (response.hasError() && !Errors.NullResponse.equals(response.getError().getErrorType())) {
      throw new RuntimeException("Delete-by-query through index pipeline failed for data source " + config.getId()
          + " with status " + response.getStatus().getStatusCode());
    }
  }
}
