/*
 * Guice module that binds the processor factory and registers each supplied extension's processor
 * class in a name-keyed map of EmitItemProcessor bindings, built from the extension map passed in
 * at construction.
 */
package com.ixsadex.fusion.connector.data.processors.module;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.ixsadex.fusion.connector.plugin.ext.processor.DataProcessorFactory;
import com.ixsadex.fusion.connector.plugin.ext.processor.DefaultDataProcessorFactory;
import com.ixsadex.fusion.connector.plugin.ext.processor.EmitItemProcessor;
import com.ixsadex.fusion.service.spi.ProcessorExtension;

import java.util.Map;

public class ProcessorModule extends AbstractModule {

  private final Map<String, ProcessorExtension> extensions;

  public ProcessorModule(Map<String, ProcessorExtension> extensions) {
    this.extensions = extensions;
  }

  @Override
  protected void configure() {
    // Eager singleton, so the factory is built once when the injector is created, not on first
    // request.
    bind(DataProcessorFactory.class).to(DefaultDataProcessorFactory.class).asEagerSingleton();

    /* User defined processors */
    MapBinder<String, EmitItemProcessor> processorBinder =
        MapBinder.newMapBinder(
            binder(), new TypeLiteral<String>() {}, new TypeLiteral<EmitItemProcessor>() {});

    // Each map key becomes the processor's binding name, and each processor class is also
    // instantiated eagerly as a singleton.
    extensions.forEach(
        (name, extension) ->
            processorBinder.addBinding(name).to(extension.getProcessorClass()).asEagerSingleton());
  }
}
