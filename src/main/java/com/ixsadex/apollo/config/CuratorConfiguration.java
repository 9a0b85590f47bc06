/*
 * Holds the ZooKeeper connection and retry settings as Governator-annotated supplier fields, each
 * tied to a configuration key and carrying a default. The connect string and namespace defaults
 * are read from system properties once, when the object is created; the timeout and retry defaults
 * are fixed numbers.
 */
package com.ixsadex.apollo.config;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.netflix.governator.annotations.Configuration;

/**
 * ZooKeeper connection settings for the process's Curator client. The same keys are read as system
 * properties by the services that have no injector (e.g. CuratorFrameworkModule).
 */
public class CuratorConfiguration {

    // Without Governator (the Spark jobs' injector) the system properties of the same keys give the defaults.
    @Configuration(value = "curator.zk.connect", documentation = "ZooKeeper connect string, host:port[,host:port...]")
    public Supplier<String> zkConnect = Suppliers.ofInstance(System.getProperty("curator.zk.connect", "localhost:9983"));

    /**
     * Defaults to "core" when the system property is unset.
     */
    @Configuration(value = "curator.namespace", documentation = "Root znode (namespace) of this installation")
    public Supplier<String> namespace = Suppliers.ofInstance(System.getProperty("curator.namespace", "core"));

    /**
     * 60000 ms is one minute.
     */
    @Configuration(value = "curator.session.timeout.ms", documentation = "ZooKeeper session timeout in milliseconds")
    public Supplier<Integer> sessionTimeoutMs = Suppliers.ofInstance(60000);

    /**
     * 15000 ms is fifteen seconds.
     */
    @Configuration(value = "curator.connect.timeout.ms", documentation = "ZooKeeper connection timeout in milliseconds")
    public Supplier<Integer> connectTimeoutMs = Suppliers.ofInstance(15000);

    /**
     * 15500 ms is half a second longer than the default connection timeout.
     */
    @Configuration(value = "curator.startup.connect.ms", documentation = "How long startup waits for the first ZooKeeper connection")
    public Supplier<Integer> startupConnectMs = Suppliers.ofInstance(15500);

    /**
     * Defaults to 100 ms.
     */
    @Configuration(value = "curator.retry.base.sleep.ms", documentation = "Initial sleep between retries of a failed ZooKeeper operation")
    public Supplier<Integer> baseSleepMs = Suppliers.ofInstance(100);

    /**
     * Defaults to 10000 ms, a hundred times the base sleep.
     */
    @Configuration(value = "curator.retry.max.sleep.ms", documentation = "Largest sleep between retries of a failed ZooKeeper operation")
    public Supplier<Integer> maxSleepMs = Suppliers.ofInstance(10000);

    /**
     * Defaults to 29.
     */
    @Configuration(value = "curator.retry.max.retries", documentation = "How often a failed ZooKeeper operation is retried")
    public Supplier<Integer> maxRetries = Suppliers.ofInstance(29);

    @Override
    public String toString() {
        // Each supplier is called here, so the output shows the values in effect at that moment.
        // The startup wait and the retry settings are not included.
        return "CuratorConfiguration{" +
                "zkConnect=" + zkConnect.get() +
                ", namespace=" + namespace.get() +
                ", sessionTimeoutMs=" + sessionTimeoutMs.get() +
                ", connectTimeoutMs=" + connectTimeoutMs.get() +
                '}';
    }
}
