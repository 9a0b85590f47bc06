/*
 * Registers index stage classes with Guice. The constructor builds a MapBinder from stage type
 * name to an assisted factory, and buildGuiceAssistedFactoryProvider supplies the provider for
 * each class. Because binding happens in the constructor, the object must be created while a
 * binder is available.
 */
package com.ixsadex.apollo.pipeline.index;

import com.google.inject.Binder;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryProvider;
import com.google.inject.multibindings.MapBinder;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AbstractStageFactory;
import com.ixsadex.apollo.pipeline.Stage;
import com.ixsadex.apollo.pipeline.StageAssistFactory;
import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexStageFactory extends AbstractStageFactory<PipelineDocument> {
  private final Logger LOG = LoggerFactory.getLogger(this.getClass());

  public IndexStageFactory(Set<Class<?>> classes, Binder binder) {
    super(classes);
    MapBinder<String,StageAssistFactory<PipelineDocument, Stage<PipelineDocument,StageConfig>>> mapBinder =
        MapBinder.newMapBinder(
            binder,
            new TypeLiteral<String>() {},
            new TypeLiteral<StageAssistFactory<PipelineDocument, Stage<PipelineDocument,StageConfig>>>() {});
    // Relies on the base constructor having filled stages from the given classes. Guice's
    // MapBinder rejects duplicate keys when the injector is created unless duplicates are
    // permitted, so two stages with the same type clash.
    for (StageImpl<PipelineDocument> stage : stages.values()) {
      mapBinder.addBinding(stage.type).toProvider(stage.guiceAssistedFactoryProvider);
    }
  }

  @Override
  protected Provider<StageAssistFactory<PipelineDocument, Stage<PipelineDocument, StageConfig>>> buildGuiceAssistedFactoryProvider(Class<? extends Stage> clazz) {
    // Uses Guice's FactoryProvider to implement the StageAssistFactory interface for the given
    // class, combining injected and assisted constructor parameters.
    return FactoryProvider.newFactory(
         new TypeLiteral<StageAssistFactory<PipelineDocument, Stage<PipelineDocument, StageConfig>>>() {},
         TypeLiteral.get(clazz));
  }
}
