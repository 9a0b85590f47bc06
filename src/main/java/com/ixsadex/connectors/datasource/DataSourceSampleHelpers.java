/*
 * Static helpers for debugging and trimming sample documents. collectDocDebugInfo runs one
 * document through the index pipeline's debug call and folds the result into a running response
 * shared across calls. The caller learns from the boolean whether any output list hit the limit.
 * transformPipelineDocumentFields edits a document's field values in place to drop binary data or
 * cap length.
 */
package com.ixsadex.connectors.datasource;

import com.google.common.io.ByteStreams;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource.ContextAndDoc;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource.IndexPipelineDebugResponse;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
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
  public static boolean collectDocDebugInfo(
      IndexPipelineClientResource indexPipelineResource,
      IndexPipelineDebugResponse finalDebug,
      PipelineDocument doc,
      @Context RequestParams pipelineParams,
      String pipeline, String collection,
      @QueryParam("limit") Integer limit
  ) throws RESTError, IOException {
    // Debugs a single document, so the caller calls this once per document with the same
    // finalDebug to build up combined output.
    IndexPipelineDebugResponse debugResult = indexPipelineResource.debugPipelineDocument(
        pipeline, collection, true,
        true, limit, false, null, null, null,
        null, Collections.singletonList(doc), pipelineParams);
    // Stages are overwritten by each call, so finalDebug keeps the stages from the last document
    // only.
    finalDebug.stages = debugResult.stages;
    if (finalDebug.output == null) {
      finalDebug.output = debugResult.output;
    } else {
      // Per output key, new entries are appended to the existing list, or the new list is stored
      // if the key is new.
      for (Map.Entry<String, List<ContextAndDoc>> entry : debugResult.output.entrySet()) {
        if (finalDebug.output.containsKey(entry.getKey())) {
          finalDebug.output.get(entry.getKey()).addAll(entry.getValue());
        } else {
          finalDebug.output.put(entry.getKey(), entry.getValue());
        }
      }
    }

    // Example with limit 3: a key holding 2 entries that gains 2 more has 4, so it is cut to its
    // first 3 and the method returns true.
    if (limit != null) {
      boolean isOutputLimitExceeded = false;
      for (Map.Entry<String, List<ContextAndDoc>> entry : finalDebug.output.entrySet()) {
        if (entry.getValue().size() > limit) {
          isOutputLimitExceeded = true;
          finalDebug.output.put(entry.getKey(), entry.getValue().subList(0, limit));
        }
      }
      if (isOutputLimitExceeded) {
        return true;
      }
    }
    return false;
  }

  public static PipelineDocument transformPipelineDocumentFields(
      PipelineDocument document, Boolean excludeBinaryFields, Integer maxFieldLength
  )
      throws IOException {

    // Fields are changed in place and the same document object is returned.
    for (String fieldName : document.getAllFieldNames()) {
      for (PipelineField field : document.getFields(fieldName)) {
        Object fieldValue = field.getValue();

        // Only byte[] values are nulled here; InputStream values are left for the length cap
        // below.
        if (excludeBinaryFields != null && excludeBinaryFields && fieldValue instanceof byte[]) {
          field.setValue(null);
          continue;
        }

        if (maxFieldLength != null) {
          if (fieldValue instanceof String) {
            // Strings no longer than maxFieldLength are unchanged; longer ones are cut and end in
            // "...", with total length maxFieldLength.
            field.setValue(StringUtils.abbreviate((String) fieldValue, maxFieldLength));
          } else if (fieldValue instanceof byte[]) {
            byte[] byteArray = (byte[]) fieldValue;
            if (byteArray.length > maxFieldLength) {
              field.setValue(Arrays.copyOf(byteArray, maxFieldLength));
            }
          } else if (fieldValue instanceof InputStream) {
            // Wraps the stream so reads stop after maxFieldLength bytes; values of other types are
            // left untouched.
            field.setValue(ByteStreams.limit((InputStream) fieldValue, (long) maxFieldLength));
          }
        }
      }
    }

    return document;
  }

}
