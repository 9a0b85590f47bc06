/*
 * Builds a SparkConf from the global configuration, with ZooKeeper recovery mode, the Curator
 * connect string, and a ZooKeeper directory under the Curator namespace.
 */
package com.ixsadex.spark;

import com.google.inject.AbstractModule;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.servlet.ServletContext;

import org.apache.commons.configuration.Configuration;
import org.apache.spark.SparkConf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
public class SparkMasterModule extends AbstractModule {

    private static final Logger log = LoggerFactory.getLogger(SparkMasterModule.class);

    protected void configure() {
        Configuration config = ConfigurationManager.getConfigInstance();

        config.getString("com.ixsadex.apollo.app.hostname");

        SparkConf conf = new SparkConf(true);
        conf.set("spark.deploy.recoveryMode", "ZOOKEEPER");
        conf.set("spark.deploy.zookeeper.url", config.getString("curator.zk.connect"));
        // With no curator.namespace set, the directory becomes /core/spark.
        conf.set("spark.deploy.zookeeper.dir", "/"+config.getString("curator.namespace","core")+"/spark");

        ServletContext servletCtx = null;
    }
}
