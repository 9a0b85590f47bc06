/*
 * Creates an asynchronous Guava event bus on a dedicated ForkJoinPool, plus a DependencyManager
 * and an AnnotatedDependencyFinder that both use that bus. It binds the bus and the manager for
 * injection and subscribes the manager to the bus. Every object Guice injects afterwards is
 * registered on the bus and with the finder. The pool and the manager are added to
 * CloseableRegistry, and each configure call creates a fresh set.
 */
package com.ixsadex.apollo.service;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.ixsadex.apollo.common.CloseableRegistry;
import com.ixsadex.apollo.startup.AnnotatedDependencyFinder;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;

import java.io.Closeable;
import java.util.concurrent.ForkJoinPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhenReadyModule extends AbstractModule {
  private static final Logger log = LoggerFactory.getLogger(WhenReadyModule.class);

  @Override
  protected void configure() {
    final ForkJoinPool pool = new ForkJoinPool();
    log.debug("Pool: " + pool + " (" + pool.getFactory().toString() + ")");

    // shutdownNow interrupts handlers still running instead of waiting for them.
    CloseableRegistry.register(pool::shutdownNow);

    // Subscriber methods run on pool threads, not on the thread that posts the event.
    final EventBus eventBus = new AsyncEventBus(pool);
    final AnnotatedDependencyFinder finder = new AnnotatedDependencyFinder(eventBus);
    final DependencyManager dependencyManager = new EventBusDependencyManager(eventBus);

    // Registered so the manager is closed together with the pool through CloseableRegistry.
    CloseableRegistry.register((Closeable) dependencyManager);
    // Subscribing the manager lets its @Subscribe methods receive events posted on this bus.
    eventBus.register(dependencyManager);

    bind(EventBus.class).toInstance(eventBus);
    bind(DependencyManager.class).toInstance(dependencyManager);

    // Every injected object is subscribed to the event bus and scanned for dependency annotations
    bindListener(Matchers.any(), new TypeListener() {
      @Override
      public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
        encounter.register(new InjectionListener<I>() {
          @Override
          public void afterInjection(I injectee) {
            // Guava registers only methods annotated with @Subscribe, so objects without them add
            // no handlers.
            eventBus.register(injectee);
            finder.register(injectee);
          }
        });
      }
    });
  }
}
