/*
 * Serves a directory-listing request for one data source by sending a plugin call to an active
 * plugin of the same connector type and relaying its reply. It loads the configuration through
 * getConfigurationByDsId and wraps it, together with the caller's path, limit, page start and wait
 * time, in an ApiCall tagged with a fresh request id. The registry routes that call by type and
 * returns one PluginCall reply. The reply's directory items are copied into the API response with
 * the requested limit and the plugin's next-page marker. Any exception ends the stream through
 * onError instead.
 */
package com.ixsadex.fusion.service.connector.controller.endpoints;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;
import com.ixsadex.fusion.service.connector.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.connector.configuration.ConnectorConfigurationService;
import com.ixsadex.fusion.service.exception.GrpcServiceException;
import com.ixsadex.fusion.service.proto.connector.ConnApiProto;
import com.ixsadex.fusion.service.proto.connector.ConnectorCommonProto;
import com.ixsadex.fusion.service.spi.ServiceContext;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DirectoryItemsEndpoint {

  private static final Logger logger = LogManager.getLogger(DirectoryItemsEndpoint.class);

  private final ConnectorServerStreamObserverRegistry activePlugins;

  private final ConnectorConfigurationService configurationService;

  @Inject
  public DirectoryItemsEndpoint(ConnectorServerStreamObserverRegistry activePlugins,
                                ServiceContext serviceContext,
                                ConnectorConfigurationService connectorConfigurationService) {
    this.activePlugins = activePlugins;
    this.configurationService = connectorConfigurationService;
  }


  public void getDirectoryListing(ConnApiProto.ApiGetDirectoryItemsReq request, StreamObserver<ConnApiProto.ApiGetDirectoryItemsRes> responseObserver) {
    // Each request gets a new random UUID, carried as the request id on the ApiCall sent to the
    // plugin.
    String requestId = UUID.randomUUID().toString();

    try {
      // This config is the one returned by configurationService.redact, so its properties, not
      // those of the raw stored entry, are what the plugin receives.
      ConnectorConfig config = getConfigurationByDsId(request.getConfigId());
      String type = config.getType();
      ConnectorCommonProto.ConnectorConfig connectorConfig = ConnectorCommonProto.ConnectorConfig.newBuilder()
          .setType(config.getType())
          .setId(config.getId())
          .setParserId(config.getParserId())
          .setProperties(ConfigConverter.convert(config.getProperties()._data())).build();
      ConnApiProto.PluginDirectoryItemsReq.Builder PluginDirReqBuilder = ConnApiProto.PluginDirectoryItemsReq.newBuilder();

      // The builder itself, not the result of this build(), is what setDirectoryItemsReq takes
      // below; it is built again there.
      PluginDirReqBuilder.setConnectorConfig(connectorConfig)
          .setConfigId(request.getConfigId())
          .setLimit(request.getLimit())
          .setPath(request.getPath())
          .setMaxWaitTimeMs(request.getMaxWaitTimeMs())
          .setPageStart(request.getPageStart())
          .build();

      ConnApiProto.ApiCall directoryItemsRequest = ConnApiProto.ApiCall.newBuilder()
          .setRequestId(requestId)
          .setDirectoryItemsReq(PluginDirReqBuilder)
          .build();

      Map<String, ConnApiProto.DirectoryItems> directoryItemsResult = new HashMap<>();

      ConnectorCommonProto.ConnectorConfig finalConfig = ConfigConverter.toProtoConnectorConfig(config);
      // Routes the call by connector type through the registry and takes a single reply, whose
      // directoryItemsRes field holds the listing.
      ConnApiProto.PluginCall directoryItemsResponse = activePlugins.sendAndGetOne(type, directoryItemsRequest);
      // The result is stored under the id from finalConfig and read back under config.getId() just
      // below.
      directoryItemsResult.put(finalConfig.getId(), directoryItemsResponse.getDirectoryItemsRes().getResults());
      logger.info("Response from client: [{}]", directoryItemsResponse.getDirectoryItemsRes().getResults());
      ConnApiProto.DirectoryItems directoryItemsResults = directoryItemsResult.get(config.getId());
      ConnApiProto.ApiGetDirectoryItemsRes.Builder builder = ConnApiProto.ApiGetDirectoryItemsRes.newBuilder();

    // When nothing is stored under config.getId(), an empty response is sent, and onCompleted
    // still follows.
    if(directoryItemsResults == null){

      responseObserver.onNext(builder.build());
    }
      else {

      ConnApiProto.DirectoryItems.Builder directoryItems = ConnApiProto.DirectoryItems.newBuilder();

      // Items are copied one by one in plugin order; the limit echoed back comes from the request,
      // while nextPage comes from the plugin's results.
      for(int i = 0; i < directoryItemsResults.getDirItemList().size(); i++){
        ConnApiProto.DirectoryItem directoryItem = directoryItemsResults.getDirItemList().get(i);

        directoryItems = directoryItems.addDirItem(directoryItem);

      }
        responseObserver.onNext(builder.setResults(directoryItems.setLimit(request.getLimit()).setNextPage(directoryItemsResults.getNextPage())).build());

      }

      responseObserver.onCompleted();

    }

    catch(Exception e) {
      // The raw exception goes to onError without being wrapped in a gRPC Status first.
      responseObserver.onError(e);
    }
  }

  /**
   * The stored entry is loaded first only for its type, id and collection id, which feed the log
   * line and the error message. The method then returns what redact gives for the same id. A
   * failure inside redact is passed to GrpcServiceException with INVALID_ARGUMENT, while a failure
   * in the first get call propagates unchanged.
   */
  private ConnectorConfig getConfigurationByDsId(String dsId) throws Exception {

    ConnectorCommonProto.ConnectorConfig connConfiguration = ConfigConverter.toProtoConnectorConfig(configurationService.get(dsId));

    ConnectorConfig redactedEntry = null;
    try {
      logger.info("The type is: {}", connConfiguration.getType());
      redactedEntry = configurationService.redact(dsId);
    } catch (Exception e) {
      String msg = String.format("Unable to redact entry with id '%s' in collection name '%s' ", connConfiguration.getId(), connConfiguration
          .getCollectionId());
      GrpcServiceException.logAndthrowGrpcRuntimeException(logger, Status.INVALID_ARGUMENT, msg, e);
    }
    return redactedEntry;
  }
}
