/*
 * Clamps caller-supplied sample sizes and wait times into fixed ranges, merges successive pipeline
 * debug responses into one accumulated response that is capped per output key, and shrinks
 * document field values for display. The methods are static and keep no state, but
 * collectDocDebugInfo and transformPipelineDocumentFields change the objects passed to them
 * instead of building new ones.
 */
package com.ixsadex.fusion.service.connectors.job.helpers;

import com.google.common.io.ByteStreams;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ConfigSampleHelpers {

  /**
   * Sample document count: null becomes 25, and other values are clamped to 1..100, so 0 gives 1
   * and 500 gives 100.
   */
  private static final Integer DEFAULT_LIMIT = 25;
  private static final Integer MIN_LIMIT = 1;
  private static final Integer MAX_LIMIT = 100;

  /**
   * Wait bounds in seconds: normalizeWait turns null into 30 s, returned as 30000 ms, and clamps
   * 60 to 45 s, returned as 45000 ms.
   */
  private static final Integer DEFAULT_WAIT_TIME = 30; // seconds
  private static final Integer MIN_WAIT_TIME = 5; // seconds
  private static final Integer MAX_WAIT_TIME = 45; // seconds

  public static Integer normalizeLimit(Integer n) {
    return limit(n, DEFAULT_LIMIT, MIN_LIMIT, MAX_LIMIT);
  }

  public static long normalizeWait(Integer n) {
    return TimeUnit.SECONDS.toMillis(limit(n, DEFAULT_WAIT_TIME, MIN_WAIT_TIME, MAX_WAIT_TIME));
  }

  private static Integer limit(@Nullable Integer value, int def, int min, int max) {
    value = value == null ? def : value;
    return Math.max(min, Math.min(value, max));
  }

  /**
   * Collects debug result (result containing output connectors documents of full/incremental jobs)
   * @param debugResult is the current debug result
   * @param finalDebug is the debug result, the one which gets accumulated
   * @param limit is the No. of documents to extract
   * @return if number of documents has been exceeded
   */
  public static boolean collectDocDebugInfo(IndexPipelineClientResource.IndexPipelineDebugResponse debugResult, IndexPipelineClientResource.IndexPipelineDebugResponse finalDebug, long limit) {
    // Stages are replaced, not merged, so the accumulated response keeps only the latest
    // response's stages.
    finalDebug.stages = debugResult.stages;
    // The first call adopts the incoming map object itself. Later calls append each key's
    // documents onto the matching list or add the key.
    if (finalDebug.output == null)
      finalDebug.output = debugResult.output;
    else {
      for (Map.Entry<String, List<IndexPipelineClientResource.ContextAndDoc>> entry : debugResult.output.entrySet()) {
        if (finalDebug.output.containsKey(entry.getKey()))
          finalDebug.output.get(entry.getKey()).addAll(entry.getValue());
        else
          finalDebug.output.put(entry.getKey(), entry.getValue());
      }
    }

    boolean isOutputLimitExceeded = false;
    if (finalDebug.output != null) {
      for (Map.Entry<String, List<IndexPipelineClientResource.ContextAndDoc>>entry : finalDebug.output.entrySet()) {
        // Only a list longer than limit counts. With limit 25, 30 documents are cut to the first
        // 25 and true is returned, while exactly 25 documents leave the result false.
        if (entry.getValue().size() > limit) {
          isOutputLimitExceeded = true;
          finalDebug.output.put(entry.getKey(), entry.getValue().subList(0, (int) limit));
        }
      }
    }
    return isOutputLimitExceeded;
  }

  public static PipelineDocument transformPipelineDocumentFields(PipelineDocument document, Boolean excludeBinaryFields, Integer maxFieldLength) {
    for (String fieldName : document.getAllFieldNames()) {
      for (PipelineField field : document.getFields(fieldName)) {
        final Object fieldValue = field.getValue();
        // Binary exclusion takes precedence: a byte[] with excludeBinaryFields true is nulled and
        // never truncated.
        if (excludeBinaryFields != null && excludeBinaryFields && fieldValue instanceof byte[]) {
          // excludeBinaryFields is the first objective
          field.setValue(null);

        } else if (maxFieldLength != null) {
          // maxFieldLength is the second objective
          // This implementation is naive and simplistic

          if (fieldValue instanceof String) {
            // abbreviate keeps the total length at maxFieldLength including a trailing "...", so
            // ten letters with a limit of 7 become "abcd...".
            field.setValue(StringUtils.abbreviate((String) fieldValue, maxFieldLength));

          } else if (fieldValue instanceof byte[]) {
            byte[] byteArray = (byte[]) fieldValue;
            if (byteArray.length > maxFieldLength) {
              field.setValue(Arrays.copyOf(byteArray, maxFieldLength));

            }
          } else if (fieldValue instanceof InputStream) {
            // The stream is wrapped, not read, so at most maxFieldLength bytes come out when it is
            // consumed later.
            field.setValue(ByteStreams.limit((InputStream) fieldValue, maxFieldLength));
          }
        }
      }
    }
    // Fields were changed in place, and the same document is returned.
    return document;
  }
}
