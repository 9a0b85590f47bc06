/*
 * Creates Ignite-backed connector data stores. Each call to create builds a new IgniteStore for
 * the given config. Every store shares the injected Ignite node, the cache config factory and the
 * circuit breaker.
 */
package com.ixsadex.fusion.service.connectors.job.factory;

import com.ixsadex.fusion.connector.datastore.ignite.IgniteCacheConfigFactory;
import com.ixsadex.fusion.connector.datastore.ignite.IgniteStore;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.ext.store.ConnectorDataStore;
import com.ixsadex.fusion.connector.plugin.ext.store.ConnectorDataStoreFactory;
import com.ixsadex.fusion.ignite.support.ConnectorIgniteNode;

import javax.inject.Inject;

import net.jodah.failsafe.CircuitBreaker;

public class IgniteDataStoreFactory implements ConnectorDataStoreFactory {

  private final ConnectorIgniteNode connectorIgniteNode;
  private final IgniteCacheConfigFactory igniteCacheConfigFactory;
  private final CircuitBreaker circuitBreaker;

  @Inject
  public IgniteDataStoreFactory(ConnectorIgniteNode connectorIgniteNode,
                                IgniteCacheConfigFactory igniteCacheConfigFactory,
                                CircuitBreaker circuitBreaker) {
    this.connectorIgniteNode = connectorIgniteNode;
    this.igniteCacheConfigFactory = igniteCacheConfigFactory;
    this.circuitBreaker = circuitBreaker;
  }

  @Override
  public ConnectorDataStore create(ConnectorConfig<?> connectorConfig) {
    // The raw cast drops the config's wildcard type. The injected cache config factory decides how
    // the store's caches are configured.
    return new IgniteStore((ConnectorConfig) connectorConfig, connectorIgniteNode, igniteCacheConfigFactory, circuitBreaker);
  }
}
