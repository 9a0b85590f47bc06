/*
 * Both tests start an in-process ZooKeeper and build a Guice injector from LinkModule plus
 * bindings for the Curator settings, metrics, mapper and dependency manager. Each keeps apps as
 * JSON under /apps through an item store. The first test drives AppResource methods directly:
 * create, update, a refused update with a stale version, and a delete that removes the app's
 * links. The second mounts the resource in Jetty through Jersey, with HK2 bindings for the
 * orchestrator strategies and a listener that records each CrudEvent, then posts and deletes an
 * app over HTTP and checks the two recorded events. Nested try-with-resources closes the Curator
 * component before ZooKeeper stops.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.FusionApp;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.modules.LinkModule;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemStore;
import com.ixsadex.apollo.store.ItemWriters;

import com.ixsadex.apollo.component.crud.OrchestratorCreateStrategy;
import com.ixsadex.apollo.component.crud.OrchestratorCreateStrategyFactory;
import com.ixsadex.apollo.component.crud.OrchestratorDeleteStrategy;
import com.ixsadex.apollo.component.crud.OrchestratorDeleteStrategyFactory;
import com.ixsadex.apollo.orchestrator.CrudEvent;
import com.ixsadex.apollo.orchestrator.CrudEventListener;
import java.util.ArrayList;
import java.util.List;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import org.apache.curator.test.TestingServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.Test;

/**
 * Apps are created, read and updated in ZooKeeper through the app resource; an update with a
 * stale version is refused with 409, and deleting an app removes its links. An app posted to the
 * API is reported to the orchestrator with the request's parameters (its listener makes the app's
 * collections, rules collections and pipelines), and so is its deletion (which deletes them).
 */
public class AppResourceTest {

  @Test
  public void createsUpdatesAndDeletesAnApp() throws Throwable {
    // The server starts when constructed; its connect string is read on the next lines.
    try (TestingServer zk = new TestingServer()) {
      CuratorConfiguration curatorConfiguration = new CuratorConfiguration();
      // zkConnect is a Supplier, and ofInstance fixes it to this server's address.
      curatorConfiguration.zkConnect = Suppliers.ofInstance(zk.getConnectString());
      MetricRegistry metrics = new MetricRegistry();
      ObjectMapper mapper = new ObjectMapper();
      Injector injector = Guice.createInjector(new LinkModule(), binder -> {
        binder.bind(CuratorConfiguration.class).toInstance(curatorConfiguration);
        binder.bind(MetricRegistry.class).toInstance(metrics);
        binder.bind(ObjectMapper.class).toInstance(mapper);
        binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
      });
      // The inner try closes Curator before the outer one stops ZooKeeper.
      try (CuratorComponent curator = injector.getInstance(CuratorComponent.class)) {
        ItemStore<FusionApp> apps = new ItemStore<>(curator.get(), metrics, "/apps",
            ItemReaders.newJacksonReader(mapper, FusionApp.class), ItemWriters.newJacksonWriter(mapper, FusionApp.class));
        LinkManager links = injector.getInstance(LinkManager.class);
        ConfigurationComponent config = new ConfigurationComponent(null, metrics);
        // The proxying collaborators (client, key ring, app cache) are not used by the CRUD calls.
        AppResource resource = new AppResource(apps, new DefaultServiceInstanceFactory(config), links, null, null, null, null);

        resource.createEntity(new FusionApp("shop", "Shop", "first"));
        // The update with IfMatchHeader.DEFAULT is accepted and replaces the description, which is
        // read back next.
        resource.updateEntity("shop", IfMatchHeader.DEFAULT, new FusionApp("shop", "Shop", "second"));
        assertEquals("second", resource.getEntity("shop").getDescription());
        try {
          // By now the app has been written twice, so an explicit version 0 no longer matches and
          // the update is refused with 409.
          resource.updateEntity("shop", new IfMatchHeader(0), new FusionApp("shop", "Shop", "stale"));
          fail("a stale version was accepted");
        } catch (RESTError e) {
          assertEquals(409, e.getHttpStatus());
        }

        // One IsPartOf link from the app to a collection, so the count is 1 before the delete and
        // 0 after it.
        links.link(FusionResource.app("shop"), LinkType.IsPartOf, FusionResource.collection("products"));
        assertEquals(1, links.getLinksInvolving(FusionResource.app("shop"), true).count());
        resource.deleteEntity("shop", IfMatchHeader.DEFAULT);
        assertEquals(0, links.getLinksInvolving(FusionResource.app("shop"), true).count());
        try {
          resource.getEntity("shop");
          fail("the deleted app is still there");
        } catch (RESTError e) {
          assertEquals(404, e.getHttpStatus());
        }
      }
    }
  }

