/*
 * Exercises the client side of the REST resources in two ways. The first registers SystemResource
 * in a Curator service registry on a test ZooKeeper server, with the host and port properties
 * pointing at a local HTTP server, then resolves SystemClientResource through
 * ClientResourceFactory and checks both the reply and the request path. The second skips discovery
 * and wraps a fixed base URL in ClientResourceProxy directly, checking that
 * NodesClientResource.hosts() reads /api/v1/nodes/hosts and decodes its JSON list.
 */
package com.ixsadex.apollo.client;

import static org.junit.Assert.assertEquals;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.client.resources.NodesClientResource;
import com.ixsadex.apollo.client.resources.SystemClientResource;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.resources.SystemResource;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.netflix.config.ConfigurationManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.MultivaluedHashMap;

import org.apache.curator.test.TestingServer;
import org.apache.curator.x.discovery.strategies.RoundRobinStrategy;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.junit.Test;

/**
 * A resource registered in the service registry on ZooKeeper is reached through the client
 * proxy of its {@code *ClientResource} interface, at the address and path it registered.
 */
public class ClientResourceProxyTest {

  @Test
  public void callsARegisteredResourceThroughItsClientInterface() throws Throwable {
    // Collects request paths in arrival order, so the first call's path can be checked.
    List<String> paths = new ArrayList<>();
    // Port 0 lets the system pick a free port, which is read back for the registration properties.
    HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    // Answers every path with pong as text/plain, so only the recorded path shows where the call
    // went.
    http.createContext("/", exchange -> {
      paths.add(exchange.getRequestURI().getPath());
      byte[] body = "pong".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "text/plain");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    http.start();
    try (TestingServer zk = new TestingServer()) {
      // Registration reads the host and port from these properties, so they must be set before
      // registerService runs.
      ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.hostname", "localhost");
      ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.port", http.getAddress().getPort());
      CuratorConfiguration curatorConfiguration = new CuratorConfiguration();
      // Points Curator at the test ZooKeeper server.
      curatorConfiguration.zkConnect = Suppliers.ofInstance(zk.getConnectString());
      MetricRegistry metrics = new MetricRegistry();
      // Binds only what CuratorComponent needs to be built: its configuration, metrics and a
      // dependency manager.
      Injector injector = Guice.createInjector(binder -> {
        binder.bind(CuratorConfiguration.class).toInstance(curatorConfiguration);
        binder.bind(MetricRegistry.class).toInstance(metrics);
        binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
      });
      // Try-with-resources closes the registry before the Curator component it was built on.
      try (CuratorComponent curator = injector.getInstance(CuratorComponent.class);
           CuratorServiceRegistryComponent registry = new CuratorServiceRegistryComponent(curator)) {
        registry.registerService(new DefaultServiceInstanceFactory(new ConfigurationComponent(null, metrics)).create(SystemResource.class));

        // With one registered instance, round robin always picks the local server.
        ClientResourceFactory factory = new ClientResourceFactory(curator.get(), ClientResourceFactory.DEFAULT_SERVICES_PATH,
            new RoundRobinStrategy<>(), ClientBuilder.newClient());
        try {
          assertEquals("pong", factory.newResource(SystemClientResource.class).ping());
          // The path is the registered /api/v1 base plus the resource's own path.
          assertEquals("/api/v1/system/ping", paths.get(0));
        } finally {
          factory.close();
        }
      }
    } finally {
      http.stop(0);
    }
  }

  @Test
  public void hostsAreReadFromTheirOwnPath() throws Throwable {
    HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    http.createContext("/", exchange -> {
      // Only the hosts path gets a JSON list; any other path gets a map, which would not come back
      // as the list the assertion needs.
      boolean hosts = exchange.getRequestURI().getPath().equals("/api/v1/nodes/hosts");
      byte[] body = (hosts ? "[\"node1\"]" : "{\"api\":[\"http://node1:8765/api/v1\"]}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    http.start();
    try {
      URL url = new URL("http://localhost:" + http.getAddress().getPort() + "/api/v1");
      // JacksonFeature is registered so the JSON body is decoded; empty header maps, a fixed URL
      // supplier and a no-op status callback keep discovery out of the call.
      ClientResourceProxy handler = new ClientResourceProxy(ClientBuilder.newClient().register(JacksonFeature.class),
          new MultivaluedHashMap<>(), new MultivaluedHashMap<>(), null, () -> url, status -> { }, null);
      // The proxy turns each interface method call into an HTTP request through the handler.
      NodesClientResource nodes = (NodesClientResource) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {NodesClientResource.class}, handler);
      assertEquals(Collections.singletonList("node1"), new ArrayList<>(nodes.hosts()));
    } finally {
      http.stop(0);
    }
  }
}
