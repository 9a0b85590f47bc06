/*
 * Namespaces async data in a Context under keys of the form async.result.<asyncId>.<key>, and
 * keeps the result handle for each async run under the key for that id ending in .future.
 */
package com.ixsadex.apollo.pipeline.async;

import com.ixsadex.apollo.pipeline.Context;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class AsyncContextHelper {

    /**
     * Leading dots are removed, so asyncId a1 with key .status or ..status gives
     * async.result.a1.status.
     */
    public static String getKey(String asyncId, String key) {
        // Remove the starting '.' if the user provides it
        key = StringUtils.stripStart(key, ".");
        return String.format("async.result.%s.%s", asyncId, key);
    }

    public static void set(Context context, String asyncId, String key, Object value) {
        context.set(getKey(asyncId, key), value);
    }

    public static Object get(Context context, String asyncId, String key) {
        return context.get(getKey(asyncId, key));
    }

    public static void setAsyncResult(Context context, String asyncId, AsyncStageResult<?, ?> asyncStageResult) {
        // putIfAbsent keeps the first handle stored for an id, so a later run with the same id
        // does not replace it.
        context.putIfAbsent("async.result." + asyncId + ".future", asyncStageResult);
    }

    public static Optional<AsyncStageResult<?, ?>> getAsyncResult(Context context, String asyncId) {
        Object val = context.get("async.result." + asyncId + ".future");
        if (val instanceof AsyncStageResult) {
            return Optional.of((AsyncStageResult) val);
        }
        return Optional.empty();
    }

}
