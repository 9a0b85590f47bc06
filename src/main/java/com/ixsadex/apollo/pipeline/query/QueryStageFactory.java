/*
 * Registers the query stage classes held by the base factory with Guice, so that a stage can be
 * created from its type string. The base constructor first builds its stage entries from classes.
 * The constructor then adds one MapBinder entry per stage, mapping its type to an assisted-inject
 * factory provider that buildGuiceAssistedFactoryProvider makes for the stage class.
 */
package com.ixsadex.apollo.pipeline.query;

import com.google.inject.Binder;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryProvider;
import com.google.inject.multibindings.MapBinder;
import com.ixsadex.apollo.pipeline.AbstractStageFactory;
import com.ixsadex.apollo.pipeline.Stage;
import com.ixsadex.apollo.pipeline.StageAssistFactory;
import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for query stages.
 */
public class QueryStageFactory extends AbstractStageFactory<QueryRequestAndResponse> {

  /**
   * The logger belongs to the instance and is named after the runtime class, so a subclass logs
   * under its own name.
   */
  private final Logger LOG = LoggerFactory.getLogger(this.getClass());

  //--------------------------------------------- Constructors & Fields ---------------------------------------------

  public QueryStageFactory(Set<Class<?>> classes, Binder binder) {
    super(classes);

    // Set up a map binding for Key<String> -> Key<StageAssistFactory>
    MapBinder<String, StageAssistFactory<QueryRequestAndResponse, Stage<QueryRequestAndResponse, StageConfig>>> mapBinder =
        MapBinder.newMapBinder(
            binder,
            new TypeLiteral<String>() {},
            new TypeLiteral<StageAssistFactory<QueryRequestAndResponse, Stage<QueryRequestAndResponse, StageConfig>>>() {});

    // Keys are each stage's type string; two stages with the same type would be a duplicate key,
    // which MapBinder rejects when the injector is built.
    for (StageImpl<QueryRequestAndResponse> stage : stages.values()) {
        mapBinder.addBinding(stage.type).toProvider(stage.guiceAssistedFactoryProvider);
    }
  }

  //--------------------------------------------- Overrides ---------------------------------------------

  protected Provider<StageAssistFactory<QueryRequestAndResponse, Stage<QueryRequestAndResponse, StageConfig>>> buildGuiceAssistedFactoryProvider(Class<? extends Stage> clazz) {
      return FactoryProvider.newFactory(
        new TypeLiteral<StageAssistFactory<QueryRequestAndResponse, Stage<QueryRequestAndResponse, StageConfig>>>() {},
        (TypeLiteral<? extends Stage<QueryRequestAndResponse, StageConfig>>)TypeLiteral.get(clazz)
      );
  }
}
