/*
 * Registers the "jetty" launcher type with JettyLaunchConfig; all launch behaviour comes from
 * AbstractJettyLauncher.
 */
package com.ixsadex.apollo.launcher;

import com.ixsadex.apollo.launcher.model.JettyLaunchConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LauncherType("jetty")
public class JettyLauncher extends AbstractJettyLauncher<JettyLaunchConfig> {
    private static final Logger log = LoggerFactory.getLogger(JettyLauncher.class);

    @Override
    public Class<JettyLaunchConfig> getConfigType() {
        return JettyLaunchConfig.class;
    }
}
