/*
 * Supplies the built-in query pipelines to the shared registrar base. The related-items pipeline
 * lists a more-like-this stage followed by a Solr query stage; the _system pipeline lists a Solr
 * query stage alone. Both definitions are built once in the constructor from default stage configs
 * and carry an empty property map. Registration is delegated to the base class from init once the
 * application is ready, and no standalone stage configs are registered.
 */
package com.ixsadex.apollo.pipeline.query;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryStageClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.pipeline.AbstractDefaultPipelineRegistrar;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.query.config.MoreLikeThisStageConfig;
import com.ixsadex.apollo.pipeline.query.config.SolrQueryStageConfig;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

@AutoBindSingleton
public class DefaultQueryPipelineRegistrar extends AbstractDefaultPipelineRegistrar<QueryPipelineDefinition> {

  private final QueryPipelineDefinition moreLikeThisPipeline;

  private final QueryPipelineDefinition systemQueryPipeline;

  @Inject
  public DefaultQueryPipelineRegistrar(CuratorComponent curatorComponent, ObjectMapper mapper) {
    super(curatorComponent, mapper);
    this.moreLikeThisPipeline = new QueryPipelineDefinition("related-items",
                                                            Arrays.asList(  unsafeNewDefaultStageConfig(MoreLikeThisStageConfig.class),
                                                                            unsafeNewDefaultStageConfig(SolrQueryStageConfig.class) ),
                                                            Collections.emptyMap());
    this.systemQueryPipeline = new QueryPipelineDefinition("_system",
                                                           Arrays.asList( unsafeNewDefaultStageConfig(SolrQueryStageConfig.class) ),
                                                           Collections.emptyMap());
  }

  @WhenReady
  public void init(QueryPipelineClientResource queryPipelineClientResource,
                   QueryStageClientResource queryStageClientResource,
                   LinkManager linkManager) throws Exception, RESTError {
    super.init(queryPipelineClientResource, queryStageClientResource, linkManager);
  }

  @Override
  protected List<StageConfig> stageConfigsToRegister() {
    // Nothing is registered separately because the stage configs this registrar needs are already
    // inside the two pipeline definitions.
    return Collections.emptyList();
  }

  @Override
  protected List<QueryPipelineDefinition> pipelinesToRegister() {
    // Both definitions are returned on every call as the same instances created in the
    // constructor.
    return Arrays.asList(moreLikeThisPipeline, systemQueryPipeline);
  }
}
