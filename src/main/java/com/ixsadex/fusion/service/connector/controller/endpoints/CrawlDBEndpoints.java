/*
 * Handles calls on a connector config's crawl database, which is held in an Ignite-backed data
 * store. dropDb loads the config by id and builds an IgniteStore from it with the shared Ignite
 * node, cache config factory and circuit breaker. It then clears the store and answers with an
 * empty response or a gRPC status error.
 */
package com.ixsadex.fusion.service.connector.controller.endpoints;

import com.ixsadex.fusion.connector.datastore.ignite.IgniteCacheConfigFactory;
import com.ixsadex.fusion.connector.datastore.ignite.IgniteStore;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.store.ConnectorDataStore;
import com.ixsadex.fusion.ignite.support.ConnectorIgniteNode;
import com.ixsadex.fusion.service.connector.configuration.ConnectorConfigurationService;
import com.ixsadex.fusion.service.proto.connector.ConnApiProto;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import javax.inject.Inject;

import net.jodah.failsafe.CircuitBreaker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CrawlDBEndpoints
{
    private static final Logger logger = LogManager.getLogger(CrawlDBEndpoints.class);
    private final ConnectorConfigurationService configurationService;
    private final ConnectorIgniteNode connectorIgniteNode;
    private final IgniteCacheConfigFactory cacheConfigFactory;
    /**
     * Handed to every IgniteStore built here, so all stores created by these endpoints share this
     * breaker.
     */
    private final CircuitBreaker circuitBreaker;

    @Inject
    public CrawlDBEndpoints(
            final ConnectorConfigurationService configurationService,
            final ConnectorIgniteNode connectorIgniteNode,
            final IgniteCacheConfigFactory cacheConfigFactory,
            final CircuitBreaker circuitBreaker)
    {
        this.configurationService = configurationService;
        this.connectorIgniteNode = connectorIgniteNode;
        this.cacheConfigFactory = cacheConfigFactory;
        this.circuitBreaker = circuitBreaker;
    }


    public void getDb(final ConnApiProto.ApiGetDbReq request, final StreamObserver<ConnApiProto.ApiGetDbRes> responseObserver)
    {
        responseObserver.onCompleted();
    }

    public void dropDb(final ConnApiProto.ApiDropDbReq request, final StreamObserver<ConnApiProto.ApiEmptyRes> responseObserver)
    {
        final String configId = request.getConfigId();
        try{
            // A config that cannot be loaded ends the call through the catch below, before any
            // store is built.
            final ConnectorConfig connectorConfig = configurationService.get(configId);
            // A new store object is built for each request. Clearing it empties the crawl data but
            // leaves the config in place, unlike removeConfig, which deletes the config and
            // destroys its store.
            final ConnectorDataStore store = new IgniteStore(connectorConfig, connectorIgniteNode, cacheConfigFactory, circuitBreaker);
            store.clear();
            responseObserver.onNext(ConnApiProto.ApiEmptyRes.getDefaultInstance());
            responseObserver.onCompleted();
        } catch(Exception e){
            // Status.fromThrowable uses a status found in the exception's cause chain, or UNKNOWN
            // if there is none; the exception message replaces the status description.
            responseObserver.onError(Status.fromThrowable(e).withDescription(e.getMessage()).asRuntimeException());
        }
    }
}
