/*
 * Binds the configuration services for Guice: interfaces go to their plugin-backed and default
 * implementations. The cache, store, reader, writer, unredactor and validator are eager
 * singletons, so each is built once when the injector is created.
 */
package com.ixsadex.fusion.service.connectors.api.config;

import com.google.inject.AbstractModule;
import com.ixsadex.fusion.service.connectors.api.schema.PluginSchemaRegistry;
import com.ixsadex.fusion.service.connectors.api.schema.SchemaRegistry;

public class ConfigModule extends AbstractModule {

  @Override
  protected void configure() {
    bind(SchemaRegistry.class).to(PluginSchemaRegistry.class).asEagerSingleton();
    bind(ConnectorConfigService.class).to(DefaultConfigService.class).asEagerSingleton();
    bind(ConfigUnRedactor.class).asEagerSingleton();
    bind(ConfigStore.class).asEagerSingleton();
    bind(ConfigCache.class).asEagerSingleton();
    bind(ConfigItemWriter.class).asEagerSingleton();
    bind(ConfigItemReader.class).asEagerSingleton();
    bind(ConnectorConfigValidator.class).asEagerSingleton();
  }
}
