/*
 * Guice module, auto-bound as a singleton by Governator, that binds IndexPipelineComponent to
 * DefaultIndexPipelineComponent and prints a line to stderr while configuring.
 */
package com.ixsadex.apollo.pipeline.index;

import com.google.inject.AbstractModule;
import com.netflix.governator.annotations.AutoBindSingleton;

@AutoBindSingleton
public class IndexPipelineComponentModule extends AbstractModule {
  @Override
  protected void configure() {
    System.err.println("binding the DefaultIndexPipelineComponent to the IndexPipelineComponent interface");
    bind(IndexPipelineComponent.class).to(DefaultIndexPipelineComponent.class);
  }
}
