/*
 * Wraps a ConnectorPlugin and the type string it is registered under. Metadata calls are answered
 * from the plugin. Validation and config-suggester components come from a new Guice injector on
 * each request. The root schema is derived once, from the plugin's config class; the version and
 * phases are read from the plugin on every call.
 */
package com.ixsadex.fusion.connector.plugin.api;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.ixsadex.fusion.connector.plugin.api.component.ConnectorComponentFactory;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorMetadata;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.suggester.ConfigSuggesterComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.schema.ModelGenerator;
import com.ixsadex.fusion.schema.SchemaGenerator;
import com.ixsadex.fusion.schema.types.RootSchemaType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A connector as a plugin defines it (see {@link ConnectorPlugin}), under the type it registers
 * with. Its components are created by Guice, with the connector config bound both as
 * ConnectorConfig and as the plugin's own config interface.
 */
public class Connector implements ConnectorMetadata {

  private final ConnectorPlugin plugin;
  private final String type;
  private final RootSchemaType schema;

  public Connector(ConnectorPlugin plugin, String type) {
    this.plugin = plugin;
    this.type = type;
    // Computed once here, so getSchema returns the same schema object on every call without
    // generating it again.
    this.schema = SchemaGenerator.rootSchema(plugin.getConfigClass());
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public String getVersion() {
    return plugin.getMetadata().getVersion();
  }

  @Override
  public RootSchemaType getSchema() {
    return schema;
  }

  public List<ConnectorPlugin.FetcherDef> getFetcherDefs() {
    return plugin.getFetcherDefs();
  }

  @Override
  public List<Phase> getPhases() {
    // One phase per fetcher def, in the order the plugin lists its defs; a new list is built on
    // each call.
    return plugin.getFetcherDefs().stream().map(ConnectorPlugin.FetcherDef::getPhase).collect(Collectors.toList());
  }

  @Override
  public boolean concurrentFetchers() {
    return plugin.concurrentFetchers();
  }

  public ConnectorPlugin getPlugin() {
    return plugin;
  }

  public ConnectorComponentFactory getFactory() {
    // Each factory method builds a new injector, and Guice singletons are per injector, so two
    // calls never share singleton instances from the plugin's modules.
    return new ConnectorComponentFactory() {
      @Override
      public Optional<ConfigSuggesterComponent> newConfigSuggester() {
        // Suggesters get no config: passing null makes injector skip the config bindings, so a
        // suggester can only inject ConnectorConfig if its own modules bind it.
        return plugin.getConfigSuggester()
            .map(def -> injector(null, def.getModules()).getInstance(def.getComponentClass()));
      }

      @Override
      public Optional<ValidationComponent> newValidationComponent(ConnectorConfig<?> config) {
        return plugin.getValidator()
            .map(def -> injector(config, def.getModules()).getInstance(def.getComponentClass()));
      }
    };
  }

  /**
   * An injector with the plugin's modules and, when given, the config bound as ConnectorConfig and
   * as the plugin's config interface.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Injector injector(ConnectorConfig<?> config, List<Module> modules) {
    // Copied so that adding the config module below leaves the caller's list unchanged.
    List<Module> all = new ArrayList<>(modules);
    if (config != null) {
      final Class configClass = plugin.getConfigClass();
      // Raw types let a model of any plugin config interface be bound under its own class below;
      // the typed model is generated from the config's raw data.
      final ConnectorConfig typed = (ConnectorConfig) ModelGenerator.generate(configClass, config._data());
      all.add(new AbstractModule() {
        @Override
        protected void configure() {
          bind(ConnectorConfig.class).toInstance(typed);
          // When the plugin's config class is ConnectorConfig itself, binding it a second time
          // would bind the same key twice and Guice would fail to create the injector.
          if (configClass != ConnectorConfig.class) {
            bind(configClass).toInstance(typed);
          }
        }
      });
    }
    return Guice.createInjector(all);
  }
}
