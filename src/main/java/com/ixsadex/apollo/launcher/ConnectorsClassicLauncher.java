/*
 * Jetty-based launcher for the "connectors-classic" type that makes sure the configured data
 * directory exists before either building the launch command or launching. Everything else comes
 * from AbstractJettyLauncher.
 */
package com.ixsadex.apollo.launcher;

import com.ixsadex.apollo.launcher.model.ConnectorsClassicLaunchConfig;
import com.ixsadex.apollo.supervisor.LocalFusionProcess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LauncherType("connectors-classic")
public class ConnectorsClassicLauncher extends AbstractJettyLauncher<ConnectorsClassicLaunchConfig> {
    private static final Logger log = LoggerFactory.getLogger(ConnectorsClassicLauncher.class);

    @Override
    public Class<ConnectorsClassicLaunchConfig> getConfigType() {
        return ConnectorsClassicLaunchConfig.class;
    }

    @Override
    public List<String> generateLaunchCommand(String serviceName, ConnectorsClassicLaunchConfig config) {
        // prelaunch also runs for a command preview, so generating the command alone can create
        // the data directory.
        prelaunch(config);
        return super.generateLaunchCommand(serviceName, config);
    }

    @Override
    public LocalFusionProcess onLaunch(String serviceName, ConnectorsClassicLaunchConfig config, File configFileLocation) {
        prelaunch(config);
        return super.onLaunch(serviceName, config, configFileLocation);
    }

    /**
     * Creates the data directory with any missing parents only when it is absent; a failure is
     * logged and the launch carries on.
     */
    protected void prelaunch(ConnectorsClassicLaunchConfig config) {
        Path dataDir = Paths.get(config.getFusionDirectories().getDataDir());
        if (Files.notExists(dataDir)) {
            try {
                Files.createDirectories(dataDir);
            } catch (IOException e) {
                log.warn("Failed to create " + dataDir.toString() + "; connectors which try to save a local " +
                        "crawldb may fail. Error was: ", e);
            }
        }
    }
}
