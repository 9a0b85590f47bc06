package com.ixsadex.apollo.service;

import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.lifecycle.LifecycleManager;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.configuration.AbstractConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the standalone service mains: the constructor builds the injector from the given modules
 * over the installed process configuration (no classpath auto-binding), starts the lifecycle, and
 * registers a shutdown hook that stops it again; the process runs until then, or until a
 * {@link CLIMain.ShutdownEvent} on the event bus ends it.
 */
public class BaseMain {
  private static final Logger LOG = LoggerFactory.getLogger(BaseMain.class);

  protected final Injector injector;
  protected final LifecycleManager lifecycleManager;

  public BaseMain(List<Module> modules) throws Exception {
    AbstractConfiguration configuration = ConfigurationManager.getConfigInstance();
    FusionFactory.FusionSystem system = new DefaultFusionFactory() {
      @Override
      protected Set<Class<? extends Annotation>> getGovernatorAnnotationsToScan() {
        return Collections.emptySet();
      }
    }.createSystem(configuration, modules);
    this.injector = system.getInjector();
    this.lifecycleManager = system.getLifecycleManager();
    lifecycleManager.start();
    // Components end the process by posting CLIMain.ShutdownEvent on the event bus, when one is bound.
    if (injector.getExistingBinding(Key.get(EventBus.class)) != null) {
      injector.getInstance(EventBus.class).register(new CLIMain.ShutdownListener(lifecycleManager));
    }
    // The components start their work on daemon threads (the @WhenReady pool): this thread keeps
    // the process up until it is shut down.
    CountDownLatch stopped = new CountDownLatch(1);
    new Thread(() -> Uninterruptibles.awaitUninterruptibly(stopped), "main-" + getClass().getSimpleName()).start();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      LOG.info("Shutting down {}", getClass().getSimpleName());
      lifecycleManager.close();
      stopped.countDown();
    }, "shutdown-" + getClass().getSimpleName()));
  }

  public Injector getInjector() {
    return injector;
  }
}
