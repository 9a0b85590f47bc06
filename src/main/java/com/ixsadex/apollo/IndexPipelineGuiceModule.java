/*
 * Wires the index pipeline into Guice. It reads a configurable list of package names and scans
 * them for classes annotated with AutoDiscover. The result, together with the module's binder,
 * goes to an IndexStageFactory, which is bound as the stage factory for PipelineDocument. The rest
 * of configure links the pipeline manager, definition registry and read-write store, stage config
 * store, resource loader, language detector, profile cache, profile item store and script supplier
 * to their implementations or providers, several of them as singletons.
 */
package com.ixsadex.apollo;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.common.models.IndexProfile;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.BlobStoreResourceLoader;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ResourceLoader;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.PipelineManager;
import com.ixsadex.apollo.pipeline.StageFactory;
import com.ixsadex.apollo.pipeline.index.IndexPipelineDefinitionStore;
import com.ixsadex.apollo.pipeline.index.IndexPipelineManager;
import com.ixsadex.apollo.pipeline.index.IndexProfileCache;
import com.ixsadex.apollo.pipeline.index.IndexStageConfigStore;
import com.ixsadex.apollo.pipeline.index.IndexStageFactory;
import com.ixsadex.apollo.pipeline.index.api.IndexPipelineDefinitionReadWriteStore;
import com.ixsadex.apollo.pipeline.index.api.IndexPipelineDefinitionRegistry;
import com.ixsadex.apollo.pipeline.index.api.IndexStageConfigReadWriteStore;
import com.ixsadex.apollo.pipeline.index.stages.nlp.LanguageDetectorProvider;
import com.ixsadex.apollo.pipeline.util.BlobJavascriptSupplier;
import com.ixsadex.apollo.pipeline.util.ManagedJavascriptSupplier;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemReadWriteStoreProvider;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.lifecycle.ClasspathScanner;
import com.optimaize.langdetect.LanguageDetector;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
public class IndexPipelineGuiceModule extends AbstractModule {

  private final Logger LOG = LoggerFactory.getLogger(getClass());

  @SuppressWarnings("unchecked")
  @Override
  protected void configure() {
    // auto-bind the index pipeline stages
    Collection<String> packagesForStagesToScan =
        ConfigurationComponent.split(
            ConfigurationManager.getConfigInstance().getString(
                "com.ixsadex.apollo.pipeline.index.stages.packages",
                "com.ixsadex.apollo.pipeline.index.stages"));
    LOG.info(
        "Scanning the following packages for index-stage impls: " + packagesForStagesToScan);

    // The scanner returns only classes carrying the AutoDiscover annotation, so a class in a
    // scanned package without it never reaches the stage factory.
    ClasspathScanner scanner = new ClasspathScanner(packagesForStagesToScan,
        Collections.singletonList(AutoDiscover.class));
    Set<Class<?>> foundClasses = scanner.getClasses();
    if (LOG.isDebugEnabled())
      LOG.debug("Found index stage classes: " + foundClasses);

    // Scanning has to finish before this line because the factory is built here from the found
    // classes and also receives binder(). The anonymous TypeLiteral subclass keeps the generic
    // type, so the key is StageFactory<PipelineDocument> rather than a raw StageFactory.
    bind(new TypeLiteral<StageFactory<PipelineDocument>>() {}).toInstance(new IndexStageFactory(foundClasses, binder()));

    bind(new TypeLiteral<PipelineManager<PipelineDocument>>() {}).to(IndexPipelineManager.class).in(Singleton.class);
    // The registry interface here and the read-write store interface on the next line both link to
    // IndexPipelineDefinitionStore, each binding with its own singleton scope.
    bind(IndexPipelineDefinitionRegistry.class).to(IndexPipelineDefinitionStore.class).in(Singleton.class);
    bind(IndexPipelineDefinitionReadWriteStore.class).to(IndexPipelineDefinitionStore.class).in(Singleton.class);
    bind(IndexStageConfigReadWriteStore.class).to(IndexStageConfigStore.class).in(Singleton.class);

    // No scope is given for this binding, nor for the language detector, profile store and script
    // supplier bindings below.
    bind(ResourceLoader.class).to(BlobStoreResourceLoader.class);

    bind(LanguageDetector.class).toProvider(LanguageDetectorProvider.class);
    bind(IndexProfileCache.class).in(Singleton.class);

    // The provider instance is created once, at configure time, with the IndexProfile type and the
    // /index-profiles path.
    bind(new TypeLiteral<ItemReadWriteStore<IndexProfile>>(){})
        .toProvider(new ItemReadWriteStoreProvider(IndexProfile.class, "/index-profiles"));

    bind(ManagedJavascriptSupplier.class).to(BlobJavascriptSupplier.class);
  }
}
