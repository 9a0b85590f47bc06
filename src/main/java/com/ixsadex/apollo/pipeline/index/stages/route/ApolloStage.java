/*
 * Forwards each document to another index pipeline and collection through the index pipeline
 * client resource, then returns the document unchanged. The constructor only checks that a
 * ClientComponent was injected. The client itself arrives later through the @WhenReady init, and
 * process throws IllegalStateException until then. The pipeline and collection names are read and
 * checked on every document.
 */
package com.ixsadex.apollo.pipeline.index.stages.route;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.route.ApolloStageConfig;
import com.ixsadex.apollo.startup.WhenReady;

import java.util.Collections;

import javax.inject.Inject;

@AutoDiscover(type = "apollo")
public class ApolloStage extends SimpleIndexStage<ApolloStageConfig> {

  private IndexPipelineClientResource client;

  @Inject
  public ApolloStage(@Assisted StageAssistFactoryParams params, ClientComponent clientComponent) throws Exception {
    super(params);

    if (clientComponent == null) throw new Exception("ClientComponent not available");
  }

  @WhenReady
  public void init(IndexPipelineClientResource indexPipelineClientResource) {
    client = indexPipelineClientResource;
  }

  @Override
  public PipelineDocument process(PipelineDocument doc, Context context) throws Exception {
    String targetCollection = getConfiguration().getCollection();
    String targetPipeline = getConfiguration().getPipeline();
    if (targetPipeline == null) throw new Exception("The required 'pipeline' parameter is missing in stage config, cannot continue.");
    if (targetCollection == null) throw new Exception("The required 'collection' parameter is missing in stage config, cannot continue.");

    // send the doc
    Exception err = null;
    if (client != null) {
      try {
        // The document is sent alone as a single-element list, and the other arguments are passed
        // as false or null.
        client.indexPipelineDocument(targetPipeline, targetCollection,
          false, false, null, false, false, null,
          null, null, null,
          Collections.singletonList(doc), null);
      } catch (Exception e) {
        err = e;
      } catch (RESTError restError) {
        err = new Exception(restError);
      }
    } else {
      throw new IllegalStateException("Index pipeline resource is not yet available");
    }

    // The captured failure is rethrown here, so any indexing error propagates to the caller
    // instead of the document being returned.
    if (err != null) throw err;

    return doc;
  }
}
