/*
 * Drives AppEventListener through an app's create and delete events with dynamic proxies in place
 * of its collaborators. Any call on a remote resource throws a NOT_FOUND RESTError. The license
 * cache answers get with an empty Optional. The ConstraintRegistry only records ids in a sorted
 * set. Creating app "shop" is expected to register six constraints, and deleting it is expected to
 * leave none.
 */
package com.ixsadex.apollo.orchestrator.listeners;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.DefaultFusionClient;
import com.ixsadex.apollo.client.ResourceFactory;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.LicenseComponent;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.orchestrator.CrudEvent;
import com.ixsadex.apollo.orchestrator.constraints.Constraint;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintRegistry;
import com.ixsadex.apollo.security.AuthorizationContext;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.junit.Test;

/**
 * An app's create event registers the constraints that make its collections and links, and its
 * delete event unregisters them again.
 */
public class AppEventListenerTest {

  @SuppressWarnings("unchecked")
  private static <T> T fake(Class<T> type, InvocationHandler answer) {
    // Builds a JDK dynamic proxy for the single interface given. Every method call goes to answer
    // with the method and its arguments.
    return (T) Proxy.newProxyInstance(AppEventListenerTest.class.getClassLoader(), new Class<?>[] {type}, answer);
  }

  @Test
  public void deletingAnAppUnregistersTheLinksOfItsScopedCollections() {
    // no object of the app exists yet, and no capability is licensed
    ResourceFactory services = new ResourceFactory() {
      @Override
      public <R> R newResource(Class<R> resourceClass, String serviceName, Client client,
          MultivaluedMap<String, String> headersIn, MultivaluedMap<String, String> headersOut,
          MultivaluedMap<String, String> queryParams, Consumer<Integer> statusCodeConsumer,
          AuthorizationContext authContext) {
        return fake(resourceClass, (proxy, method, args) -> {
          // Every method of every resource throws, so each lookup of the app's objects fails as
          // not found.
          throw new RESTError(Response.Status.NOT_FOUND, Errors.NotFound, method.getName());
        });
      }

      @Override
      public boolean isAvailable(String serviceName) {
        return true;
      }
    };
    IgniteCache<?, ?> licenseCache = fake(IgniteCache.class,
        (proxy, method, args) -> method.getName().equals("get") ? Optional.empty() : null);
    AppEventListener listener = new AppEventListener(new ObjectMapper(), new DefaultFusionClient(services, null),
        new LicenseComponent(fake(Ignite.class, (proxy, method, args) -> licenseCache)));

    // TreeSet keeps ids sorted and drops duplicates, so an id registered twice counts once and one
    // unregister removes it.
    Set<String> registered = new TreeSet<>();
    ConstraintRegistry registry = new ConstraintRegistry() {
      @Override
      public void register(Constraint constraint) {
        registered.add(constraint.getId());
      }

      @Override
      public void register(Constraint constraint, String asynchGroup) {
        registered.add(constraint.getId());
      }

      @Override
      public void unregister(String constraintId) {
        registered.remove(constraintId);
      }
    };
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("queryRewriteEnabled", "false");
    listener.handleEvent(new CrudEvent(CrudEvent.CrudAction.CREATE, null, FusionResource.app("shop"), params), registry);
    assertEquals(6, registered.size());

    listener.handleEvent(new CrudEvent(CrudEvent.CrudAction.DELETE, null, FusionResource.app("shop")), registry);

    // Comparing with an empty set, instead of checking the size, makes a failure print the ids
    // left behind.
    assertEquals(new TreeSet<String>(), registered);
  }
}
