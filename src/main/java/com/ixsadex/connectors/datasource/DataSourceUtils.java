package com.ixsadex.connectors.datasource;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

/**
 * Pipeline helpers for the datasources of classic connector plugins.
 */
public final class DataSourceUtils {

  private DataSourceUtils() {
  }

  /**
   * A root pipeline context for the datasource's documents: the datasource id, connector, type,
   * pipeline and collection (which the pipeline stamps on each document), the batch id when given,
   * and the callback that receives the documents' outcomes.
   */
  public static Context createContext(String batchId, DataSource ds, StageCallback<PipelineDocument> callback) {
    Context ctx = DefaultContext.newContext(callback);
    ctx.set("id", ds.getId());
    if (batchId != null) {
      ctx.set("batch_id", batchId);
    }
    ctx.set("connector", ds.getConnector());
    ctx.set("type", ds.getType());
    ctx.set("pipeline", ds.getPipeline());
    ctx.set("collection", ds.getCollection());
    ctx.set(PipelineProcessor.APPLY_CONTEXT_PROPERTY, true);
    return ctx;
  }
}
