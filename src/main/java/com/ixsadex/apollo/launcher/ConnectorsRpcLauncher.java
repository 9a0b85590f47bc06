/*
 * Java launcher for the "connectors-rpc" type. createJvmExecutor needs a main class, takes the
 * classpath from the lib directory, turns each config field marked with @SystemPropertyType into a
 * JVM system property, and points log4j at the configured log file. Liveness is checked over TCP
 * against the service's address and configured port, using polling settings from the supervision
 * config.
 */
package com.ixsadex.apollo.launcher;

import com.ixsadex.apollo.exec.JVMExecutor;
import com.ixsadex.apollo.launcher.model.ConnectorsRpcLaunchConfig;
import com.ixsadex.apollo.launcher.model.SystemPropertyType;
import com.ixsadex.apollo.supervisor.LivenessDetector;
import com.ixsadex.apollo.supervisor.TcpLivenessDetector;

import java.lang.reflect.Field;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LauncherType("connectors-rpc")
public class ConnectorsRpcLauncher extends AbstractJavaLauncher<ConnectorsRpcLaunchConfig> {
    private static final Logger log = LoggerFactory.getLogger(ConnectorsRpcLauncher.class);

    @Override
    public Class<ConnectorsRpcLaunchConfig> getConfigType() {
        return ConnectorsRpcLaunchConfig.class;
    }

    @Override
    protected JVMExecutor createJvmExecutor(ConnectorsRpcLaunchConfig config) {
        // A missing main class fails the launch before any executor is built.
        if (config.getMainClass() == null) {
            throw new IllegalArgumentException("No mainClass specified for " + config.getName());
        }

        JVMExecutor executor = new JVMExecutor(config.getMainClass());

        String libDir = config.getFusionDirectories().getLibDir();
        // Without a lib directory the classpath is left as JVMExecutor sets it.
        if (libDir != null) {
            setClassPathFromLibDir(executor, libDir);
        }

        // iterate through annotated fields of the ConnectorsRpcLaunchConfig that have @SystemPropertyType
        // and add them to the sysProps for the JVM
        for (Field field : FieldUtils.getFieldsListWithAnnotation(config.getClass(), SystemPropertyType.class)) {
            try {
                // The annotation value is the property name and the value comes from the matching
                // getter, for example a field "port" is read through getPort(). The result is cast
                // to Integer and formatted with String.valueOf, so a null value becomes "null"; a
                // missing getter or a non-Integer value is logged and only that field is skipped.
                String sysPropName = field.getAnnotation(SystemPropertyType.class).value();
                String methodName = "get" + WordUtils.capitalize(field.getName());
                Integer sysPropValue = (Integer)config.getClass().getMethod(methodName).invoke(config);
                executor.addSystemProperty(sysPropName, String.valueOf(sysPropValue));
            } catch (Exception e) {
                log.error("Could not read field {} from config {}", field.getName(),config, e);
            }
        }

        if (SystemUtils.IS_OS_WINDOWS) {
            executor.addSystemProperty("log4j.configurationFile", "file://" + config.getLogConfig());
        } else {
            executor.addSystemProperty("log4j.configurationFile", config.getLogConfig());
        }
        return executor;

    }

    @Override
    protected LivenessDetector getLivenessDetector(ConnectorsRpcLaunchConfig config) {
        int livenessCheckInterval = config.getSupervisionConfig().getPollingIntervalMillis();
        int maxSuccessiveFailures = config.getSupervisionConfig().getPollingFailureCountThreshold();
        // Non-positive settings fall back to a 1000 ms interval and a threshold of one failure.
        if (livenessCheckInterval <= 0) {
            livenessCheckInterval = 1000;
        }
        if (maxSuccessiveFailures <= 0) {
            maxSuccessiveFailures = 1;
        }
        String address = getAddress(config);
        return new TcpLivenessDetector(livenessCheckInterval, maxSuccessiveFailures, address, config.getPort(), 5000);
    }
}
