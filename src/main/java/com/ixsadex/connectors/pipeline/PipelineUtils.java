/*
 * Builds pipeline contexts from a data source and stamps documents with data-source fields taken
 * from such a context. Both builders put the data source's id, connector, type, pipeline and
 * collection into a new root context. They also add the batch id when given, the apply-context
 * flag as true, and, when the data source has one, a copy of its initial field mapping under
 * INITIAL_MAPPING_STAGE. applyContext later reads those same keys back.
 */
package com.ixsadex.connectors.pipeline;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.connectors.common.models.Defaults;
import com.ixsadex.connectors.models.DataSource;

public class PipelineUtils {

  public static Context getRemotePipelineContext(String batchId, DataSource ds) {
    Context context = DefaultContext.newContext(null);
    setContextProperties(context, batchId, ds);
    return context;
  }

  public static void setContextProperties(Context context, String batchId, DataSource ds) {
    context.set("id", ds.getId());
    if (batchId != null) {
      context.set("batch_id", batchId);
    }
    context.set("connector", ds.getConnector());
    context.set("type", ds.getType());
    context.set("pipeline", ds.getPipeline());
    context.set("collection", ds.getCollection());
    context.set(PipelineProcessor.APPLY_CONTEXT_PROPERTY, true);
    context.set("collection", ds.getCollection());
    // Store a copy of the initial field mapping stage in the context
    if (ds.getInitialFieldMapping() != null) {
      FieldMappingConfig fm = ds.getInitialFieldMapping();
      // The copy is renamed "initial" but keeps the source's mappings, unmapped setting and
      // reserved-field flag; process in AbstractPipelineProcessor runs it as the first mapping
      // step.
      FieldMappingConfig stage = new FieldMappingConfig("initial", fm.getMappings(), fm.getUnmapped(), fm.isReservedFieldsMappingAllowed());
      context.set(PipelineProcessor.INITIAL_MAPPING_STAGE, stage);
    }
  }

  public static Context createContext(String batchId, DataSource ds) {
    return createContext(batchId, ds, null);
  }

  /**
   * Sets the same properties as setContextProperties, on a new root context.
   */
  public static Context createContext(String batchId, DataSource ds, StageCallback<PipelineDocument> callback) {
    Context ctx = DefaultContext.newContext(null);
    ctx.set("id", ds.getId());
    if (batchId != null) {
      ctx.set("batch_id", batchId);
    }
    ctx.set("connector", ds.getConnector());
    ctx.set("type", ds.getType());
    ctx.set("pipeline", ds.getPipeline());
    ctx.set("collection", ds.getCollection());
    ctx.set(PipelineProcessor.APPLY_CONTEXT_PROPERTY, true);
    ctx.set("collection", ds.getCollection());
    // Store a copy of the initial field mapping stage in the context
    if (ds.getInitialFieldMapping() != null) {
      FieldMappingConfig fm = ds.getInitialFieldMapping();
      FieldMappingConfig stage = new FieldMappingConfig("initial", fm.getMappings(), fm.getUnmapped(), fm.isReservedFieldsMappingAllowed());
      ctx.set(PipelineProcessor.INITIAL_MAPPING_STAGE, stage);
    }
    return ctx;
  }

  /**
   * Does nothing to documents with no fields or to ones that already carry the data-source field,
   * so a document stamped once keeps its first values if it passes through again.
   */
  public static void applyContext(PipelineDocument doc, Context ctx) {
    if (doc.getFields().isEmpty()) {
      return; // a commit...
    }

    // Each field name is read from the connectors group of Defaults, with the literal shown passed
    // as the fallback.
    String dsIdField = Defaults.INSTANCE.getString(Defaults.Group.connectors, "field.data_source", "_lw_data_source_s");
    if (doc.hasField(dsIdField)) {
      return; // previously processed ...
    }

    String dsId = ctx.getString("id", "__unknown__");
    String dsType = ctx.getString("type", "__unknown__");
    String cType = ctx.getString("connector", "__unknown__");
    String pipeline = ctx.getString("pipeline", "default");
    String batchId = ctx.getString("batch_id", "__unknown__");
    String collection = ctx.getString("collection");
    doc.addField(dsIdField, dsId);
    // The type field joins connector and type with a slash; for example, connector "web" and type
    // "v2" give "web/v2", and a missing one shows as "__unknown__".
    doc.addField(Defaults.INSTANCE.getString(Defaults.Group.connectors, "field.data_source_type", "_lw_data_source_type_s"), cType + "/" + dsType);
    doc.addField(Defaults.INSTANCE.getString(Defaults.Group.connectors, "field.data_source_pipeline", "_lw_data_source_pipeline_s"), pipeline);
    if (batchId != null) {
      doc.addField(Defaults.INSTANCE.getString(Defaults.Group.connectors, "field.batch_id", "_lw_batch_id_s"), batchId);
    }
    if (collection != null) {
      doc.addField(Defaults.INSTANCE.getString(Defaults.Group.connectors, "field.data_source_collection", "_lw_data_source_collection_s"), collection);
    }
  }
}
