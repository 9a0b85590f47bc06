/*
 * Checks that the Spark resource holds back job types that need a licence, both in the job schema
 * and when a stored job is started. A single ZooKeeper server and Guice injector are built once in
 * start and shared by both tests, then closed in stop. The injector wires the licence store, the
 * default licence manager and the service instance factory. It also binds an Ignite whose every
 * method returns null. The schema test builds a job manager that knows the word count and custom
 * Spark job builders and expects only the custom type to be offered. The start test stores a word
 * count job and expects a 403 refusal.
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
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.license.DefaultLicenseManager;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.service.DefaultServiceInstanceFactory;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.stateful.StatefulJobStoreFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.fasterxml.jackson.databind.JsonNode;
import com.ixsadex.apollo.usage.source.codahale.UsageMetricRegistry;
import com.ixsadex.spark.job.SparkConfigStore;
import com.ixsadex.spark.job.SparkJobFactory;
import com.ixsadex.spark.job.SparkJobManager;
import com.ixsadex.spark.job.WordcountJobBuilder;
import com.ixsadex.spark.job.WordcountJobConfig;
import com.ixsadex.spark.job.custom.CustomSparkJobBuilder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.curator.test.TestingServer;
import org.apache.ignite.Ignite;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starting a stored Spark job through the Spark resource (POST /spark/jobs/{id}) without a licence:
 * job types outside the basic ones (script, custom Spark job, aggregation, bulk loader) need the
 * Fusion AI capability, so the word count job is refused with 403 before anything runs, and the
 * job schema (GET /spark/schema) offers only the basic types.
 */
public class SparkResourceLicenseTest {

  private static TestingServer zk;
  private static Injector injector;

  @BeforeClass
  public static void start() throws Exception {
    zk = new TestingServer();
    CuratorConfiguration curatorConfiguration = new CuratorConfiguration();
    curatorConfiguration.zkConnect = Suppliers.ofInstance(zk.getConnectString());
    // The namespace keeps this test's znodes under their own root on the shared server.
    curatorConfiguration.namespace = Suppliers.ofInstance("spark-license-test");
    MetricRegistry metrics = new MetricRegistry();
    injector = Guice.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        bind(CuratorConfiguration.class).toInstance(curatorConfiguration);
        bind(MetricRegistry.class).toInstance(metrics);
        bind(ObjectMapper.class).toInstance(ObjectMapperFactory.create());
        bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
        bind(ConfigurationComponent.class).toInstance(new ConfigurationComponent(null, metrics));
        // A TypeLiteral is needed because the generic type ItemReadWriteStore<byte[]> cannot be
        // written as a class literal, since type arguments are erased.
        bind(new TypeLiteral<ItemReadWriteStore<byte[]>>() {}).to(LicenseItemStore.class);
        bind(LicenseManager.class).to(DefaultLicenseManager.class);
        bind(ServiceInstanceFactory.class).to(DefaultServiceInstanceFactory.class);
        // A dynamic proxy can implement only interfaces; this one answers every call with null.
        bind(Ignite.class).toInstance((Ignite) Proxy.newProxyInstance(Ignite.class.getClassLoader(),
            new Class<?>[] {Ignite.class}, (proxy, method, args) -> null));
      }
    });
  }

  @AfterClass
  public static void stop() throws Exception {
    // Curator is closed before the ZooKeeper server it connects to.
    injector.getInstance(CuratorComponent.class).close();
    zk.close();
  }

  @Test
  public void schemaListsOnlyTheBasicJobTypes() throws Throwable {
    ObjectMapper mapper = injector.getInstance(ObjectMapper.class);
    // The manager knows two builders, word count and custom Spark job, so the schema has a type to
    // drop and a type to keep.
    SparkJobManager manager = new SparkJobManager(injector.getInstance(ConfigurationComponent.class), null,
        new UsageMetricRegistry(), new SparkJobFactory(new HashSet<>(Arrays.asList(new WordcountJobBuilder(),
        new CustomSparkJobBuilder()))), mapper);
    // The try ensures manager.shutdown runs even when the assertion fails.
    try {
      SparkResource resource = new SparkResource(null, injector.getInstance(ServiceInstanceFactory.class), null, null,
          null, null, injector.getInstance(ConfigurationComponent.class), manager, null, mapper, null,
          injector.getInstance(StatefulJobStoreFactory.class), null, null, null, injector.getInstance(LicenseManager.class),
          null, null, null, null);

      JsonNode schema = mapper.valueToTree(resource.getConfigurationTypes());

      List<String> types = new ArrayList<>();
      // Each oneOf branch is one job type, whose name is the default of its properties.type field;
      // the names are collected in branch order.
      schema.get("oneOf").forEach(branch -> types.add(branch.get("properties").get("type").get("default").asText()));
      // A list holding only custom_spark_job means the word count type was left out and no other
      // type was added.
      assertEquals(Collections.singletonList("custom_spark_job"), types);
    } finally {
      manager.shutdown();
    }
  }

  @Test
  public void unlicensedJobTypeIsRefused() throws Throwable {
    SparkConfigStore configStore = injector.getInstance(SparkConfigStore.class);
    // The job is stored under the id words, which is the id startJob is called with below.
    configStore.putItem("words", new WordcountJobConfig("words", "/tmp/words.txt"), -1, true);
    // only what the start of a job uses before the licence check is given
    SparkResource resource = new SparkResource(null, injector.getInstance(ServiceInstanceFactory.class), null, null,
        null, null, injector.getInstance(ConfigurationComponent.class), null, configStore,
        injector.getInstance(ObjectMapper.class), null, injector.getInstance(StatefulJobStoreFactory.class), null, null,
        null, injector.getInstance(LicenseManager.class), null, null, null, null);

    try {
      resource.startJob("words", true, null);
      // Reached only if startJob returned normally, which would mean the unlicensed job was
      // accepted.
      fail("an unlicensed job was started");
    } catch (RESTError e) {
      assertEquals(403, e.getHttpStatus());
      // The message is also the failure text, so a refusal for another reason shows what it was.
      assertTrue(e.getMessage(), e.getMessage().contains("Not licensed to run wordcount jobs"));
    }
  }
}
