/*
 * Static helpers for sampling connector output. Two methods clamp the requested sample size and
 * wait time into fixed ranges. collectDocDebugInfo folds successive index-pipeline debug responses
 * into one accumulator and caps each output list. transformPipelineDocumentFields shrinks document
 * field values in place by dropping binary data or truncating strings, byte arrays and streams.
 */
package com.ixsadex.fusion.service.connector.controller.endpoints.helpers;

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
     * Sample size falls back to 25 and is clamped to 1 through 100.
     */
    private static final Integer DEFAULT_LIMIT = 25;
    private static final Integer MIN_LIMIT = 1;
    private static final Integer MAX_LIMIT = 100;

    private static final Integer DEFAULT_WAIT_TIME = 30;
    private static final Integer MIN_WAIT_TIME = 5;
    private static final Integer MAX_WAIT_TIME = 45;

    public static Integer normalizeLimit(Integer n) {
        return limit(n, DEFAULT_LIMIT, MIN_LIMIT, MAX_LIMIT);
    }

    /**
     * Wait is clamped in seconds and then converted to milliseconds: 60 becomes 45, which is 45000
     * ms, and null gives 30000 ms.
     */
    public static long normalizeWait(Integer n) {
        return TimeUnit.SECONDS.toMillis(limit(n, DEFAULT_WAIT_TIME, MIN_WAIT_TIME, MAX_WAIT_TIME));
    }

    /**
     * A null value takes the default and is then clamped: limit(0, 25, 1, 100) gives max(1, min(0,
     * 100)) = 1.
     */
    private static Integer limit(@Nullable Integer value, int def, int min, int max) {
        // evaluate input value or use default if input is blank
        value = value == null ? def : value;

        // limit the range of the returned value
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Returns true when at least one merged output list was longer than limit and had to be cut.
     */
    public static boolean collectDocDebugInfo(IndexPipelineClientResource.IndexPipelineDebugResponse debugResult,
            IndexPipelineClientResource.IndexPipelineDebugResponse finalDebug, long limit) {

        boolean isOutputLimitExceeded = false;

        // take over the stage information and merge the processor output,
        // then trim every output that is greater than the requested limit.
        finalDebug.stages = debugResult.stages;

        if (finalDebug.output == null) {
            // On the first merge the accumulator adopts the incoming map itself, so later merges
            // add into those same lists.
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

        if (finalDebug.output != null) {
            for (Map.Entry<String, List<IndexPipelineClientResource.ContextAndDoc>> entry : finalDebug.output.entrySet()) {
                if (entry.getValue().size() > limit) {
                    isOutputLimitExceeded = true;
                    // Replacing the value of an existing key does not change the map's structure,
                    // so the iteration continues. subList is a view over the merged list. With
                    // limit 25, a list of 40 keeps its first 25 entries and sets the flag.
                    finalDebug.output.put(entry.getKey(), entry.getValue().subList(0, (int) limit));
                }
            }
        }

        if (isOutputLimitExceeded) {
            return true;
        }

        return false;
    }

    /**
     * Mutates the fields of the given document and returns the same instance. Binary exclusion
     * takes precedence over length trimming, and a null excludeBinaryFields counts as false.
     */
    public static PipelineDocument transformPipelineDocumentFields(PipelineDocument document,
            Boolean excludeBinaryFields, Integer maxFieldLength) {
        for (String fieldName : document.getAllFieldNames()) {
            for (PipelineField field : document.getFields(fieldName)) {
                Object fieldValue = field.getValue();
                if (excludeBinaryFields != null && excludeBinaryFields && fieldValue instanceof byte[]) {
                    field.setValue(null);
                } else if (maxFieldLength != null) {
                    if (fieldValue instanceof String) {
                        // StringUtils.abbreviate counts its "..." marker inside the length and
                        // leaves shorter strings unchanged: with length 10, a 20-character string
                        // becomes its first 7 characters plus "...".
                        field.setValue(StringUtils.abbreviate((String) fieldValue, maxFieldLength));
                    } else if (fieldValue instanceof byte[]) {
                        byte[] byteArray = (byte[]) fieldValue;
                        if (byteArray.length > maxFieldLength) {
                            // Byte arrays are cut only when longer than the limit.
                            field.setValue(Arrays.copyOf(byteArray, maxFieldLength));
                        }
                    } else if (fieldValue instanceof InputStream) {
                        // The stream is wrapped rather than read, so reads stop after
                        // maxFieldLength bytes when the value is consumed later.
                        field.setValue(ByteStreams.limit((InputStream) fieldValue, maxFieldLength));
                    }
                }
            }
        }
        return document;
    }
}
