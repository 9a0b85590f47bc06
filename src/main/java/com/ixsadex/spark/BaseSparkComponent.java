/*
 * Base for Spark components that hold a ConfigurationComponent, copy its settings onto a SparkConf
 * through SparkUtil, and report the ports that subclasses set.
 */
package com.ixsadex.spark;

import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;

import org.apache.commons.configuration.Configuration;
import org.apache.spark.SparkConf;

public class BaseSparkComponent {
    protected final ConfigurationComponent configurationComponent;

    /**
     * Stays 0 unless a subclass assigns it; the same holds for webUIPort.
     */
    protected int port;

    protected int webUIPort;

    public BaseSparkComponent(ConfigurationComponent configurationComponent) {
        this.configurationComponent = configurationComponent;
    }

    protected void setSparkProperties(SparkConf sparkConf) {
        Configuration config = this.configurationComponent.getConfiguration();
        SparkUtil.setSparkProperties(sparkConf, config);
    }

    public int getPort() {
        return port;
    }

    public int getWebUIPort() {
        return webUIPort;
    }

    /**
     * Yields a path prefix: an empty namespace gives "", and a namespace of "fusion" gives
     * "/fusion".
     */
    protected String getNamespace(CuratorComponent curatorComponent) {
        if (curatorComponent.get().getNamespace().isEmpty()) {
            return "";
        }
        return "/" + curatorComponent.get().getNamespace();
    }
}
