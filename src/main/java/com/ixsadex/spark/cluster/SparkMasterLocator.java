/*
 * Resolves the Spark master URL to use for jobs at call time. A non-empty 'spark.master.url'
 * config value takes precedence. Otherwise the current cluster of the injected
 * DefaultSparkClusterProvider is used, and a SparkNotAvailableException is thrown when it is
 * absent.
 */
package com.ixsadex.spark.cluster;

import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.spark.SparkNotAvailableException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility holder to find Spark master detected in the cluster.
 */
@Singleton
public class SparkMasterLocator {
    private static final Logger log = LoggerFactory.getLogger(SparkMasterLocator.class);
    private final ConfigurationComponent config;
    private final DefaultSparkClusterProvider sparkClusterProvider;

    @Inject
    public SparkMasterLocator(ConfigurationComponent config,
                              DefaultSparkClusterProvider sparkClusterProvider) {
        this.config = config;
        this.sparkClusterProvider = sparkClusterProvider;
    }

    public String getMasterURL() {
        String overrideSparkMasterURL = config.getString("spark.master.url", null);
        // An empty string counts as unset and falls through to the provider.
        if (overrideSparkMasterURL != null && !overrideSparkMasterURL.isEmpty()) {
            log.info("'spark.master.url' config property was set explicitly to '" + overrideSparkMasterURL + "', so using that instead of any detected Spark Master");
            return overrideSparkMasterURL;
        } else {
            // The provider is read on every call, so the result follows whatever cluster it
            // currently holds.
            if (sparkClusterProvider.get().isPresent()) {
                return sparkClusterProvider.get().get().getMasterURL();
            } else {
                throw new SparkNotAvailableException("Spark master is not available.");
            }
        }
    }
}
