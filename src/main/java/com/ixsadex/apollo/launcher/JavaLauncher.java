/*
 * Generic launcher for the "java" type: it requires a main class, builds the classpath from the
 * lib directory when one is set, and skips the input validation other Java launchers may do.
 */
package com.ixsadex.apollo.launcher;

import com.ixsadex.apollo.exec.JVMExecutor;
import com.ixsadex.apollo.launcher.model.JavaLaunchConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apollo launcher for a java process.
 */
@LauncherType("java")
public class JavaLauncher extends AbstractJavaLauncher<JavaLaunchConfig> {
    private static final Logger log = LoggerFactory.getLogger(JavaLauncher.class);

    @Override
    public Class<JavaLaunchConfig> getConfigType() {
        return JavaLaunchConfig.class;
    }

    @Override
    protected JVMExecutor createJvmExecutor(JavaLaunchConfig config) {
        // A null main class fails before the executor is created.
        if (config.getMainClass() == null) {
            throw new IllegalArgumentException("No mainClass specified for " + config.getName());
        }
        JVMExecutor executor = new JVMExecutor(config.getMainClass());

        String libDir = config.getFusionDirectories().getLibDir();
        // Without a lib directory the classpath stays at JVMExecutor's default.
        if (libDir != null) {
            setClassPathFromLibDir(executor, libDir);
        }
        return executor;
    }

    @Override
    protected void validateInput(JavaLaunchConfig config) {
        // No input validation for plain java processes
    }
}
