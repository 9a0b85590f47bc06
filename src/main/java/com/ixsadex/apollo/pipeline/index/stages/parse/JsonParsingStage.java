/*
 * Converts each configured mapping rule to the mapping-string form used by Solr's
 * JsonRecordReader, then streams the JSON input and splits it into records at the configured split
 * path. Each record becomes a new PipelineDocument with ID parentId#n, where n counts records from
 * 0. It inherits fields from the original document, gets one field per record entry with hints
 * derived from the value, and is sent with a fresh child context. The original document's ID is
 * replaced by parentId before any record is handled.
 */
package com.ixsadex.apollo.pipeline.index.stages.parse;

import com.google.common.base.Optional;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineHints;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageOutput;
import com.ixsadex.apollo.pipeline.index.config.parse.JsonParsingConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.apache.solr.common.util.JsonRecordReader;

/**
 * Uses {@link JsonRecordReader} to parse JSON source bytes and parse out multiple {@link com.ixsadex.apollo.common.pipeline.PipelineDocument}s with new field mappings.
 *
 *
 * @see {@link com.ixsadex.apollo.pipeline.index.config.parse.JsonParsingConfig}
 * @see {@link JsonRecordReader}
 */
@Deprecated
@AutoDiscover(type = "json-parser")
public class JsonParsingStage extends AbstractParsingStage<JsonParsingConfig> implements ParsingStage<JsonParsingConfig> {

  /**
   * @param params {@link StageAssistFactoryParams}
   */
  @Inject
  public JsonParsingStage(@Assisted StageAssistFactoryParams params) {
    super(params);
  }

  @Override
  public void parse(InputStream entityStream, Optional<String> entityId, Map<String, String> entityMetadata,
                  Optional<PipelineDocument> originalDocument, Context context, JsonParsingConfig stageConfig,
                  StageOutput<PipelineDocument> collector, StageCallback<PipelineDocument> callback) throws IOException {

    // The list is presized to the rule count, and rule order is preserved in the mappings handed
    // to the reader.
    List<String> mappings = new ArrayList<>(stageConfig.getMappingRules().size());
    for (JsonParsingConfig.JsonMappingRule mappingRule : stageConfig.getMappingRules()) {
      mappings.add(mappingRule.toSolrJsonMappingString());
    }

    parseNonStreaming(stageConfig.getSplitPath(), mappings, entityStream, stageConfig, originalDocument, context, entityId, collector);
  }

  public void parseNonStreaming(String splitPath, List<String> mappings, InputStream entityStream, JsonParsingConfig stageConfig,
                  final Optional<PipelineDocument> originalDocument, final Context originalContext, Optional<String> entityId,
                  final StageOutput<PipelineDocument> collector) throws IOException {
    JsonRecordReader reader = JsonRecordReader.getInst(splitPath, mappings);

    // An AtomicInteger is used because the anonymous handler cannot assign a captured local int.
    // Records are numbered 0, 1, 2 in the order the reader hands them over.
    final AtomicInteger recordCount = new AtomicInteger(0);
    final String parentId = entityId.or(UUID.randomUUID().toString());
    if (originalDocument.isPresent()) {
      // The ID is set once, before streaming, so every record inherits the same parentId_s value.
      originalDocument.get().setId(parentId);
    }
    reader.streamRecords(new InputStreamReader(entityStream), new JsonRecordReader.Handler() {
      @Override
      public void handle(Map<String, Object> record, String path) {
        PipelineDocument document;
        // For example, entity ID "doc1" gives records "doc1#0", "doc1#1" and so on.
        document = new PipelineDocument(parentId + "#" + recordCount.getAndIncrement());
        if (originalDocument.isPresent()) {
          AbstractParsingStage.addInheritedFields(stageConfig, originalDocument.get(), document);
        }
        for (Map.Entry<String, Object> entry : record.entrySet()) {
          // setField replaces any value already present under that key, including one just
          // inherited from the original document, so record values win.
          document.setField(entry.getKey(), entry.getValue());
          document.addHints(entry.getKey(), PipelineHints.getHints(entry.getValue()));
        }
        // Each record is sent as soon as it is handled, so records before a later JSON error have
        // already been emitted when the IOException surfaces.
        collector.send(document, originalContext.newChildContext());
      }
    });
  }

}
