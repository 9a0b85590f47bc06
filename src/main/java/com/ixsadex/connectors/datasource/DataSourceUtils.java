package com.ixsadex.connectors.datasource;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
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
   * the initial field mapping when it has one, and the callback that receives the documents'
   * outcomes (also under {@link PipelineProcessor#CALLBACK_PROPERTY}, where fetchers read it).
   */
  public static Context createContext(String batchId, DataSource ds, StageCallback<PipelineDocument> callback) {
    Context ctx = DefaultContext.newContext(callback);
    ctx.set("id", ds.getId());
    // The context holds no null values: a datasource without a pipeline or collection (or a
    // call without a batch id) leaves that key out.
    setIfPresent(ctx, "batch_id", batchId);
    setIfPresent(ctx, "connector", ds.getConnector());
    setIfPresent(ctx, "type", ds.getType());
    setIfPresent(ctx, "pipeline", ds.getPipeline());
    setIfPresent(ctx, "collection", ds.getCollection());
    setIfPresent(ctx, PipelineProcessor.CALLBACK_PROPERTY, callback);
    ctx.set(PipelineProcessor.APPLY_CONTEXT_PROPERTY, true);
    // The datasource's initial field mapping, as PipelineUtils keeps it: the pipeline applies it first.
    FieldMappingConfig fm = ds.getInitialFieldMapping();
    if (fm != null) {
      ctx.set(PipelineProcessor.INITIAL_MAPPING_STAGE,
          new FieldMappingConfig("initial", fm.getMappings(), fm.getUnmapped(), fm.isReservedFieldsMappingAllowed()));
    }
    return ctx;
  }

  private static void setIfPresent(Context ctx, String key, Object value) {
    if (value != null) {
      ctx.set(key, value);
    }
  }
}
