/*
 * Starts ZooKeeper and a Guice injector that binds a licence store and DefaultLicenseManager. It
 * then builds the experiment store under /experiments, an ExperimentManager and the
 * ExperimentResource that takes the licence manager. No licence is written, so creating through
 * the resource is refused with 403. The same experiment written straight to the store still serves
 * variant lookups, each user getting one of its two variants and the same one on a second call. An
 * unknown experiment gives 404, and an update of this experiment, which has no metrics, gives 400;
 * the Curator client is closed by hand at the end.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.LicenseItemStore;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.experiment.Experiment;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.experiment.ExperimentManager;
import com.ixsadex.apollo.license.DefaultLicenseManager;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemStore;
import com.ixsadex.apollo.store.ItemWriters;
import java.util.Arrays;
import java.util.Collections;
import org.apache.curator.test.TestingServer;
import org.junit.Test;

/**
 * Without a licence an experiment cannot be created (403); a stored experiment
 * assigns each user one of its variants, the same one on every call; an unknown experiment is a 404.
 */
public class ExperimentResourceTest {

  @Test
  public void variantsAreAssignedAndCreateNeedsALicence() throws Throwable {
    // The true argument starts the server at once.
    try (TestingServer zk = new TestingServer(true)) {
      CuratorConfiguration curatorConfiguration = new CuratorConfiguration();
      curatorConfiguration.zkConnect = Suppliers.ofInstance(zk.getConnectString());
      MetricRegistry metrics = new MetricRegistry();
      ObjectMapper mapper = ObjectMapperFactory.create();
      ConfigurationComponent config = new ConfigurationComponent(null, metrics);
      Injector injector = Guice.createInjector(new AbstractModule() {
        @Override
        protected void configure() {
          bind(CuratorConfiguration.class).toInstance(curatorConfiguration);
          bind(MetricRegistry.class).toInstance(metrics);
          bind(ObjectMapper.class).toInstance(mapper);
          bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
          bind(ConfigurationComponent.class).toInstance(config);
          // Licences are read as raw bytes through LicenseItemStore; the test writes none, which
          // is what makes the create below return 403.
          bind(new TypeLiteral<ItemReadWriteStore<byte[]>>() {}).to(LicenseItemStore.class);
          bind(LicenseManager.class).to(DefaultLicenseManager.class);
        }
      });
      CuratorComponent curator = injector.getInstance(CuratorComponent.class);
      ItemStore<Experiment> experiments = new ItemStore<>(curator.get(), metrics, "/experiments",
          ItemReaders.newJacksonReader(mapper, Experiment.class), ItemWriters.newJacksonWriter(mapper, Experiment.class));
      ExperimentManager manager = new ExperimentManager(config, mapper, null, null, experiments, Collections.emptyMap(),
          null, null, null, null, new DefaultExecutorComponent(metrics));
      ExperimentResource resource = new ExperimentResource(experiments, new DefaultServiceInstanceFactory(config), null, mapper,
          manager, null, injector.getInstance(LicenseManager.class));

      // Two variants of equal weight over the same collection, differing only in query pipeline;
      // the JSON has no metrics, which the update at the end relies on.
      String json = "{\"id\":\"ab\",\"baseSignalsCollection\":\"shop\",\"variants\":["
          + "{\"id\":\"a\",\"collection\":\"shop\",\"queryPipeline\":\"shop\",\"weight\":1.0},"
          + "{\"id\":\"b\",\"collection\":\"shop\",\"queryPipeline\":\"shop-boosted\",\"weight\":1.0}]}";
      try {
        resource.createEntity(mapper.readValue(json, Experiment.class));
        fail("an experiment was created without a licence");
      } catch (RESTError e) {
        assertEquals(403, e.getHttpStatus());
      }

      // Written straight to the store, so the licence check on create does not apply.
      experiments.putItem("ab", mapper.readValue(json, Experiment.class), -1);
      for (String user : Arrays.asList("u1", "u2", "u3", "u4")) {
        String variant = resource.getVariant("ab", user).getId();
        // Either variant is accepted because the test does not fix which one a user gets; the next
        // call must return the same one.
        assertTrue(variant, variant.equals("a") || variant.equals("b"));
        assertEquals(variant, resource.getVariant("ab", user).getId());
      }
      try {
        resource.getVariant("missing", "u1");
        fail("an unknown experiment gave a variant");
      } catch (RESTError e) {
        assertEquals(404, e.getHttpStatus());
      }
      try {
        // Same experiment sent through the resource's update, with no If-Match header.
        resource.updateEntity("ab", null, mapper.readValue(json, Experiment.class));
        fail("an experiment without metrics was stored");
      } catch (RESTError e) {
        assertEquals(400, e.getHttpStatus());
      }
      // The Curator component is not in a try-with-resources here, so its client is closed before
      // ZooKeeper stops.
      curator.get().close();
    }
  }
}
