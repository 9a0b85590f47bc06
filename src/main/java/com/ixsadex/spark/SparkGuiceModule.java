/*
 * Configures Guice for the Spark jobs, cluster, master store and client. It adds explicit bindings
 * on top of whatever AutoLoadingModule sets up. It also tells that base class to scan for the Name
 * annotation, with SparkJobBuilder as the base type.
 */
package com.ixsadex.spark;

import com.google.common.base.Optional;
import com.google.inject.Binder;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.service.AutoLoadingModule;
import com.ixsadex.spark.client.SparkClient;
import com.ixsadex.spark.client.SparkClientProxy;
import com.ixsadex.spark.cluster.DefaultSparkCluster;
import com.ixsadex.spark.cluster.DefaultSparkClusterProvider;
import com.ixsadex.spark.cluster.DefaultSparkClusterRegistrar;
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
public class SparkGuiceModule extends AutoLoadingModule {
  private static final Logger LOG = LoggerFactory.getLogger(SparkMode.class);

  @Override
  public void configure(Binder binder) {
    // The base module's configuration is applied before the Spark-specific bindings below.
    super.configure(binder);

    binder.bind(SparkJobFactory.class).asEagerSingleton();

    // DefaultSparkClusterRegistrar serves as the DefaultSparkClusterProvider implementation here
    // and as the provider of Optional<DefaultSparkCluster> below.
    binder.bind(DefaultSparkClusterProvider.class)
      .to(DefaultSparkClusterRegistrar.class );


    // A TypeLiteral is needed because the Optional type argument is erased at runtime. The
    // anonymous subclass keeps it so Guice can key the binding on Optional<DefaultSparkCluster>.
    binder.bind(new TypeLiteral<Optional<DefaultSparkCluster>>() {})
      .toProvider(DefaultSparkClusterRegistrar.class).asEagerSingleton();

    binder.bind(MasterStore.class).asEagerSingleton();
    // Injection points asking for SparkClient receive SparkClientProxy.
    binder.bind(SparkClient.class).to(SparkClientProxy.class);
  }

  @Override
  protected Collection<Class<? extends Annotation>> getAnnotationsToScanFor() {
    Collection<Class<? extends Annotation>> coll = new ArrayList<>();
    // Name is the only annotation returned for scanning.
    coll.add( Name.class );
    return coll;
  }

  protected TypeLiteral<?> getBaseClass() {
    // The anonymous subclass captures SparkJobBuilder as a full generic type rather than a raw
    // Class.
    return new TypeLiteral<SparkJobBuilder>(){};
  }
}
