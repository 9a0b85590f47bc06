/*
 * Builds and owns a Governator-managed Guice injector from a list of modules, backed by an Apollo
 * configuration created with each instance. init builds a LifecycleInjector whose bootstrap module
 * exposes that configuration to Governator and installs WhenReadyModule, then keeps the lifecycle
 * manager and injector. start and close go through the lifecycle manager, so init must run first.
 * Closing also stops loading in any dynamic configuration, descending recursively through
 * aggregated configurations.
 */
package com.ixsadex.apollo.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Binder;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.config.ApolloConfigurationFactory;
import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.DynamicConfiguration;
import com.netflix.governator.configuration.ArchaiusConfigurationProvider;
import com.netflix.governator.guice.BootstrapBinder;
import com.netflix.governator.guice.BootstrapModule;
import com.netflix.governator.guice.LifecycleInjector;
import com.netflix.governator.lifecycle.LifecycleManager;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;

public class SimpleFusionGuiceContext implements Closeable {
  /**
   * Either the caller's list, stored as given, or the result of defaultModules().
   */
  final List<? extends Module> modules;
  protected Injector injector;
  protected LifecycleManager lifecycleManager;

  public SimpleFusionGuiceContext(List<? extends Module> modules) {
    this.modules = modules;
  }

  public SimpleFusionGuiceContext() {
    this.modules = defaultModules();
  }


  /**
   * Field initializers run before either constructor body, so each context creates its own
   * configuration. That configuration already exists when getBootstrapModule is called.
   */
  protected AbstractConfiguration config = new ApolloConfigurationFactory().createConfiguration();

  /**
   * The single default module eagerly creates the ZooKeeper configuration, Curator and
   * configuration components when the injector is built. It also binds one shared ObjectMapper
   * from ObjectMapperFactory.
   */
  public static List<? extends Module> defaultModules() {
    List<Module> list = new ArrayList<>();
    list.add(new Module() {
      @Override
      public void configure(Binder binder) {
        binder.bind(ZooKeeperConfigurationComponent.class).asEagerSingleton();
        binder.bind(CuratorComponent.class).asEagerSingleton();

        binder.bind(ObjectMapper.class).toInstance(ObjectMapperFactory.create());
        binder.bind(ConfigurationComponent.class).asEagerSingleton();
      }
    });
    return list;
  }

  protected BootstrapModule getBootstrapModule() {
    // Governator resolves configuration values from this context's config through the provider.
    ArchaiusConfigurationProvider provider = ArchaiusConfigurationProvider.builder()
      .withConfigurationManager(config)
      .build();
    return new BootstrapModule() {
      @Override
      public void configure(BootstrapBinder binder) {
        binder.bindConfigurationProvider().toInstance(provider);
        // Installed at bootstrap, so WhenReadyModule's event bus and injection listener exist for
        // every module in the list.
        binder.install(new WhenReadyModule());
      }
    };
  }

  public Injector init() {

    final LifecycleInjector lifecycleInjector = LifecycleInjector.builder()
      .withBootstrapModule(getBootstrapModule())
      .withModules(modules)
      .build();
    // Both are kept on the instance; start and close dereference lifecycleManager, which stays
    // null until init runs.
    lifecycleManager = lifecycleInjector.getLifecycleManager();
    injector = lifecycleInjector.createInjector();
    return injector;
  }

  public void start() throws Exception {
    lifecycleManager.start();
  }

  public void stop() {
    close();
  }

  @Override
  public void close() {
    // The lifecycle is closed before configuration loading is stopped. Calling close before init
    // throws NullPointerException.
    lifecycleManager.close();
    stopConfiguration(config);
  }

  private void stopConfiguration(Configuration config) {
    if (config instanceof DynamicConfiguration) {
      ((DynamicConfiguration) config).stopLoading();
    }

    // Recursion reaches nested members. For example, an aggregate holding a DynamicConfiguration
    // and another aggregate has loading stopped at both levels.
    if (config instanceof AggregatedConfiguration) {
      for (AbstractConfiguration configuration : ((AggregatedConfiguration) config).getConfigurations()) {
        stopConfiguration(configuration);
      }
    }
  }

  /**
   * Returns the live configuration object, not a copy.
   */
  public AbstractConfiguration getConfiguration() {
    return config;
  }
}
