package com.ixsadex.apollo.startup;

import com.google.common.eventbus.Subscribe;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.startup.events.DependenciesFoundEvent;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes REST resource clients count as ready dependencies: when a WhenReady method needs a
 * client resource (e.g. BlobClientResource), the client is marked ready as soon as its service
 * is registered in service discovery. Bound as an eager singleton, it hears the dependencies
 * found on the event bus like the dependency manager does.
 */
@Singleton
public class ResourceClientDependencyHelper {
  private static final Logger log = LoggerFactory.getLogger(ResourceClientDependencyHelper.class);

  private static final String CLIENT_RESOURCES_PACKAGE = "com.ixsadex.apollo.client.resources";

  private final ClientComponent clientComponent;
  private final DependencyManager dependencyManager;
  private final Set<Class<?>> watched = ConcurrentHashMap.newKeySet();

  @Inject
  public ResourceClientDependencyHelper(ClientComponent clientComponent, DependencyManager dependencyManager) {
    this.clientComponent = clientComponent;
    this.dependencyManager = dependencyManager;
  }

  @Subscribe
  public void onDependenciesFound(DependenciesFoundEvent event) {
    for (DependencyManager.DependencyCallback callback : event.getCallbacks()) {
      watchAll(callback.getDependencies());
    }
    // and those found before this helper was injected and subscribed, which the manager holds
    for (Collection<Class<?>> dependencies : dependencyManager.getUnsatisfiedDependencyMap().values()) {
      watchAll(dependencies);
    }
  }

  private void watchAll(Collection<Class<?>> dependencies) {
    for (Class<?> dependency : dependencies) {
      if (isClientResource(dependency) && watched.add(dependency)) {
        watch(dependency);
      }
    }
  }

  private static boolean isClientResource(Class<?> type) {
    return type.getPackage() != null && type.getPackage().getName().startsWith(CLIENT_RESOURCES_PACKAGE);
  }

  private <T> void watch(Class<T> clientClass) {
    log.debug("Waiting for {} to become available", clientClass.getSimpleName());
    clientComponent.onResourceAvailable(clientClass, new ClientResourceFactory.ResourceAvailableCallback<T>() {
      @Override
      public void available(T instance) {
        log.debug("{} is available", clientClass.getSimpleName());
        dependencyManager.isReady(instance);
      }
    });
  }
}
