/*
 * Builds the JVM executor for the agent process itself. The classpath is the agent jar under the
 * home directory and, when the launcher runs on Java 8, the JDK's tools.jar. The main class is
 * loaded by name in the launcher's own JVM, and getJvmExecutor appends "-f <absolute config path>"
 * so the agent knows which config file to read. Pathing jars are turned off for this launcher.
 */
package com.ixsadex.apollo.launcher;

import com.ixsadex.apollo.exec.ClassPath;
import com.ixsadex.apollo.exec.ExplicitClassPath;
import com.ixsadex.apollo.exec.JVMExecutor;
import com.ixsadex.apollo.launcher.model.AgentLaunchConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.JavaVersion;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom launcher for the agent.
 */
@LauncherType("agent")
public class AgentLauncher extends AbstractJavaLauncher<AgentLaunchConfig> {
    private static final Logger log = LoggerFactory.getLogger(AgentLauncher.class);

    @Override
    protected JVMExecutor createJvmExecutor(AgentLaunchConfig config) {
        try {
            List<String> jars = new ArrayList<>();
            // The agent jar path from the config is taken as relative to the home directory.
            Path agentJar = Paths.get(config.getFusionDirectories().getFusionHome(), config.getAgentJar());
            jars.add(agentJar.toString());

            // The check is on the JVM running the launcher, not on the one that will run the
            // agent.
            if (SystemUtils.IS_JAVA_1_8) {
                // We have to resolve the location of tools.jar. The location is different on different systems
                Path javaHome = Paths.get(System.getProperty("java.home"));
                String toolsJar = "lib/tools.jar";
                // On a JDK 8 install java.home usually points at the jre subdirectory, so both
                // <java.home>/lib/tools.jar and its parent's lib/tools.jar are tried, in that
                // order.
                Path path1 = javaHome.resolve(toolsJar);
                if (Files.exists(path1)) {
                    log.info("Found tools.jar in {}", path1);
                    jars.add(path1.toString());
                } else {
                    Path path2 = javaHome.getParent().resolve(toolsJar);
                    if (Files.exists(path2)) {
                        log.info("Found tools.jar in {}", path2);
                        jars.add(path2.toString());
                    } else {
                        // A missing tools.jar is only logged; the executor is still built without
                        // it.
                        log.warn("Could not find tools.jar either in {} or {}", path1, path2);
                    }
                }
            }

            ClassPath cp = new ExplicitClassPath(jars.iterator());
            // Class.forName needs the main class on the launcher's own classpath; failure becomes
            // an IllegalArgumentException.
            return new JVMExecutor(Class.forName(config.getMainClass()), cp);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Main class '" + config.getMainClass() + "' is invalid.");
        }
    }

    @Override
    protected JVMExecutor getJvmExecutor(String serviceName, AgentLaunchConfig config, File configFileLocation) {
        JVMExecutor jvmExecutor = super.getJvmExecutor(serviceName, config, configFileLocation);

        // Pass the config file location to the agent
        jvmExecutor.addArgs(Arrays.asList("-f", configFileLocation.getAbsolutePath()));

        if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_9)) {
        }
        return jvmExecutor;
    }

    @Override
    public Class<AgentLaunchConfig> getConfigType() {
        return AgentLaunchConfig.class;
    }

    @Override
    protected boolean usePathingJar(AgentLaunchConfig config) {
        return false;
    }

}
