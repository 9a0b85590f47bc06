/*
 * Supports sample debugging by running single documents through an index pipeline in debug mode
 * and by trimming document fields before they are returned. collectDocDebugInfo builds up one
 * debug response across repeated calls, one document per call, and reports when any output list
 * reaches the limit. transformPipelineDocumentFields changes the document's fields in place.
 */
package com.ixsadex.resources.connectors;

import com.google.common.io.ByteStreams;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.resources.IndexPipelineResource;
import com.ixsadex.apollo.rest.RequestParams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.apache.commons.lang.StringUtils;

public class DataSourceSampleHelpers {

  /**
   * finalDebug collects results across calls: its stages are overwritten by each call, while the
   * output lists are merged per key. The return value is true only when a limit is given and at
   * least one output list was longer than it.
   */
  public static boolean collectDocDebugInfo(IndexPipelineResource indexPipelineResource, IndexPipelineClientResource.IndexPipelineDebugResponse finalDebug, PipelineDocument doc, @Context RequestParams pipelineParams, String pipeline, String collection, @QueryParam("limit") Integer limit) throws RESTError, IOException {
    IndexPipelineClientResource.IndexPipelineDebugResponse debugResult = indexPipelineResource.debugPipelineDocument(pipeline, collection, true, true, false, null, null, null, Collections.singletonList(doc), pipelineParams);

    // Only the stages from the most recent document are kept.
    finalDebug.stages = debugResult.stages;

    if (finalDebug.output == null) {
      // On the first call the new output map itself becomes the accumulator.
      finalDebug.output = debugResult.output;
    } else {
      for (Map.Entry<String, List<IndexPipelineClientResource.ContextAndDoc>> entry : debugResult.output.entrySet()) {
        if (finalDebug.output.containsKey(entry.getKey())) {
          finalDebug.output.get(entry.getKey()).addAll(entry.getValue());
        } else {
          finalDebug.output.put(entry.getKey(), entry.getValue());
        }
      }
    }

    if (limit != null) {
      boolean isOutputLimitExceeded = false;
      for (Map.Entry<String, List<IndexPipelineClientResource.ContextAndDoc>> entry : finalDebug.output.entrySet()) {
        if (entry.getValue().size() > limit) {
          isOutputLimitExceeded = true;
          // Keeps the first limit entries: with limit 5, a list of 7 becomes its first 5 and the
          // method returns true.
          finalDebug.output.put(entry.getKey(), entry.getValue().subList(0, limit));
        }
      }
      if (isOutputLimitExceeded) {
        return true; // max is exceeded, at least one pipeline and now below is max size
      }
    }
    return false;  // max is not exceeded
  }

  /**
   * Returns the same document it was given, after changing its fields. Any field whose value is
   * not a String, byte array or InputStream is left unchanged.
   */
  public static PipelineDocument transformPipelineDocumentFields(PipelineDocument document, Boolean excludeBinaryFields, Integer maxFieldLength)
    throws IOException {
    for (String fieldName : document.getAllFieldNames()) {
      for (PipelineField field : document.getFields(fieldName)) {
        Object fieldValue = field.getValue();
        // Removing binary values takes priority, so such a byte array is set to null rather than
        // shortened. InputStreams are never removed, only limited.
        if (excludeBinaryFields != null && excludeBinaryFields && fieldValue instanceof byte[]) {
          field.setValue(null);
        } else if (maxFieldLength != null) {
          if (fieldValue instanceof String) {
            // Commons Lang adds an ellipsis within the length: abcdefghij with 7 becomes abcd...,
            // and a length below 4 throws IllegalArgumentException.
            field.setValue(StringUtils.abbreviate((String) fieldValue, maxFieldLength));
          } else if (fieldValue instanceof byte[]) {
            byte[] byteArray = (byte[]) fieldValue;
            if (byteArray.length > maxFieldLength) {
              fieldValue = Arrays.copyOf(byteArray, maxFieldLength);
              field.setValue(fieldValue);
            }
          } else if (fieldValue instanceof InputStream) {
            // Wraps the stream so that readers get at most maxFieldLength bytes from it.
            field.setValue(ByteStreams.limit((InputStream) fieldValue, maxFieldLength));
          }
        }
      }
    }

    return document;
  }
}
