/*
 * Guice module, auto-bound by Governator, that injects DefaultQueryPipelineComponent wherever
 * QueryPipelineComponent is requested.
 */
package com.ixsadex.apollo.pipeline;

import com.google.inject.AbstractModule;
import com.netflix.governator.annotations.AutoBindSingleton;

@AutoBindSingleton
public class QueryPipelineComponentModule extends AbstractModule {

  protected void configure() {
    bind(QueryPipelineComponent.class).to(DefaultQueryPipelineComponent.class);
  }
}
