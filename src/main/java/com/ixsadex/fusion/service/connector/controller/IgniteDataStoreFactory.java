/*
 * Creates a connector data store backed by an Ignite node for each connector config. Every store
 * it builds shares the same injected node, cache-config factory and circuit breaker.
 */
package com.ixsadex.fusion.service.connector.controller;

import com.ixsadex.fusion.connector.datastore.ignite.IgniteCacheConfigFactory;
import com.ixsadex.fusion.connector.datastore.ignite.IgniteStore;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.store.ConnectorDataStore;
import com.ixsadex.fusion.connector.plugin.api.store.ConnectorDataStoreFactory;
import com.ixsadex.fusion.ignite.support.ConnectorIgniteNode;

import javax.inject.Inject;

import net.jodah.failsafe.CircuitBreaker;

public class IgniteDataStoreFactory implements ConnectorDataStoreFactory {

  private final ConnectorIgniteNode connectorIgniteNode;
  private final IgniteCacheConfigFactory igniteCacheConfigFactory;
  private final CircuitBreaker circuitBreaker;

  @Inject
  public IgniteDataStoreFactory(
      ConnectorIgniteNode connectorIgniteNode,
      IgniteCacheConfigFactory igniteCacheConfigFactory,
      CircuitBreaker circuitBreaker
  ) {
    this.connectorIgniteNode = connectorIgniteNode;
    this.igniteCacheConfigFactory = igniteCacheConfigFactory;
    this.circuitBreaker = circuitBreaker;
  }

  @Override
  public ConnectorDataStore create(ConnectorConfig<?> connectorConfig) {
    // The raw cast drops the wildcard type argument so the config fits the store's constructor;
    // each call returns a new store object.
    return new IgniteStore((ConnectorConfig) connectorConfig, connectorIgniteNode, igniteCacheConfigFactory, circuitBreaker);
  }
}
