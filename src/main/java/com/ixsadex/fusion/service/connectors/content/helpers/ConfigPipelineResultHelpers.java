package com.ixsadex.fusion.service.connectors.content.helpers;

import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.service.connectors.job.helpers.FusionFieldsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Helpers of the pipeline results of a connector config: documents of a plugin as pipeline
 * documents, the limit and wait of a request, and the merge of the pipeline's debug responses.
 */
public class ConfigPipelineResultHelpers {

  public static final int DEFAULT_LIMIT = 5;
  public static final long DEFAULT_WAIT_SEC = 30;

  private ConfigPipelineResultHelpers() {
  }

  /**
   * The emitted document as a pipeline document: its id, each field (a collection value becomes
   * one field value per element) and the datasource fields of the config.
   */
  public static PipelineDocument documentToPipelineDocument(Document document, ConnectorConfig config) {
    PipelineDocument pipelineDocument = new PipelineDocument(document.getId());
    if (document.getFields() != null) {
      document.getFields().forEach((name, value) -> {
        if (value instanceof Collection) {
          pipelineDocument.addFields(name, (Collection<?>) value);
        } else if (value != null) {
          pipelineDocument.addField(name, value);
        }
      });
    }
    FusionFieldsHelper.setFusionFields(pipelineDocument, config);
    return pipelineDocument;
  }

  /**
   * A limit of zero or less asks for the default number of documents.
   */
  public static int normalizeLimit(int limit) {
    return limit > 0 ? limit : DEFAULT_LIMIT;
  }

  /**
   * The wait of a request, given in seconds (zero or less: the default), in milliseconds.
   */
  public static long normalizeWait(long waitSec) {
    return TimeUnit.SECONDS.toMillis(waitSec > 0 ? waitSec : DEFAULT_WAIT_SEC);
  }

  /**
   * Adds the stages (first response only) and the documents of one debug response to the merged
   * one, up to limit documents in all.
   *
   * @return true once the merged response holds limit documents
   */
  public static boolean collectDocDebugInfo(IndexPipelineClientResource.IndexPipelineDebugResponse from,
                                            IndexPipelineClientResource.IndexPipelineDebugResponse into,
                                            int limit) {
    if (into.stages == null && from.stages != null) {
      into.stages = new ArrayList<>(from.stages);
    }
    if (into.output == null) {
      into.output = new LinkedHashMap<>();
    }
    long count = into.output.values().stream().mapToLong(List::size).sum();
    if (from.output != null) {
      for (Map.Entry<String, List<IndexPipelineClientResource.ContextAndDoc>> entry : from.output.entrySet()) {
        for (IndexPipelineClientResource.ContextAndDoc doc : entry.getValue()) {
          if (count >= limit) {
            break;
          }
          into.output.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(doc);
          count++;
        }
      }
    }
    into.outputEncounteredCount = count;
    return count >= limit;
  }

  /**
   * A copy of the document without its binary fields (when asked) and with string values cut to
   * maxFieldLength characters (when above zero).
   */
  public static PipelineDocument transformPipelineDocumentFields(PipelineDocument doc, boolean excludeBinaryFields,
                                                                 int maxFieldLength) {
    if (doc == null) {
      return null;
    }
    PipelineDocument copy = new PipelineDocument(doc.getId());
    copy.setMetadata(doc.getMetadata());
    for (PipelineField field : doc.getFlattenedFields()) {
      Object value = field.getValue();
      if (excludeBinaryFields && (value instanceof byte[] || value instanceof java.nio.ByteBuffer)) {
        continue;
      }
      if (maxFieldLength > 0 && value instanceof String && ((String) value).length() > maxFieldLength) {
        value = ((String) value).substring(0, maxFieldLength);
      }
      copy.addField(field.getName(), value);
    }
    return copy;
  }
}
