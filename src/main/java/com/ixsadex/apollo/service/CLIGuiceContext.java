/*
 * Builds and owns a Governator lifecycle injector for the command-line tool. The default modules
 * bind each @Command class found in the command package into a multibound set of Action. They also
 * bind the ZooKeeper, Curator and configuration components as eager singletons, plus an
 * ObjectMapper. The bootstrap module hands the configuration created with this object to
 * Governator through an Archaius provider and installs WhenReadyModule. init must run before
 * start, stop or close, because only init sets lifecycleManager; close shuts down the lifecycle
 * and then stops dynamic loading throughout the configuration tree.
 */
package com.ixsadex.apollo.service;

import com.google.common.collect.Sets;
import com.google.inject.Binder;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.multibindings.Multibinder;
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
import com.netflix.governator.lifecycle.ClasspathScanner;
import com.netflix.governator.lifecycle.LifecycleManager;

import java.io.Closeable;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.felix.gogo.commands.Action;
import org.apache.felix.gogo.commands.Command;
import com.fasterxml.jackson.databind.ObjectMapper;

public class CLIGuiceContext implements Closeable {

  final List<? extends Module> modules;
  protected Injector injector;
  protected LifecycleManager lifecycleManager;

  public CLIGuiceContext(List<? extends Module> modules) {
    this.modules = modules;
  }

  public CLIGuiceContext() {
    this.modules = defaultModules();
  }

  /**
   * Field initializers run before either constructor body, so the configuration exists no matter
   * which constructor is used.
   */
  protected AbstractConfiguration config = new ApolloConfigurationFactory().createConfiguration();

  public static List<? extends Module> defaultModules() {
    List<Module> list = new ArrayList<Module>();
    list.add(new Module() {
      @Override
      public void configure(Binder binder) {
        List<Class<? extends Annotation>> annotations = new ArrayList<>(1);
        annotations.add(Command.class);
        // Scanning is limited to the command package; each class found becomes one binding in the
        // Action set, so injecting Set<Action> yields one instance per command.
        ClasspathScanner scanner = new ClasspathScanner(Sets.newHashSet("com.ixsadex.apollo.command"), annotations);
        Set<Class<?>> classes = scanner.getClasses();
        Multibinder<Action> multibinder = Multibinder.newSetBinder(binder, Action.class);
        for (Class<?> aClass : classes) {
            multibinder.addBinding().to((Class<? extends Action>) aClass);
        }
      }
    });
    list.add(new Module() {
      @Override
      public void configure(Binder binder) {
        // Eager singletons are created as soon as the injector is built, not on first use.
        binder.bind(ZooKeeperConfigurationComponent.class).asEagerSingleton();
        binder.bind(CuratorComponent.class).asEagerSingleton();
        binder.bind(ObjectMapper.class).toInstance(ObjectMapperFactory.create());
        binder.bind(ConfigurationComponent.class).asEagerSingleton();
      }
    });
    return list;
  }

  protected BootstrapModule getBootstrapModule() {
    // Wraps the same config instance that close later stops, so Governator and shutdown work on
    // one configuration.
    final ArchaiusConfigurationProvider provider = ArchaiusConfigurationProvider.builder().withConfigurationManager(config).build();

    return new BootstrapModule() {
      @Override
      public void configure(BootstrapBinder binder) {
        binder.bindConfigurationProvider().toInstance(provider);
        binder.install(new WhenReadyModule());
      }

    };
  }

  public Injector init() {
    LifecycleInjector li = LifecycleInjector.builder()
            .withBootstrapModule(getBootstrapModule())
            .withModules(this.modules)
            .build();
    // The lifecycle manager is taken from the builder before the injector is created; start and
    // close depend on this field.
    lifecycleManager = li.getLifecycleManager();
    injector = li.createInjector();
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
    lifecycleManager.close();
    stopConfiguration(config);
  }

  /**
   * Walks aggregated configurations recursively and stops loading on every DynamicConfiguration
   * found at any depth, so polling sources stop after close.
   */
  private void stopConfiguration(Configuration config) {
    if (config instanceof DynamicConfiguration) {
      ((DynamicConfiguration) config).stopLoading();
    }
    if (config instanceof AggregatedConfiguration) {
      for (AbstractConfiguration configuration : ((AggregatedConfiguration) config).getConfigurations()) {
        stopConfiguration(configuration);
      }
    }
  }

  public AbstractConfiguration getConfiguration() {
    return this.config;
  }
}
