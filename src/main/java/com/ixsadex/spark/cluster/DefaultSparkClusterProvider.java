/*
 * Supplies the optional default Spark cluster for injection, absent when none is usable.
 */
package com.ixsadex.spark.cluster;

import com.google.common.base.Optional;
import com.google.inject.Provider;

public interface DefaultSparkClusterProvider extends Provider<Optional<DefaultSparkCluster>> {
    Optional<DefaultSparkCluster> get();
}
