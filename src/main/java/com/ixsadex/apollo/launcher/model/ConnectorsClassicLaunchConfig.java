/*
 * Jetty launch settings under type "connectors-classic" that add no fields of their own.
 */
package com.ixsadex.apollo.launcher.model;

public class ConnectorsClassicLaunchConfig extends JettyLaunchConfig {

    public ConnectorsClassicLaunchConfig() {
        super("connectors-classic");
    }

    /**
     * Lists the inherited Jetty fields, prefixed with this class's name so that log output shows
     * the subtype.
     */
    @Override public String toString() {
        return "ConnectorsClassicLaunchConfig{" +
                "stopKey='" + stopKey + '\'' +
                ", stopPort=" + stopPort +
                ", jettyHome='" + jettyHome + '\'' +
                ", jettyBase='" + jettyBase + '\'' +
                ", statusUrl='" + statusUrl + '\'' +
                ", ssl=" + ssl +
                ", stopTimeoutSecs=" + stopTimeoutSecs +
                '}';
    }
}
