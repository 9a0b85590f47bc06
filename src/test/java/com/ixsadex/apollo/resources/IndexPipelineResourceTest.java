package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.ixsadex.apollo.IndexPipelineGuiceModule;
import com.ixsadex.apollo.IndexPipelineService;
import com.ixsadex.apollo.archiving.ArchivingComponent;
import com.ixsadex.apollo.archiving.NoopArchivingComponentImpl;
import com.ixsadex.apollo.blob.BlobModule;
import com.ixsadex.apollo.blob.sql.DataSourceProviderModule;
import com.ixsadex.apollo.call.CallBuilder;
import com.ixsadex.apollo.call.impl.ServiceCallBuilder;
import com.ixsadex.apollo.call.impl.SolrCallBuilder;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.IgniteModule;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.modules.DefaultModule;
import com.ixsadex.apollo.modules.LinkModule;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.index.IndexPipelineComponentModule;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStatResponse;
import com.ixsadex.apollo.pipeline.parse.internal.ParserGuiceModule;
import com.ixsadex.apollo.security.DefaultStringDecryptorProvider;
import com.ixsadex.apollo.security.DefaultStringEncryptorProvider;
import com.ixsadex.apollo.security.KeyRingProvider;
import com.ixsadex.apollo.security.KeyStoreProvider;
import com.ixsadex.apollo.security.crypto.KeyRing;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.service.HistoryModule;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;

import com.netflix.config.ConfigurationManager;

import java.security.KeyStore;
import java.util.Collections;

import org.apache.curator.test.TestingServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RI-01 and RI-02: an index pipeline is created, listed, replaced and deleted through the index
 * pipeline resource, stored in ZooKeeper, with the stages that the program's index pipeline module
 * discovers; a document sent through it (simulated, so no Solr) comes out mapped by its stage. A
 * pipeline with an unknown stage type is refused, and a deleted one is not found.
 */
public class IndexPipelineResourceTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Server server;

  @After
  public void stopServer() throws Exception {
    if (server != null) server.stop();
    System.clearProperty("var.dir");
    ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.hostname");
    ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.port");
    ConfigurationManager.getConfigInstance().clearProperty("com.ixsadex.apollo.app.contextPath");
  }

  @Test
  public void pipelinesAreStoredRunAndDeleted() throws Throwable {
    // the node's service id goes to a var directory of the test's own
    System.setProperty("var.dir", tmp.getRoot().getPath());
    try (TestingServer zk = new TestingServer()) {
      CuratorConfiguration curatorConfiguration = new CuratorConfiguration();
      curatorConfiguration.zkConnect = Suppliers.ofInstance(zk.getConnectString());
      MetricRegistry metrics = new MetricRegistry();
      ObjectMapper mapper = ObjectMapperFactory.create();
      Injector injector = Guice.createInjector(new IndexPipelineGuiceModule(), new IndexPipelineComponentModule(),
          new LinkModule(), new DefaultModule(), new ParserGuiceModule(), new BlobModule(),
          new DataSourceProviderModule(), new IgniteModule(), new HistoryModule(), binder -> {
            binder.bind(CuratorConfiguration.class).toInstance(curatorConfiguration);
            binder.bind(MetricRegistry.class).toInstance(metrics);
            binder.bind(ObjectMapper.class).toInstance(mapper);
            binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
            binder.bind(ConfigurationComponent.class).toInstance(new ConfigurationComponent(null, metrics));
            binder.bind(ArchivingComponent.class).to(NoopArchivingComponentImpl.class);
            // call builders, which the program binds through their @AutoBindSingleton(multiple = true)
            Multibinder<CallBuilder> callBuilders = Multibinder.newSetBinder(binder, CallBuilder.class);
            callBuilders.addBinding().to(ServiceCallBuilder.class);
            callBuilders.addBinding().to(SolrCallBuilder.class);
            // the key bindings of the API's listener
            binder.bind(StringEncryptor.class).toProvider(DefaultStringEncryptorProvider.class).in(Singleton.class);
            binder.bind(StringDecryptor.class).toProvider(DefaultStringDecryptorProvider.class).in(Singleton.class);
            binder.bind(KeyRing.class).toProvider(KeyRingProvider.class).in(Singleton.class);
            binder.bind(KeyStore.class).toProvider(KeyStoreProvider.class).in(Singleton.class);
          });
      try (CuratorComponent curator = injector.getInstance(CuratorComponent.class)) {
        IndexPipelineResource resource = injector.getInstance(IndexPipelineResource.class);
        // the resource served over HTTP and registered by its service, as the API does: a delete
        // stops the pipeline on every node through the registry
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/v1");
        context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig().register(resource))), "/*");
        server.setHandler(context);
        server.start();
        ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.hostname", "localhost");
        ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.contextPath", "/");
        ConfigurationManager.getConfigInstance().setProperty("com.ixsadex.apollo.app.port",
            ((ServerConnector) server.getConnectors()[0]).getLocalPort());
        injector.getInstance(IndexPipelineService.class);
        IndexPipelineDefinition pipeline = mapper.readValue("{\"id\":\"books\",\"stages\":[{\"type\":\"field-mapping\","
            + "\"id\":\"map\",\"mappings\":[{\"source\":\"name\",\"target\":\"title\",\"operation\":\"move\"}]}]}",
            IndexPipelineDefinition.class);
        resource.createPipeline(pipeline);
        assertTrue(resource.listPipelines().stream().anyMatch(p -> "books".equals(p.getId())));
        assertEquals("field-mapping", resource.getPipeline("books").getStageConfigurations().get(0).getType());

        IndexPipelineStatResponse response = resource.indexPipelineDocument("books", "library", true, true, -1, false,
            null, true, null, null, null,
            Collections.singletonList(new PipelineDocument("b1").addField("name", "Dune")), null);
        PipelineDocument out = response.getDocs().get(0);
        assertEquals(out.toString(), "Dune", out.getFirstFieldValue("title"));
        assertFalse(out.hasField("name"));

        try {
          resource.createOrUpdatePipeline("books", null, mapper.readValue(
              "{\"id\":\"books\",\"stages\":[{\"type\":\"no-such-stage\",\"id\":\"x\"}]}", IndexPipelineDefinition.class));
          fail("a stage of unknown type was accepted");
        } catch (Exception e) {
          // refused while reading or validating
        }

        resource.deletePipeline("books", null);
        try {
          resource.getPipeline("books");
          fail("a deleted pipeline was found");
        } catch (RESTError e) {
          assertEquals(404, e.getHttpStatus());
        }
      }
    }
  }
}
