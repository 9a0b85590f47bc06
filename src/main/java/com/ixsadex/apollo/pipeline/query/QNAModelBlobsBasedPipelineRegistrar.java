/*
 * Uploads a bundled sample question-answering model as an ML model blob through the shared
 * blobs-based registrar once the application is ready, and registers no pipelines of its own. The
 * zip is read from the classpath and tagged with a model-type metadata entry, then returned as the
 * only blob to upload. If the resource is missing, a registrar exception is thrown instead.
 */
package com.ixsadex.apollo.pipeline.query;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineTemplateClientResource;
import com.ixsadex.apollo.client.resources.QueryStageClientResource;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.component.BlobCollectionRegistrar;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.pipeline.AbstractDefaultPipelineRegistrar;
import com.ixsadex.apollo.pipeline.BlobsBasedPipelineRegistrar;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;

@AutoBindSingleton
public class QNAModelBlobsBasedPipelineRegistrar extends BlobsBasedPipelineRegistrar<QueryPipelineDefinition> {
  public static final String MODELS_CONTENT_TYPE = "application/octet-stream";

  @Inject
  public QNAModelBlobsBasedPipelineRegistrar(CuratorComponent curatorComponent, ObjectMapper mapper) {
    super(curatorComponent, mapper);
  }

  @WhenReady
  public void init(QueryPipelineClientResource pipelineClientResource, QueryStageClientResource stageClientResource,
                   BlobClientResource blobClientResource, QueryPipelineTemplateClientResource templateClient,
                   BlobCollectionRegistrar blobCollectionRegistrar, LinkManager linkManager) throws Exception {
    super.init(pipelineClientResource, stageClientResource, blobClientResource, linkManager);
  }

  @Override
  protected String blobType() {
    // The returned resource type name classifies the uploaded blobs as ML models.
    return BlobResourceType.ML_MODEL.getName();
  }

  @Override
  protected List<BlobToUpload> blobsToUpload() throws Exception {
    String resourcePath = "/blobs/models/sample_qna_model.zip";
    // The leading slash makes the lookup start at the classpath root rather than this class's
    // package. getResourceAsStream returns null when the file is absent, which the check below
    // turns into an exception.
    InputStream is = this.getClass().getResourceAsStream(resourcePath);
    if (is == null) {
      throw new AbstractDefaultPipelineRegistrar.PipelineRegistrarException("Could not find blob at classpath:" + resourcePath);
    }

    BlobMetadata metadata = new BlobMetadata();
    metadata.put("fusion-blob-modelType", "mleap");

    // The stream is handed over unread inside the BlobToUpload and is not closed here.
    return ImmutableList.of(new BlobToUpload("sample_qna_model.zip", MODELS_CONTENT_TYPE, metadata, is));
  }

  @Override
  protected List<QueryPipelineDefinition> pipelinesToRegister() {
    // A new empty list, because this registrar only uploads the model blob.
    return Lists.newArrayList();
  }
}
