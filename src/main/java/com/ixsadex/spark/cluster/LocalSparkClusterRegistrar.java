package com.ixsadex.spark.cluster;

import com.google.common.base.Optional;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Always returns a local Spark cluster as the default one.
 */
@Singleton
public class LocalSparkClusterRegistrar implements Provider<Optional<DefaultSparkCluster>>, DefaultSparkClusterProvider {
    private static final Logger LOG = LoggerFactory.getLogger(LocalSparkClusterRegistrar.class);
    public static final Optional<DefaultSparkCluster> defaultSparkCluster;

    static {
        // The CPU count is computed once at class load, so 8 cores gives "local[8]".
        defaultSparkCluster = Optional.of(new DefaultSparkCluster("local[" + getCpus() + "]"));
    }

    public static int getCpus() {
        int cpus = Runtime.getRuntime().availableProcessors();
        // Single-core hosts still get "local[2]".
        if (cpus < 2) {
            // Use at least two CPUs
            cpus = 2;
        }
        return cpus;
    }

    /**
     * @param mode One of 'local', 'local[*]', 'local[{CPUS}]'
     */
    public static int getCpus(String mode) {
        int numCpus = getCpus();
        // mode must be non-null. Only the two default forms skip parsing.
        if (!mode.equals("local") && !mode.equals("local[*]")) {
            // If it isn't default or '*' mode, parse out the "[?]" bit:
            try {
                // Every non-digit is stripped, so "local[4]" gives 4. "local[x]" leaves "",
                // parsing fails, and the CPU count is kept.
                numCpus = Integer.parseInt(mode.replaceAll("[^0-9]", ""));
            } catch (Exception e) {
                LOG.warn("Invalid local mode string, assuming " + numCpus + " CPUs: " + mode);
            }
        }

        return numCpus;
    }

    public Optional<DefaultSparkCluster> get() {
        return defaultSparkCluster;
    }
}
