/*
 * Shared string constants, each a short lowercase key such as "input" or "filter_denied", so
 * pipeline count code can refer to names instead of repeating literals.
 */
package com.ixsadex.connectors.utils;

public class ConnectorsPipelineConstants {
    public static final String INPUT_COUNT = "input";
    public static final String OUTPUT_COUNT = "output";
    public static final String NEW_COUNT = "new";
    public static final String FAILED_COUNT = "failed";
    public static final String SKIPPED_COUNT = "skipped";
    public static final String UPDATED_COUNT = "updated";
    public static final String DELETED_COUNT = "deleted";
    public static final String UNMODIFIED_COUNT = "unmodified";

    //    Filters
    public static final String FILTER_DENIED_COUNT = "filter_denied";
}
