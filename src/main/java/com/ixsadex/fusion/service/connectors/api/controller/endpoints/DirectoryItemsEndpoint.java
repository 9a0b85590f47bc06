/*
 * Answers a directory-listing API call by loading the stored connector configuration named in the
 * request, sending a directory-items call to a plugin of that configuration's type, and streaming
 * the plugin's items back to the caller as one response. getDirectoryListing drives the whole flow
 * and uses getConfigurationByDsId to resolve the configuration through ConnectorConfigService.
 * Exceptions raised in any step reach the caller through onError rather than being thrown.
 */
package com.ixsadex.fusion.service.connectors.api.controller.endpoints;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.api.ApiProtos;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;
import com.ixsadex.fusion.service.connectors.api.config.ConnectorConfigService;
import com.ixsadex.fusion.service.connectors.api.exceptions.ServiceException;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;

import io.grpc.stub.StreamObserver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryItemsEndpoint {

  private static final Logger logger = LoggerFactory.getLogger(DirectoryItemsEndpoint.class);

  /**
   * Registry of connected plugin streams, looked up by connector type when a call is sent and one
   * reply is awaited.
   */
  private final ConnectorServerStreamObserverRegistry activePlugins;
  private final ConnectorConfigService configurationService;

  @Inject
  public DirectoryItemsEndpoint(ConnectorServerStreamObserverRegistry activePlugins, ConnectorConfigService connectorConfigurationService) {
    this.activePlugins = activePlugins;
    this.configurationService = connectorConfigurationService;
  }

  public void getDirectoryListing(ApiProtos.GetDirectoryItemsReq request, StreamObserver<ApiProtos.GetDirectoryItemsRes> responseObserver) {

    // A fresh random id per API call, set on the ApiCall that goes to the plugin.
    final String requestId = UUID.randomUUID().toString();
    try {
      final ConnectorConfig config = getConfigurationByDsId(request.getConfigId());
      // The configuration's type picks which plugin receives the call in sendAndGetOne below.
      String type = config.type();

      // The plugin gets the full configuration, with its properties converted from the raw
      // property map, not just the id.
      final CommonProtos.ConnectorConfig connectorConfig = CommonProtos.ConnectorConfig.newBuilder()
          .setType(config.type())
          .setId(config.id())
          .setParserId(config.parserId())
          .setProperties(ConfigConverter.convert(config.properties()._data()))
          .build();

      // Limit, path, maximum wait and page start are copied unchanged from the API request; this
      // builder is what setDirectoryItemsReq receives below.
      PluginProtos.DirectoryItemsReq.Builder PluginDirReqBuilder = PluginProtos.DirectoryItemsReq.newBuilder();
      PluginDirReqBuilder
          .setConnectorConfig(connectorConfig)
          .setConfigId(request.getConfigId())
          .setLimit(request.getLimit())
          .setPath(request.getPath())
          .setMaxWaitTimeMs(request.getMaxWaitTimeMs())
          .setPageStart(request.getPageStart())
          .build();

      final PluginProtos.ApiCall directoryItemsRequest = PluginProtos.ApiCall.newBuilder()
          .setRequestId(requestId)
          .setDirectoryItemsReq(PluginDirReqBuilder)
          .build();


      // Holds the plugin's result keyed by configuration id, so the lookup below decides which
      // branch is taken.
      Map<String, CommonProtos.DirectoryItems> directoryItemsResult = new HashMap<>();

      final CommonProtos.ConnectorConfig finalConfig = ConfigConverter.toConnectorConfigProto(config);

      // Sends the call to a plugin of the configuration's type and takes a single PluginCall
      // reply, whose DirectoryItemsRes carries the listing.
      final PluginProtos.PluginCall directoryItemsResponse = activePlugins.sendAndGetOne(type, directoryItemsRequest);
      directoryItemsResult.put(finalConfig.getId(), directoryItemsResponse.getDirectoryItemsRes().getResults());
      logger.info("Response from client: [{}]", directoryItemsResponse.getDirectoryItemsRes().getResults());


      CommonProtos.DirectoryItems directoryItemsResults = directoryItemsResult.get(config.id());


      ApiProtos.GetDirectoryItemsRes.Builder builder = ApiProtos.GetDirectoryItemsRes.newBuilder();

      // With nothing stored under config.id(), the caller gets a response whose results field is
      // unset.
      if (directoryItemsResults == null) {
        responseObserver.onNext(
            builder.build()
        );
      } else {
        CommonProtos.DirectoryItems.Builder directoryItems = CommonProtos.DirectoryItems.newBuilder();


        // Every item from the plugin is copied in order. For example, 3 items returned for a
        // request with limit 50 give a response with those 3 items, limit 50 taken from the
        // request, and the plugin's next-page value.
        for (int i = 0; i < directoryItemsResults.getDirItemList().size(); i++) {
          CommonProtos.DirectoryItem directoryItem = directoryItemsResults.getDirItemList().get(i);
          directoryItems = directoryItems.addDirItem(directoryItem);
        }

         responseObserver.onNext(
            builder.setResults(directoryItems.setLimit(request.getLimit()).setNextPage(directoryItemsResults.getNextPage())).build()

        );


      }
      // Reached from both branches, so exactly one onNext precedes completion.
      responseObserver.onCompleted();
    } catch (Exception e) {
      // This includes the ServiceException from the configuration lookup, which the caller
      // receives as a stream error.
      responseObserver.onError(e);
    }
  }

  /**
   * The configuration is fetched twice by id: the first copy, converted to proto, feeds the type
   * log and the id and collection in the error message. Only a failure in the second fetch is
   * wrapped as an invalid-argument ServiceException; a failure in the first fetch or its
   * conversion propagates as is.
   */
  private ConnectorConfig getConfigurationByDsId(String dsId) {

    final  CommonProtos.ConnectorConfig connConfiguration = ConfigConverter.toConnectorConfigProto(configurationService.get(dsId));

    ConnectorConfig redactedEntry = null;


    try {

      logger.info("The type is: {}", connConfiguration.getType());

      redactedEntry = configurationService.get(dsId);

      return  redactedEntry;

    } catch (Exception ex) {
      String error = String.format("Unable to redact entry with id '%s' in collection name '%s' ", connConfiguration.getId(), connConfiguration.getCollectionId());
      throw ServiceException.invalidArgument(error, ex);
    }
  }
}
