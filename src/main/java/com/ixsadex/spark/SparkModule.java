/*
 * Guice module that wires the Spark integration. It eagerly binds the job factory and the master
 * store, picks the cluster registrar from the configured mode, and picks the SparkClient
 * implementation from the configured driver type. It also gives its auto-loading base class the
 * Name annotation and SparkJobBuilder as the base type.
 */
package com.ixsadex.spark;

import com.google.common.base.Optional;
import com.google.inject.Binder;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.service.AutoLoadingModule;
import com.ixsadex.spark.client.SparkClient;
import com.ixsadex.spark.client.SparkClientLocal;
import com.ixsadex.spark.client.SparkClientProxy;
import com.ixsadex.spark.cluster.DefaultSparkCluster;
import com.ixsadex.spark.cluster.DefaultSparkClusterProvider;
import com.ixsadex.spark.cluster.DefaultSparkClusterRegistrar;
import com.ixsadex.spark.cluster.LocalSparkClusterRegistrar;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.SparkJobFactory;
import com.ixsadex.spark.master.MasterStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
public class SparkModule extends AutoLoadingModule {
  private static final Logger LOG = LoggerFactory.getLogger(SparkModule.class);

  public static final String FUSION_SPARK_DRIVER_TYPE = "fusion.spark.driver.type";
  public static final String FUSION_SPARK_MODE = "fusion.spark.mode";
  public static final String FUSION_SPARK_DEBUG = "fusion.spark.debug";
  public static final String FUSION_SPARK_DEBUG_PORT = "fusion.spark.debug.port";

  @Override
  public void configure(Binder binder) {
    super.configure(binder);

    binder.bind(SparkJobFactory.class).asEagerSingleton();

    // Unset keys fall back to driver type proxy and mode master.
    String driverType = getConfiguration().getString(FUSION_SPARK_DRIVER_TYPE, "proxy");
    String mode = getConfiguration().getString(FUSION_SPARK_MODE, "master");

    // This is a case-sensitive prefix test, so local and local[4] both take this branch, while
    // master or any other value uses the default registrar.
    if (mode.startsWith("local")) {
      // LocalSparkClusterRegistrar
      binder.bind(DefaultSparkClusterProvider.class).to(LocalSparkClusterRegistrar.class);
      // One registrar class serves both as the cluster provider and as the provider of the
      // Optional cluster. Eager binding creates it when the injector starts rather than on first
      // use.
      binder.bind(new TypeLiteral<Optional<DefaultSparkCluster>>() {
      }).toProvider(LocalSparkClusterRegistrar.class).asEagerSingleton();
      // local mode forces the local driver type in the configuration
      getConfiguration().setProperty(FUSION_SPARK_DRIVER_TYPE, "local");
      LOG.info("Using Spark in local mode.");
    } else {
      binder.bind(DefaultSparkClusterProvider.class).to(DefaultSparkClusterRegistrar.class);
      binder.bind(new TypeLiteral<Optional<DefaultSparkCluster>>() {
      }).toProvider(DefaultSparkClusterRegistrar.class).asEagerSingleton();
      LOG.info("Using Spark in master mode.");
    }

    binder.bind(MasterStore.class).asEagerSingleton();

    // Driver
    if (driverType.equals("local")) {
      binder.bind(SparkClient.class).to(SparkClientLocal.class);
      LOG.info("Using local Spark driver.");
    } else {
      binder.bind(SparkClient.class).to(SparkClientProxy.class);
      LOG.info("Using proxy Spark driver.");
    }
  }

  /**
   * Supplies Name as the single annotation the base module scans for.
   */
  @Override
  protected Collection<Class<? extends Annotation>> getAnnotationsToScanFor() {
    Collection<Class<? extends Annotation>> coll = new ArrayList<>();
    coll.add(Name.class);
    return coll;
  }

  @Override
  protected TypeLiteral<?> getBaseClass() {
    return new TypeLiteral<SparkJobBuilder>() {
    };
  }

}
