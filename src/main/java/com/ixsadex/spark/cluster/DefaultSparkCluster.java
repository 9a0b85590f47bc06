package com.ixsadex.spark.cluster;

/**
 * A usable Spark cluster, identified by its master URL.
 */
public class DefaultSparkCluster implements SparkCluster {
    private final String masterURL;

    public DefaultSparkCluster(String masterURL) {
        this.masterURL = masterURL;
    }

    public String getMasterURL() {
        return masterURL;
    }

    /**
     * Example: a master URL of "local[4]" renders as SparkCluster{'local[4]'}.
     */
    public String toString() {
        return "SparkCluster{'" + masterURL + '\'' + '}';
    }
}
