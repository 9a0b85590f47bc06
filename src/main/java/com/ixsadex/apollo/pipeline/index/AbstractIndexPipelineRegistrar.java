/*
 * Base for registrars whose pipelines are IndexPipelineDefinition objects. Subclasses supply the
 * stage configs and pipelines, and the superclass does the registering.
 */
package com.ixsadex.apollo.pipeline.index;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexStageClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.pipeline.AbstractDefaultPipelineRegistrar;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.startup.WhenReady;

public abstract class AbstractIndexPipelineRegistrar extends AbstractDefaultPipelineRegistrar<IndexPipelineDefinition> {

  protected AbstractIndexPipelineRegistrar(CuratorComponent curatorComponent, ObjectMapper mapper) {
    super(curatorComponent, mapper);
  }

  /**
   * Redeclares init only to attach the WhenReady annotation. All the work, including any Exception
   * or RESTError, comes from the superclass init, which receives the pipeline and stage client
   * resources and the link manager unchanged.
   */
  @WhenReady
  public void init(IndexPipelineClientResource pipelineClientResource, IndexStageClientResource stageClientResource,
                   LinkManager linkManager)
          throws Exception, RESTError
  {
    super.init(pipelineClientResource, stageClientResource, linkManager);
  }
}