  @Test
  public void aPostedAndDeletedAppIsReportedToTheOrchestrator() throws Throwable {
    try (TestingServer zk = new TestingServer()) {
      CuratorConfiguration curatorConfiguration = new CuratorConfiguration();
      curatorConfiguration.zkConnect = Suppliers.ofInstance(zk.getConnectString());
      MetricRegistry metrics = new MetricRegistry();
      ObjectMapper mapper = new ObjectMapper();
      Injector injector = Guice.createInjector(new LinkModule(), binder -> {
        binder.bind(CuratorConfiguration.class).toInstance(curatorConfiguration);
        binder.bind(MetricRegistry.class).toInstance(metrics);
        binder.bind(ObjectMapper.class).toInstance(mapper);
        binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
      });
      try (CuratorComponent curator = injector.getInstance(CuratorComponent.class)) {
        ItemStore<FusionApp> apps = new ItemStore<>(curator.get(), metrics, "/apps",
            ItemReaders.newJacksonReader(mapper, FusionApp.class), ItemWriters.newJacksonWriter(mapper, FusionApp.class));
        AppResource resource = new AppResource(apps, new DefaultServiceInstanceFactory(new ConfigurationComponent(null, metrics)),
            injector.getInstance(LinkManager.class), null, null, null, null);
        // Filled in order by the listener bound below, one entry per CrudEvent.
        List<CrudEvent> events = new ArrayList<>();
        // the request bindings the API's Jersey module makes, with the orchestrator recording its events
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        // The same resource instance is registered, so HTTP calls reach the ZooKeeper-backed
        // store; the Jackson feature is added without its exception mappers.
        context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig().register(resource)
            .register(JacksonFeature.withoutExceptionMappers()).register(new AbstractBinder() {
              @Override
              protected void configure() {
                // events::add serves as the listener, so every reported event lands in the list.
                bind((CrudEventListener) events::add).to(CrudEventListener.class);
                // The factories supply the create and delete strategies the resource uses during a
                // request; the assertions below show the events reach the listener together with
                // the request's query parameters.
                bindFactory(OrchestratorCreateStrategyFactory.class).to(OrchestratorCreateStrategy.class);
                bindFactory(OrchestratorDeleteStrategyFactory.class).to(OrchestratorDeleteStrategy.class);
              }
            }))), "/*");
        server.setHandler(context);
        server.start();
        try {
          WebTarget target = ClientBuilder.newClient().target("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort())
              .path("apps");
          // queryRewriteEnabled is sent only as a query parameter; the JSON body carries just id
          // and name.
          int status = target.queryParam("queryRewriteEnabled", "true").request()
              .post(Entity.json("{\"id\":\"shop\",\"name\":\"Shop\"}")).getStatus();
          assertEquals(200, status);
          // Exactly one event so far: a CREATE for app "shop", carrying the query parameter with
          // the value "true".
          assertEquals(1, events.size());
          assertEquals(CrudEvent.CrudAction.CREATE, events.get(0).getAction());
          assertEquals(FusionResource.app("shop"), events.get(0).getResource());
          assertEquals("true", events.get(0).getParams().getFirst("queryRewriteEnabled"));
          // The post also stored the app, so the direct call finds its name.
          assertEquals("Shop", resource.getEntity("shop").getName());

          // DELETE on /apps/shop is expected to answer 204.
          assertEquals(204, target.path("shop").request().delete().getStatus());
        } finally {
          // Stopping in finally keeps a failed assertion from leaving Jetty running.
          server.stop();
        }
        // Checked after the server stops: the delete was reported during its request, so the
        // second event is a DELETE for the same app.
        assertEquals(2, events.size());
        assertEquals(CrudEvent.CrudAction.DELETE, events.get(1).getAction());
        assertEquals(FusionResource.app("shop"), events.get(1).getResource());
      }
    }
  }
}
