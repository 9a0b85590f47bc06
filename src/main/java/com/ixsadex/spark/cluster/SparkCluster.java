package com.ixsadex.spark.cluster;

/**
 * A registered Spark cluster that can be used for processing data.
 */
public interface SparkCluster {
    public String getMasterURL();
}
