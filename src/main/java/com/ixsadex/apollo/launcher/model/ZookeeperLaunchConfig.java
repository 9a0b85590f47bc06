/*
 * Java launch configuration that passes the fixed string "zookeeper" to its superclass.
 */
package com.ixsadex.apollo.launcher.model;

public class ZookeeperLaunchConfig extends AbstractJavaLaunchConfig {

    public ZookeeperLaunchConfig() {
        super("zookeeper");
    }
}
