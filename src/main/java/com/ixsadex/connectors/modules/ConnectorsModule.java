/*
 * Guice module that wires the connector services. The data source manager and store interfaces are
 * bound to their Zk implementations, and the remaining services are bound to themselves, each as
 * one shared instance per injector.
 */
package com.ixsadex.connectors.modules;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.DatasourceConfigurationVersionHelper;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.common.models.Defaults;
import com.ixsadex.connectors.datasource.DataSourceManager;
import com.ixsadex.connectors.datasource.DataSourceStore;
import com.ixsadex.connectors.datasource.ZkDataSourceCache;
import com.ixsadex.connectors.datasource.ZkDataSourceManager;
import com.ixsadex.connectors.datasource.ZkDataSourceStore;
import com.ixsadex.connectors.history.DataSourceHistory;
import com.ixsadex.connectors.manager.ConnectorManagerController;
import com.ixsadex.connectors.plugin.install.blobstore.SystemPluginSynchronizer;
import com.ixsadex.connectors.registry.ConnectorRegistry;
import com.ixsadex.connectors.registry.ConnectorsRegistryMap;
import com.ixsadex.connectors.store.CheckpointStore;

import java.util.HashMap;

import javax.inject.Singleton;

public class ConnectorsModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(SystemPluginSynchronizer.class).in(Singleton.class);

        bind(Defaults.class).in(Singleton.class);

        bind(DataSourceManager.class).to(ZkDataSourceManager.class).in(Singleton.class);
        bind(DataSourceStore.class).to(ZkDataSourceStore.class).in(Singleton.class);
        bind(ZkDataSourceCache.class).in(Singleton.class);
        // Bound to an instance built right here while the module is configured, so it is shared
        // like a singleton without Guice calling its constructor.
        bind(ConnectorManagerController.class).toInstance(new ConnectorManagerController());
        // The anonymous TypeLiteral subclasses keep the generic type arguments that erasure would
        // drop from a plain class literal. Because of that, only requests for exactly
        // ItemStore<Checkpoint> or HashMap<String, Connector> match these bindings.
        bind(new TypeLiteral<ItemStore<Checkpoint>>() {}).to(CheckpointStore.class).in(Singleton.class);
        bind(new TypeLiteral<HashMap<String, Connector>>() {}).to(ConnectorsRegistryMap.class).in(Singleton.class);
        bind(DataSourceHistory.class).in(Singleton.class);
        bind(DatasourceConfigurationVersionHelper.class).in(Singleton.class);
        bind(ConnectorRegistry.class).in(Singleton.class);
    }
}
