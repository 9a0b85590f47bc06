/*
 * Defines the launcher marked with the "docker" type label, whose operations all take a service
 * name and a DockerLaunchConfig.
 */
package com.ixsadex.apollo.launcher;

import java.util.List;

import com.ixsadex.apollo.Application;
import com.ixsadex.apollo.launcher.model.DockerLaunchConfig;

@LauncherType("docker")
public class DockerLauncher implements Launcher<DockerLaunchConfig> {
    @Override
    public synchronized ServiceState launch(String serviceName, DockerLaunchConfig launchConfig) {
        return null;
    }

    @Override
    public List<String> generateLaunchCommand(String serviceName, DockerLaunchConfig launchConfig) {
        return null;
    }

    @Override
    public ServiceState adopt(String serviceName, DockerLaunchConfig launchConfig) {
        return null;
    }

    @Override
    public ServiceState stop(String serviceName, DockerLaunchConfig launchConfig) {
        return null;
    }

    @Override
    public ServiceState status(String serviceName, DockerLaunchConfig launchConfig) {
        return null;
    }

    @Override
    public Launcher init(Application application) {
        return null;
    }

    @Override
    public Class<DockerLaunchConfig> getConfigType() {
        return DockerLaunchConfig.class;
    }
}
