/*
 * Holds shared keys for the Spark mode and debug settings, plus the default local master, which in
 * Spark runs one worker thread per core.
 */
package com.ixsadex.spark;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkMode {

    private static final Logger LOG = LoggerFactory.getLogger(SparkMode.class);

    public final static String FUSION_SPARK_MODE = "fusion.spark.mode";
    public static final String DEFAULT_LOCAL_MODE = "local[*]";
    public static final String FUSION_SPARK_DEBUG = "fusion.spark.debug";
    public static final String FUSION_SPARK_DEBUG_PORT = "fusion.spark.debug.port";

}
