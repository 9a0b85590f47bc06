/*
 * Wires the query pipeline into Guice. It scans configurable packages for classes marked with
 * AutoDiscover and hands them to the query stage factory. It then binds the pipeline manager, the
 * definition and stage-config stores, the profile cache and the profile item store, the signal
 * redirector and the script supplier. Governator binds the module itself as a singleton and picks
 * it up automatically.
 */
package com.ixsadex.apollo;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.common.models.QueryProfile;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.experiment.SignalRedirector;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.PipelineManager;
import com.ixsadex.apollo.pipeline.StageFactory;
import com.ixsadex.apollo.pipeline.query.QueryPipelineDefinitionStore;
import com.ixsadex.apollo.pipeline.query.QueryPipelineManager;
import com.ixsadex.apollo.pipeline.query.QueryProfileCache;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStageConfigItemStore;
import com.ixsadex.apollo.pipeline.query.QueryStageFactory;
import com.ixsadex.apollo.pipeline.query.api.QueryPipelineDefinitionReadWriteStore;
import com.ixsadex.apollo.pipeline.query.api.QueryPipelineDefinitionRegistry;
import com.ixsadex.apollo.pipeline.query.api.QueryStageConfigReadWriteStore;
import com.ixsadex.apollo.pipeline.util.BlobJavascriptSupplier;
import com.ixsadex.apollo.pipeline.util.ManagedJavascriptSupplier;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemReadWriteStoreProvider;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.lifecycle.ClasspathScanner;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
public class QueryPipelineGuiceModule extends AbstractModule {
  /**
   * Instance field rather than static, so the logger name follows the runtime class, including any
   * subclass.
   */
  private final Logger LOG = LoggerFactory.getLogger(getClass());

  @Override
  protected void configure() {
    // check for extra packages to scan for custom query stages
    Collection<String> packages = ConfigurationComponent.split(
      ConfigurationManager.getConfigInstance().getString(
        "com.ixsadex.apollo.pipeline.query.stages.packages", "com.ixsadex.apollo.pipeline.query.stages"));

    LOG.info("Scanning the following packages for query-stage impls: " + packages);

    // Only classes carrying the AutoDiscover annotation are returned, so a stage class without it
    // is never offered to the factory.
    ClasspathScanner scanner = new ClasspathScanner(packages, Collections.singletonList(AutoDiscover.class));
    Set<Class<?>> foundClasses = scanner.getClasses();
    // The guard skips building the string of the whole class set when debug logging is off.
    if (LOG.isDebugEnabled())
      LOG.debug("Found query stage classes: " + foundClasses);

    // The factory is built here because it needs both the scanned classes and this module's
    // binder, and Guice only allows binder() to be used while configure() runs. Binding an
    // instance means every injection gets this one factory.
    bind(new TypeLiteral<StageFactory<QueryRequestAndResponse>>(){}).toInstance(new QueryStageFactory(foundClasses, binder()));

    // this is how we get other classes and methods in the query pipeline wired up
    bind(new TypeLiteral<PipelineManager<QueryRequestAndResponse>>(){}).to(QueryPipelineManager.class).in(Singleton.class);

    // datastores
    bind(QueryPipelineDefinitionStore.class).in(Singleton.class); // can store the same singleton for each
    // Linked to the singleton-scoped concrete store above, so the registry and read-write
    // interfaces share one instance.
    bind(QueryPipelineDefinitionRegistry.class).to(QueryPipelineDefinitionStore.class);
    bind(QueryPipelineDefinitionReadWriteStore.class).to(QueryPipelineDefinitionStore.class);
    // Scope is set on the interface binding, so every injection of the interface gets the same
    // item store.
    bind(QueryStageConfigReadWriteStore.class).to(QueryStageConfigItemStore.class).in(Singleton.class);
    bind(QueryProfileCache.class).in(Singleton.class);

    // No scope is given, so each injection calls the provider again, and whether the same store
    // comes back is up to the provider.
    bind(new TypeLiteral<ItemReadWriteStore<QueryProfile>>(){}).toProvider((Provider) new ItemReadWriteStoreProvider(QueryProfile.class, "/query-profiles"));

    // Set up the Signal Redirector
    bind(SignalRedirector.class).asEagerSingleton();

    // Unscoped here, so each injection may get a new supplier unless the implementing class
    // declares its own scope.
    bind(ManagedJavascriptSupplier.class).to(BlobJavascriptSupplier.class);
  }
}
