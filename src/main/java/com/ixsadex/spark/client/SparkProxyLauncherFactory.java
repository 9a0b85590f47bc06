/*
 * Builds the launcher for the process whose main class is SparkDriver. Driver and executors both
 * get the BouncyCastle jar path and a service name. The driver also gets the SSL store properties
 * set on this JVM, selected config keys and JVM flags from buildDriverJvmArgs. Spark options add
 * driver memory, HADOOP_HOME when found, and serializer settings before everything goes to the
 * inherited launcher builder. The app resource is the dummy jar when that file exists, or the
 * shaded-jar classpath otherwise.
 */
package com.ixsadex.spark.client;

import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.spark.SparkUtil;
import com.ixsadex.spark.cluster.SparkMasterLocator;
import com.ixsadex.spark.conf.SparkDriverConfiguration;
import com.ixsadex.spark.driver.SparkDriver;
import com.ixsadex.spark.worker.WorkerStore;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.JavaVersion;
import org.apache.commons.lang3.SystemUtils;
import org.apache.spark.launcher.FusionSparkLauncher;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkProxyLauncherFactory extends AbstractSparkLauncherFactory {
    private static final Logger log = LoggerFactory.getLogger(SparkProxyLauncherFactory.class);

    /**
     * Held here for the typed settings read below, such as driver memory, OOM handling and extra
     * driver JVM args.
     */
    protected final SparkDriverConfiguration sparkDriverConfiguration;

    @Inject
    public SparkProxyLauncherFactory(SparkDriverConfiguration sparkDriverConfiguration, CuratorComponent curatorComponent, CuratorConfiguration curatorConfiguration,
                                     SparkClassPath sparkClassPath, SparkMasterLocator sparkMasterLocator, WorkerStore workerStore) {
        super(sparkDriverConfiguration, curatorComponent, curatorConfiguration, sparkClassPath, sparkMasterLocator, workerStore);
        this.sparkDriverConfiguration = sparkDriverConfiguration;
    }

    /**
     * Throws if the BouncyCastle jar location cannot be made a URI. If neither tmpdir setting is
     * configured, tmpdir stays null and new File throws a NullPointerException.
     */
    protected FusionSparkLauncher buildSparkLauncher(String appName) throws Exception {

        // spark.io.tmpdir takes precedence over java.io.tmpdir.
        String tmpdir = sparkDriverConfiguration.getString("spark.io.tmpdir",
                sparkDriverConfiguration.getString("java.io.tmpdir", null));
        String log4jFile =
                sparkDriverConfiguration.getString("log4j.sparkDriver.configurationFile",
                        SparkUtil.pathToConfigFile(fusionHome, "spark-driver-log4j2.xml", "var", "spark-worker").toAbsolutePath().toString());

        List<KeyValue> commonOptions = new ArrayList<>();
        // Driver and executors both receive the BouncyCastle jar location under the client proxy's
        // property key.
        commonOptions.add(new KeyValue(SparkClientProxy.BC_SYSTEM_PROPERTY, getBCJarPath()));

        List<KeyValue> executorSystemProperties =  new ArrayList<>(commonOptions);
        executorSystemProperties.add(new KeyValue("serviceName", "spark-executor"));

        List<KeyValue> driverSystemProperties =  new ArrayList<>(commonOptions);
        driverSystemProperties.add(new KeyValue("SPARK_DRIVER", "spawned"));
        driverSystemProperties.add(new KeyValue("suffix", "default"));
        driverSystemProperties.add(new KeyValue("fusion.spark.client.scripted", "false"));

        driverSystemProperties.add(new KeyValue("serviceName", "spark-driver"));

        // Pass the SSL keystore and truststore system properties that are set on to the driver
        final List<String> sslProperties = Arrays.asList("javax.net.ssl.keyStore", "javax.net.ssl.trustStore",
                "javax.net.ssl.keyStorePassword", "javax.net.ssl.trustStorePassword");
        // Only properties set on the current JVM are copied, with their current values, so the
        // driver sees the same key and trust stores.
        sslProperties.stream()
                .filter(k -> System.getProperty(k) != null)
                .forEach(k -> driverSystemProperties.add(new KeyValue(k, System.getProperty(k))));

        // Copied only when configured, so absent keys do not turn into properties.
        setIfDefined(driverSystemProperties, "fusion.spark.mode");
        setIfDefined(driverSystemProperties, "FUSION_LOG");

        List<KeyValue> sparkOptions = new ArrayList<>();
        sparkOptions.add(new KeyValue("spark.driver.memory", sparkDriverConfiguration.sparkDriverMemory.get()));

        // HADOOP_HOME reaches executors only when one is resolved.
        String hadoopHome = SparkUtil.getHadoopHome(sparkDriverConfiguration);
        if (hadoopHome != null) {
            sparkOptions.add(new KeyValue("spark.executorEnv.HADOOP_HOME", hadoopHome));
        }

        sparkOptions.addAll(SparkUtil.getSerializerProperties());

        // The true argument turns on verbose reporting; driver JVM args come from
        // buildDriverJvmArgs, while executors get none beyond system properties.
        FusionSparkLauncher sparkLauncher = createSparkLauncher(appName,
                log4jFile, new File(tmpdir), true,
                driverSystemProperties, buildDriverJvmArgs(),
                executorSystemProperties, Collections.emptyList(), sparkOptions, Collections.emptyList());

        sparkLauncher.setMainClass(SparkDriver.class.getName());

        // Resolved relative to the app home.
        File dummyJar = new File(sparkDriverConfiguration.getAppHome(), "apps/libs/lucid-spark-dummy-1.0.jar");
        if (dummyJar.isFile()) {
            // use the dummy jar as the app resource when it is present
            sparkLauncher.setAppResource(dummyJar.getAbsolutePath());
        } else {
            // otherwise fall back to the shaded jar classpath
            sparkLauncher.setAppResource(getShadedJarClasspath());
        }

        return sparkLauncher;
    }

    /**
     * Args are added in this order: verifier flag, optional debug agent, OOM handling, Java 9+
     * module flags, and last the configured extra args as a single entry.
     */
    private List<String> buildDriverJvmArgs() {

        List<String> args = new ArrayList<String>();

        args.add("-noverify");

        if (sparkDriverConfiguration.getBoolean("fusion.spark.debug", false)) {
            // The debug port defaults to 5005, and suspend=n lets the driver start without waiting
            // for a debugger.
            int port = sparkDriverConfiguration.getInt("fusion.spark.debug.port", 5005);
            args.add(" -Xdebug -Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=" + port);
        }

        if (sparkDriverConfiguration.killDriverOnOOM.get()) {
            // JDK 8u92 or newer is required to use the ExitOnOutOfMemoryError param
            if (SystemUtils.JAVA_VERSION != null && SystemUtils.IS_JAVA_1_8) {
                // Parses the update number after the underscore; for example, 1.8.0_92 gives 92
                // and qualifies, while 1.8.0_91 gives 91 and falls back. A missing or unparsable
                // suffix leaves -1, which also falls back.
                int updateVers = -1;
                int underAt = SystemUtils.JAVA_VERSION.indexOf("_");
                if (underAt != -1 && underAt < SystemUtils.JAVA_VERSION.length()-1) {
                    try {
                        updateVers = Integer.parseInt(SystemUtils.JAVA_VERSION.substring(underAt + 1));
                    } catch (NumberFormatException ignore) {}
                }

                if (updateVers > 91) {
                    args.add("-XX:+ExitOnOutOfMemoryError");
                } else {
                    // out of luck with JVM options for this JVM version, check for Unix-based OS
                    if (SystemUtils.IS_OS_UNIX || SystemUtils.IS_OS_MAC_OSX) {
                        // run the bundled oom.sh script when the driver runs out of memory
                        args.add("-XX:OnOutOfMemoryError=" + Paths.get(config.getAppHome(), "bin", "oom.sh").toString()+" spark-driver");
                    } else {
                        log.warn("Cannot set the driver to automatically die on OOM; this feature requires a Mac or Unix-based OS");
                    }
                }
            } else {
                // Java versions other than 8
                args.add("-XX:+ExitOnOutOfMemoryError");
            }
        }

        // On Java 9 and later these exports, opens and modules keep internal JDK packages
        // reachable from the unnamed module.
        if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_9)) {
            args.add("--add-exports=java.base/jdk.internal.misc=ALL-UNNAMED");
            args.add("--add-exports=java.base/sun.nio.ch=ALL-UNNAMED");
            args.add("--add-opens=jdk.unsupported/sun.misc=ALL-UNNAMED");
            args.add("--add-opens=jdk.management/com.sun.management.internal=ALL-UNNAMED");
            args.add("--add-exports=jdk.internal.jvmstat/sun.jvmstat.monitor=ALL-UNNAMED");
            args.add("--add-modules=java.se,jdk.unsupported,jdk.xml.dom");
        }

        // The configured string is added as one argument, without splitting.
        String driverArgs = sparkDriverConfiguration.driverJvmArgs.get();
        if (driverArgs != null && !driverArgs.isEmpty()) {
            args.add(driverArgs);
        }

        return args;
    }

    /**
     * Resolves the file system path of the jar or directory that loaded BouncyCastleProvider.
     */
    private String getBCJarPath() throws URISyntaxException {
        return BouncyCastleProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
    }

    /**
     * Adds the key with its configured value only when a non-null value is set.
     */
    private void setIfDefined(List<KeyValue> properties, String key) {
        if (sparkDriverConfiguration.getString(key, null) != null) {
            properties.add(new KeyValue(key, sparkDriverConfiguration.getString(key, null)));
        }
    }
}
