/*
 * Resolves which search cluster holds the signals for a collection. It reads a per-collection key
 * through the inherited getString, and if that key has no value it falls back to a configured
 * default cluster name.
 */
package com.ixsadex.apollo.service.signal;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.annotations.Configuration;

import javax.inject.Inject;

@AutoBindSingleton
@Singleton
public class SignalConfig extends ConfigurationComponent {
    /**
     * Governator replaces this field with the property's value when the property is set; otherwise
     * it stays "default".
     */
    @Configuration("com.ixsadex.apollo.signal.default.cluster.name")
    String searchSignalsDefaultSearchClusterName = "default";

    @Inject
    public SignalConfig(ZooKeeperConfigurationComponent curatorComponent, MetricRegistry metricRegistry) {
        super(curatorComponent, metricRegistry);
    }

    /**
     * For collection "logs" this gives "com.ixsadex.apollo.signal.logs.clusterName".
     */
    public String getSignalSearchClusterKey(String collectionId) {
        return "com.ixsadex.apollo.signal." + collectionId + ".clusterName";
    }

    /**
     * For collection "logs", this looks up "com.ixsadex.apollo.signal.logs.clusterName" and passes
     * the configured default name as the fallback.
     */
    public String getSignalSearchClusterName(String collectionId) {
        return getString(getSignalSearchClusterKey(collectionId), searchSignalsDefaultSearchClusterName);
    }
}
