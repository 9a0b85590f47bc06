/*
 * Handles two gRPC calls about a connector config's crawl database, and both first look up the
 * config. getDb counts items, in total and per state, in the config's job-state Solr collection
 * when that collection exists. dropDb clears the store the data store factory creates for the
 * config. Any exception inside their try blocks, including NOT_FOUND from the lookup, goes to the
 * observer's onError, with the exception message as the description.
 */
package com.ixsadex.fusion.service.connectors.job.endpoints;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Checkpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Delete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Skip;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlItem;
import com.ixsadex.fusion.connector.plugin.ext.store.ConnectorDataStore;
import com.ixsadex.fusion.connector.plugin.ext.store.ConnectorDataStoreFactory;
import com.ixsadex.fusion.proto.connectors.service.api.JobsApiProtos;
import com.ixsadex.fusion.service.FusionCollections;
import com.ixsadex.fusion.service.FusionSolrProxy;
import com.ixsadex.fusion.service.client.connectors.ObjectProtosConverter;
import com.ixsadex.fusion.service.connectors.api.config.ConnectorConfigService;
import com.ixsadex.fusion.service.connectors.api.exceptions.ServiceException;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * The crawl DB of a connector config: what is known about it, and clearing it so the next job
 * crawls everything anew.
 */
public class CrawlDBEndpoint {

  /** The states a crawl DB item takes (ConnectorStoreItem.updateState keeps the message's simple class name). */
  private static final List<Class<?>> STATES = Arrays.asList(FetchInput.class, Document.class, Skip.class,
      com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error.class, Checkpoint.class, Delete.class, AccessControlItem.class);

  private final ConnectorConfigService configService;
  private final ConnectorDataStoreFactory dataStoreFactory;
  private final FusionCollections collections;
  private final FusionSolrProxy solr;

  @Inject
  public CrawlDBEndpoint(ConnectorConfigService configService, ConnectorDataStoreFactory dataStoreFactory,
                         FusionClient fusionClient) {
    this.configService = configService;
    this.dataStoreFactory = dataStoreFactory;
    // Both Solr helpers are built once from the same client and reused for every request.
    this.collections = new FusionCollections(fusionClient);
    this.solr = new FusionSolrProxy(fusionClient);
  }

  public void getDb(JobsApiProtos.GetDbReq request, StreamObserver<JobsApiProtos.GetDbRes> observer) {
    try {
      ConnectorConfig<?> config = config(request.getConfigId());
      Map<String, Object> stats = new LinkedHashMap<>();
      stats.put("configId", config.id());
      stats.put("type", config.type());
      // the Solr collection that SolrConnectorStoreBackend keeps the config's items in, once a job made it
      String collection = String.format("%s_job_state", config.id());
      // Without the collection, the response holds only configId and type, with no count and no
      // states.
      if (collections.collectionExists(collection)) {
        stats.put("collection", collection);
        // The total uses a match-all query with no filter query.
        stats.put("count", solr.getCount(collection, "*:*", null));
        Map<String, Object> states = new LinkedHashMap<>();
        // Each of the seven STATES gets its own count query, filtered on state_s by the state's
        // simple name; an item in state Document counts under "Document". The map keeps the order
        // of STATES.
        for (Class<?> state : STATES) {
          states.put(state.getSimpleName(), solr.getCount(collection, "*:*",
              String.format("{!field f=state_s}%s", state.getSimpleName())));
        }
        stats.put("states", states);
      }
      // The stats map is converted to the response's stats object, sent as a single message, and
      // the call is completed.
      observer.onNext(JobsApiProtos.GetDbRes.newBuilder()
          .setStats(ObjectProtosConverter.toValue(stats).getObject()).build());
      observer.onCompleted();
    } catch (Exception e) {
      // Status.fromThrowable keeps the code of a gRPC status exception such as a ServiceException
      // and gives UNKNOWN for any other exception. The description is then replaced by the
      // exception's message.
      observer.onError(Status.fromThrowable(e).withDescription(e.getMessage()).asRuntimeException());
    }
  }

  /**
   * Clears the config's crawl DB; the config itself is kept.
   */
  public void dropDb(JobsApiProtos.DropDbReq request, StreamObserver<JobsApiProtos.DropDbRes> observer) {
    try {
      // The config lookup runs first, so an unknown id fails with NOT_FOUND before any store is
      // created.
      ConnectorDataStore store = dataStoreFactory.create(config(request.getConfigId()));
      // If clear fails, the exception reaches the observer as an error and no response message is
      // sent.
      store.clear();
      observer.onNext(JobsApiProtos.DropDbRes.getDefaultInstance());
      observer.onCompleted();
    } catch (Exception e) {
      observer.onError(Status.fromThrowable(e).withDescription(e.getMessage()).asRuntimeException());
    }
  }

  /**
   * A null from the config service becomes NOT_FOUND naming the id; id "web-1" gives
   * "Configuration 'web-1' does not exist.".
   */
  private ConnectorConfig<?> config(String configId) {
    ConnectorConfig<?> config = configService.get(configId);
    if (config == null) {
      throw ServiceException.notFound(String.format("Configuration '%s' does not exist.", configId));
    }
    return config;
  }
}
