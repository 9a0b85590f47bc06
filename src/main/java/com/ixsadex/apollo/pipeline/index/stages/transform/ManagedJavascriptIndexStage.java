/*
 * Index stage, registered under the type managed-js-index, that runs a stored JavaScript snippet
 * on each document. init loads the script text named by the configured reference and builds a
 * JavascriptStageContext from it. init must therefore run before process, which hands every
 * document to that context.
 */
package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageOutput;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.apollo.pipeline.index.config.transform.ManagedJavascriptIndexConfig;
import com.ixsadex.apollo.pipeline.util.ManagedJavascriptSupplier;

import javax.inject.Inject;

@AutoDiscover(type = "managed-js-index")
public class ManagedJavascriptIndexStage extends IndexStage<ManagedJavascriptIndexConfig> {
  private final SolrClientFactory solrClientFactory;
  private final ClientComponent clientComponent;
  private final ObjectMapper objectMapper;
  private final ManagedJavascriptSupplier javascriptSupplier;
  
  /**
   * Null until init runs; each call to init replaces it with a new context whose per-thread
   * functions are evaluated afresh.
   */
  private JavascriptStageContext jsContext;
  
  @Inject
  public ManagedJavascriptIndexStage(@Assisted StageAssistFactoryParams params, SolrClientFactory solrClientFactory,
                              ClientComponent clientComponent, ObjectMapper objectMapper,
                              ManagedJavascriptSupplier javascriptSupplier) {
    super(params);
    this.solrClientFactory = solrClientFactory;
    this.clientComponent = clientComponent;
    this.objectMapper = objectMapper;
    this.javascriptSupplier = javascriptSupplier;
  }
  
  @Override
  public void init() {
    super.init();
    String scriptRef = getConfiguration().getScriptRef();
    // The reference is resolved as a JS index file resource type.
    String theScript = javascriptSupplier.getJavascript(scriptRef, BlobResourceType.JS_INDEX_FILE.getName());
    // Construction throws if the script compiles neither as given nor wrapped in a function, so a
    // bad script makes init fail instead of failing on each document.
    jsContext = new JavascriptStageContext(solrClientFactory, clientComponent, objectMapper, getConfiguration().getId(), theScript);
  }
  
  @Override
  public void process(PipelineDocument message, Context context, StageOutput<PipelineDocument> output) throws Exception {
    // Whether zero, one or many documents are sent is decided entirely by the context and the
    // script's return value.
    jsContext.process(message, context, output);
  }
}
