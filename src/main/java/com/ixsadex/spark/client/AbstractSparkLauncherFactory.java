/*
 * Builds a Spark launcher that starts a driver process in client deploy mode. It collects the
 * process environment, JVM system properties, classpath entries, jars and Spark conf settings from
 * the driver configuration, the job's lists and the worker store. In createSparkLauncher, shared
 * system properties are copied into separate driver and executor lists, and each list is turned
 * into one option string. Jars are then added, and Spark conf is applied in layers: built-in
 * values first, then the configuration's spark.* keys, then the job's own options, so that later
 * setConf calls replace earlier ones. The private helpers resolve homes and directories through
 * fallback chains, and all fields are fixed by the constructor.
 */
package com.ixsadex.spark.client;

import com.google.common.base.Joiner;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.common.models.WorkerConfig;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.exec.InheritedClassPath;
import com.ixsadex.apollo.exec.ShadedClassPath;
import com.ixsadex.spark.SparkUtil;
import com.ixsadex.spark.cluster.SparkMasterLocator;
import com.ixsadex.spark.conf.SparkDriverConfiguration;
import com.ixsadex.spark.worker.WorkerStore;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.spark.launcher.AbstractLauncher;
import org.apache.spark.launcher.FusionSparkLauncher;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base factory for {@link FusionSparkLauncher} instances that start a Spark driver
 */
public class AbstractSparkLauncherFactory {

  private static final Logger log = LoggerFactory.getLogger(AbstractSparkLauncherFactory.class);

  /**
   * Format patterns whose %s is filled by createSparkLauncher, which always passes "default",
   * giving spark-driver-default-stderr.log and spark-driver-default-stdout.log.
   */
  protected static final String ERROR_LOG = "spark-driver-%s-stderr.log";
  protected static final String OUTPUT_LOG = "spark-driver-%s-stdout.log";
  protected final String fusionHome;
  protected final CuratorConfiguration curatorConfiguration;
  private final SparkClassPath sparkClassPath;
  private final SparkMasterLocator sparkMasterLocator;
  protected final SparkDriverConfiguration config;
  private final CuratorComponent curatorComponent;
  protected final WorkerStore workerStore;

  public AbstractSparkLauncherFactory(SparkDriverConfiguration sparkDriverConfiguration, CuratorComponent curatorComponent, CuratorConfiguration curatorConfiguration, SparkClassPath sparkClassPath, SparkMasterLocator sparkMasterLocator, WorkerStore workerStore) {
    this.sparkMasterLocator = sparkMasterLocator;
    this.config = sparkDriverConfiguration;
    this.curatorConfiguration = curatorConfiguration;
    // "apollo.home" takes precedence; if it is absent, "FUSION_HOME" is used, and if both are
    // absent the value is an empty string.
    this.fusionHome = sparkDriverConfiguration.getString("apollo.home", sparkDriverConfiguration.getString("FUSION_HOME", ""));
    this.sparkClassPath = sparkClassPath;
    this.curatorComponent = curatorComponent;
    this.workerStore = workerStore;
  }

  /**
   * Creates a {@link FusionSparkLauncher} configured to start a Spark driver in client deploy mode
   */
  protected FusionSparkLauncher createSparkLauncher(String appName, String log4jFile, File launcherWorkDir, boolean verboseReporting, List<KeyValue> extraDriverSystemProperties, List<String> extraDriverJavaOptions, List<KeyValue> extraExecutorSystemProperties, List<String> extraExecutorJavaOptions, List<KeyValue> sparkConfOptions, List<KeyValue> envOptions) {
    Map<String, String> env = new HashMap<>();
    env.put("FUSION_HOME", fusionHome);
    env.put("IGNITE_WORK_DIR", getIgniteWorkDir());
    env.put("IGNITE_HOME", getIgniteHome());
    env.put("SPARK_PRINT_LAUNCH_COMMAND", "1");
    // Job env entries are applied after the four defaults, so they can replace them; an entry is
    // skipped when its key or value is empty.
    if (envOptions != null && !envOptions.isEmpty()) {
      for (KeyValue kv : envOptions) {
        if (StringUtils.isNotEmpty(kv.getKey()) && StringUtils.isNotEmpty(kv.getValue())) {
          env.put(kv.getKey(), kv.getValue());
        }
      }
    }

    // Specify the JAVA_HOME in the env if configured to use a different jvm than the one Fusion runs in
    String javaHome = getJavaHome();
    // Set after the job's env entries, so a non-null configured JAVA_HOME replaces any JAVA_HOME
    // the job supplied.
    if (javaHome != null) {
      env.put("JAVA_HOME", javaHome);
    }

    if (log.isDebugEnabled()) {
      log.debug("Using env options {} for launching Spark driver", env);
    }

    // start the Spark driver using the configured Spark Master URL
    String masterUrl = sparkMasterLocator.getMasterURL();

    // Spark home from the job config, the Fusion config or the bundled distribution
    String sparkHome = getSparkHome(sparkConfOptions);

    FusionSparkLauncher launcher = new FusionSparkLauncher(env).setSparkHome(sparkHome)
        .setAppName(appName).setMaster(masterUrl).setDeployMode("client").setVerbose(verboseReporting)
        .directory(launcherWorkDir);

    if (javaHome != null) {
      launcher.setJavaHome(javaHome);
    }

    // The hive folder under the work directory is removed before each launch; a failed delete is
    // only logged, and the same path is still used as the scratch directory.
    File hiveDir = new File(launcherWorkDir, "hive");
    String hiveDirPath = hiveDir.getAbsolutePath();
    if (hiveDir.isDirectory()) {
      try {
        FileUtils.deleteDirectory(hiveDir);
      } catch (IOException ioExc) {
        log.warn("Failed to delete "+hiveDir.getAbsolutePath());
      }
    }

    // customize Spark driver's Hive scratch directory to reside in it's work directory
    List<KeyValue> systemProperties = new ArrayList<>();
    systemProperties.add(new KeyValue("hive.exec.scratchdir", hiveDirPath));
    systemProperties.add(new KeyValue("derby.stream.error.file", new File(launcherWorkDir, "derby.log").getAbsolutePath()));
    systemProperties.add(new KeyValue("FUSION_HOME", fusionHome));
    systemProperties.add(new KeyValue("apollo.home", fusionHome));
    systemProperties.add(new KeyValue("com.ixsadex.apollo.app.hostname", config.getAppHostname()));

    // make it reasonably easy to identify this Spark job using JMX / JConsole, etc
    systemProperties.add(new KeyValue("fusion.spark.driver.id", appName));
    systemProperties.add(new KeyValue("serviceId", appName));

    // Copied from this JVM only when it is set here, so the child JVMs resolve addresses the same
    // way this one does.
    if (System.getProperty("java.net.preferIPv4Stack") != null) {
      systemProperties.add(new KeyValue("java.net.preferIPv4Stack", System.getProperty("java.net.preferIPv4Stack")));
    }

    String hadoopHome = SparkUtil.getHadoopHome(config);
    if (StringUtils.isNotEmpty(hadoopHome)) {
      systemProperties.add(new KeyValue("hadoop.home.dir", hadoopHome));
    }

    if (StringUtils.isNotEmpty(config.getString("user.timezone", null))) {
      systemProperties.add(new KeyValue("user.timezone", config.getString("user.timezone", null)));
    }

    // The driver and executors get separate copies, so entries added later to one list (for
    // example the zookeeper addresses) do not reach the other.
    List<KeyValue> driverOpts = new ArrayList<>(systemProperties);
    List<KeyValue> executorOpts = new ArrayList<>(systemProperties);

    // Now set some solr-specific properties for the Spark job
    // Provides the address of Solr zookeeper.
    driverOpts.add(new KeyValue("solr.zkhost", config.solrZkConnect));

    // Pass in the curatorConfig properties as system properties
    driverOpts.add(new KeyValue("curator.zk.connect", curatorConfiguration.zkConnect.get()));
    driverOpts.add(new KeyValue("curator.namespace", curatorConfiguration.namespace.get()));

    String log4jConfigurationFileKey = "log4j.configurationFile";
    // Example: "/conf/log4j.xml" uses the key log4j.configuration, while "/conf/log4j2.xml" does
    // not end in "log4j.xml" and keeps log4j.configurationFile.
    if (log4jFile.endsWith("log4j.xml")) {
      // log4j.xml configs are passed with the log4j.configuration option instead
      log4jConfigurationFileKey = "log4j.configuration";
    }

    // On Windows the path is passed unchanged; elsewhere it gets a "file:" prefix, so
    // "/opt/conf/log4j2.xml" becomes "file:/opt/conf/log4j2.xml".
    if (SystemUtils.IS_OS_WINDOWS) {
      driverOpts.add(new KeyValue("log4j.skipJansi", "true"));
      executorOpts.add(new KeyValue("log4j.skipJansi", "true"));
      driverOpts.add(new KeyValue(log4jConfigurationFileKey, log4jFile));
      executorOpts.add(new KeyValue(log4jConfigurationFileKey, log4jFile));
    } else {
      driverOpts.add(new KeyValue(log4jConfigurationFileKey, "file:" + log4jFile));
      executorOpts.add(new KeyValue(log4jConfigurationFileKey, "file:" + log4jFile));
    }

    // Driver-specific options
    driverOpts.addAll(extraDriverSystemProperties);
    // The caller's extra properties come after the defaults in the string, so a repeated -D key
    // appears later on the command line.
    String driverOptString = javaOptionString(driverOpts, extraDriverJavaOptions);
    log.debug("Using driver java options: " + driverOptString);
    launcher.setConf("spark.driver.extraJavaOptions", driverOptString);

    // Executor-specific options
    executorOpts.addAll(extraExecutorSystemProperties);
    String executorOptString = javaOptionString(executorOpts, extraExecutorJavaOptions);
    log.debug("Using executor java options: " + executorOptString);
    launcher.setConf("spark.executor.extraJavaOptions", executorOptString);


    // Builds the shaded job jar; an empty result or an IOException aborts launcher creation with
    // an unchecked exception.
    String shadedJarPath = getShadedJarClasspath();

    // Uses the URL from the master locator, even when the job later overrides the master through
    // spark.master.url.
    addShadedJarToClasspath(masterUrl, launcher, shadedJarPath);

    // add the Bouncy Castle jar
    String bcJarPath = getBCJarPath();
    log.debug("Adding Bouncy Castle jar: " + bcJarPath);
    launcher.addJar(bcJarPath);

    // Always set extraClassPath so the Spark Driver loads jars in the correct order
    List<String> loggingJars = getLoggingJarsFromClasspath();

    // For a log4j.xml config, the slf4j and log4j jars found on this classpath are dropped; at
    // most the log4j-1.2 jar from the Spark distribution replaces them.
    if (log4jFile.endsWith("log4j.xml")) {
      loggingJars = new ArrayList<>();

      Optional<String> sparkLoggingJar = getSparkLoggingJar(sparkHome);
      if (sparkLoggingJar.isPresent()) {
        loggingJars.add(sparkLoggingJar.get());
      }
    }

    Path sparkDriverLibPath = Paths.get(config.getAppHome(), "apps", "spark", "driver", "lib").toAbsolutePath();

    log.debug("Adding logging jars to spark driver classpath: " + loggingJars);

    try {
      // Blob store jars are appended after the logging jars; any failure is logged and the launch
      // continues without them.
      List<String> blobJars = SparkClientSupport.getCustomJarsFromBlobStore(curatorConfiguration, getSparkVarDir());

      loggingJars.addAll(blobJars);
    } catch (Exception ex) {
      log.warn("Failed to get custom user jars from blob store due to: " + ex);
    }

    // explicitly setup the classpath for the driver: logging and custom jars first, then the
    // spark/driver/lib directory, then the shaded jar
    launcher.setConf("spark.driver.extraClassPath",
        Joiner.on(File.pathSeparator).join(loggingJars)+
            File.pathSeparatorChar + sparkDriverLibPath + File.separator + "*" +
            File.pathSeparatorChar + shadedJarPath);

    // Every entry listed in spark/driver/lib is shipped with addJar, in addition to the wildcard
    // entry on the driver classpath above.
    if (sparkDriverLibPath.toFile() != null && sparkDriverLibPath.toFile().exists() && sparkDriverLibPath.toFile().isDirectory()) {
      for (File f : sparkDriverLibPath.toFile().listFiles()) {
        log.debug("Adding extra jar "+f.getAbsolutePath()+" from spark/driver/lib directory");
        launcher.addJar(f.getAbsolutePath());
      }
    }

    // apply job-specific spark-related properties to the SparkLauncher instance for this job
    Configuration sparkConfig = config.getConfiguration().subset("spark");
    Iterator<String> keys = sparkConfig.getKeys();
    while (keys.hasNext()) {
      String key = keys.next();
      String value = String.valueOf(sparkConfig.getProperty(key));
      if (StringUtils.isNotEmpty(value)) {
        // Example: a built option string "-Da=1" and a configured "-Xmx2g" become "-Da=1 -Xmx2g"
        // instead of the configured value replacing the built one.
        if (key.equals("driver.extraJavaOptions")) {
          // merge configured settings with what we set in the job
          launcher.setConf("spark." + key, (driverOptString + " " + value).trim());
        } else if (key.equals("executor.extraJavaOptions")) {
          // merge configured settings with what we set in the job
          launcher.setConf("spark." + key, (executorOptString + " " + value).trim());
        } else {
          launcher.setConf("spark." + key, value);
        }
      }
    }

    // job-specific options
    for (KeyValue keyValue : sparkConfOptions) {
      if (StringUtils.isNotEmpty(keyValue.getKey()) && StringUtils.isNotEmpty(keyValue.getValue())) {
        if (keyValue.getKey().equals("spark.master.url")) {
          launcher.setMaster(keyValue.getValue());
        }
        launcher.setConf(keyValue.getKey(), keyValue.getValue());
      }
    }

    // event log directory
    launcher.setConf("spark.eventLog.dir", prepareEventLogDir());

    // use this app's hostname for the driver
    launcher.setConf("spark.driver.host", config.getAppHostname());

    // redirect Spark output streams to logs
    String logDir = config.getString("LOG_DIR", Paths.get(fusionHome, "var", "log", "api").toAbsolutePath().toString());

    // The file names are the same on every launch, and ProcessBuilder.Redirect.to truncates an
    // existing file, so each launch replaces the previous driver's output.
    File errorLog = new File(logDir, String.format(ERROR_LOG, "default"));
    File outputLog = new File(logDir, String.format(OUTPUT_LOG, "default"));
    launcher.redirectError(ProcessBuilder.Redirect.to(errorLog));
    launcher.redirectOutput(ProcessBuilder.Redirect.to(outputLog));

    return launcher;
  }

  /**
   * Order of lookup: the configured java.home, then this JVM's java.home property, then the
   * JAVA_HOME environment variable; the JVM normally defines java.home, so the environment value
   * is used only if that property is absent.
   */
  public String getJavaHome() {
    // Specify the JAVA_HOME in the env if configured to use a different jvm than the one Fusion runs in
    return config.getConfiguration().getString("java.home",
        System.getProperty("java.home", System.getenv("JAVA_HOME")));
  }

  /**
   * With a local master or an empty worker store, the shaded jar is shipped through addJar.
   * Otherwise executors get an extraClassPath listing every worker's shaded jar path; for example,
   * two workers with /w1/s.jar and /w2/s.jar give "/w1/s.jar:/w2/s.jar" on Unix.
   */
  protected void addShadedJarToClasspath(String masterUrl, AbstractLauncher launcher, String shadedJarPath) {
    if (masterUrl.startsWith("local") || workerStore.getItems().isEmpty()) {
      launcher.addJar(shadedJarPath);
    } else {
      String executorExtraClassPath = Joiner.on(File.pathSeparator)
          .join(workerStore.getItems().stream()
              .map(WorkerConfig::getShadedJarPath)
              .collect(Collectors.toList()));

      log.info("Setting spark.executor.extraClassPath to " + executorExtraClassPath);
      launcher.setConf("spark.executor.extraClassPath", executorExtraClassPath);
    }
  }

  @NotNull
  protected List<String> getLoggingJarsFromClasspath() {
    // Walks the entries of the context class loader's classpath with no exclusions and keeps those
    // whose file name starts with slf4j or log4j. On an IOException, the jars collected so far are
    // returned, which may be none; the result is never null.
    List<String> loggingJars = new ArrayList<>();
    try {
      Iterator<String> iter = new InheritedClassPath(Thread.currentThread().getContextClassLoader(), Collections.emptyList(), Collections.emptyList(), false).create();
      iter.forEachRemaining(str -> {
        // keep only the slf4j and log4j jars
        if (Paths.get(str).getFileName().toString().startsWith("slf4j")
            || Paths.get(str).getFileName().toString().startsWith("log4j"))
          loggingJars.add(str);
      });
    } catch (IOException ioExc) {
      log.error("Error while trying to extract logging-related jars from our classpath");
    }
    return loggingJars;
  }

  /**
   * System properties come first, then the raw options. An option containing a space, tab or
   * newline is wrapped in double quotes, so "-XX:Foo bar" is passed as one quoted token.
   * Authentication options are appended last when SparkUtil returns any.
   */
  protected String javaOptionString(List<KeyValue> systemProperties, List<String> javaOptions) {
    StringBuilder javaOpts = concatenateSystemProperties(systemProperties);
    if (javaOptions != null && !javaOptions.isEmpty()) {
      for (String javaOption : javaOptions) {
        if (javaOption.indexOf(' ') >= 0 || javaOption.indexOf('\t') >= 0 || javaOption.indexOf('\n') >= 0) {
          javaOpts.append(" ").append("\"").append(javaOption).append("\"");
        } else
          javaOpts.append(" ").append(javaOption);
      }
    }

    String javaOptsForAuth = SparkUtil.getJavaOptsForAuth(curatorComponent);
    if (javaOptsForAuth != null) {
      javaOpts.append(" ").append(javaOptsForAuth);
    }

    return javaOpts.toString();
  }

  /**
   * The hadoop.home.dir property wins, then HADOOP_HOME; a blank value falls through to
   * <home>/apps/spark/hadoop if that directory exists. Otherwise a warning is logged and the unset
   * or blank value is returned.
   */
  private String getHadoopHome() {
    String hadoopHome = System.getProperty("hadoop.home.dir", System.getenv("HADOOP_HOME"));
    if (hadoopHome != null && !hadoopHome.trim().isEmpty()) {
      log.info("HADOOP_HOME environment variable set to: " + hadoopHome);
    } else {
      // try to set based on Fusion's bundled Hadoop home
      File hadoopHomeDir = Paths.get(fusionHome, "apps/spark/hadoop").toFile();
      if (hadoopHomeDir.isDirectory()) {
        hadoopHome = hadoopHomeDir.getAbsolutePath();
        log.info("HADOOP_HOME environment variable not set! Setting 'hadoop.home.dir' property to: " + hadoopHome);
      } else {
        log.warn("HADOOP_HOME environment variable not set! Cannot set 'hadoop.home.dir' property because expected directory '" + hadoopHomeDir.getAbsolutePath() + "' not found either!");
      }
    }
    return hadoopHome;
  }

  /**
   * A blank IGNITE_WORK_DIR counts as unset; the fallback is IGNITE_HOME/work, and if IGNITE_HOME
   * is also blank, <home>/work.
   */
  private String getIgniteWorkDir() {
    String igniteWorkDir = System.getenv("IGNITE_WORK_DIR");
    String igniteHomeDir = System.getenv("IGNITE_HOME");

    if (igniteWorkDir == null || igniteWorkDir.trim().isEmpty()) {
      if (igniteHomeDir != null && !igniteHomeDir.trim().isEmpty()) {
        // use the work folder under Ignite's home
        igniteWorkDir = Paths.get(igniteHomeDir, "work").toFile().getAbsolutePath();
      } else {
        // Fallback to FUSION_HOME
        igniteWorkDir = Paths.get(fusionHome, "work").toFile().getAbsolutePath();
      }
    }

    log.info("IGNITE_WORK_DIR environment variable set to " + igniteWorkDir);

    return igniteWorkDir;
  }

  /**
   * A blank IGNITE_HOME falls back to the resolved home directory, the same root used for
   * FUSION_HOME.
   */
  private String getIgniteHome() {
    String igniteHomeDir = System.getenv("IGNITE_HOME");
    if (igniteHomeDir == null || igniteHomeDir.trim().isEmpty()) {
      igniteHomeDir = fusionHome;
    }
    log.info("IGNITE_HOME environment variable set to " + igniteHomeDir);
    return igniteHomeDir;
  }

  /**
   * Get the path to the JAR for Bouncy Castle on the classpath
   */
  private String getBCJarPath() {
    // Resolves the jar or directory that BouncyCastleProvider was loaded from; a
    // URISyntaxException is rethrown unchecked, which stops launcher creation.
    String bcJarPath;
    try {
      bcJarPath = BouncyCastleProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
    return bcJarPath;
  }

  /**
   * The shaded classpath is built anew on each call from the exclusion and relocation settings
   * read by SparkClassPath.
   */
  protected String getShadedJarClasspath() {
    ShadedClassPath classPath = sparkClassPath.createClassPath();
    String paths = null;
    try {
      paths = classPath.asString();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    log.info("Spark classpath returned: " + paths);
    if (paths.isEmpty()) throw new IllegalStateException("Failed to find or create the shaded spark job jar!");
    return paths;
  }

  /**
   * Each property becomes "-Dkey=value", separated by single spaces with no trailing space; a null
   * list yields an empty builder.
   */
  private StringBuilder concatenateSystemProperties(List<KeyValue> javaOptions) {
    StringBuilder javaOptsBuilder = new StringBuilder();
    if (javaOptions != null) {
      for (int i = 0; i < javaOptions.size(); i++) {
        String value = javaOptions.get(i).getValue();
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again: C:\a"b becomes C:\\a\"b.
        if (SystemUtils.IS_OS_WINDOWS) {
          value = value.replace("\\", "\\\\");
          value = value.replace("\"", "\\\"");
        }
        String option = String.format("-D%s=%s", javaOptions.get(i).getKey(), value);
        // A whole option containing whitespace is quoted, so key x with value "a b" becomes "-Dx=a
        // b" inside double quotes.
        if (option.indexOf(' ') >= 0 || option.indexOf('\t') >= 0 || option.indexOf('\n') >= 0) {
          option = "\"" + option + "\"";
        }
        javaOptsBuilder.append(option);
        if (i != javaOptions.size() - 1) javaOptsBuilder.append(" ");
      }
    }

    return javaOptsBuilder;
  }

  /**
   * The first job entry named spark.home with a non-empty value wins, then spark.home in the
   * configuration, then <app home>/apps/spark-dist.
   */
  private String getSparkHome(List<KeyValue> sparkConfig) {
    // Specifying spark.home conf is optional, useful when spark home is not configured to apps/spark-dist
    for (KeyValue kv : sparkConfig) {
      if (StringUtils.isNotEmpty(kv.getKey()) && StringUtils.isNotEmpty(kv.getValue()) && kv.getKey().equals("spark.home")) {
        log.debug("Using spark.home defined in job config");
        return kv.getValue();
      }
    }

    if (config.getConfiguration().containsKey("spark.home")) {
      return config.getConfiguration().getString("spark.home");
    }

    return Paths.get(config.getAppHomeDirectory().getAbsolutePath(), "apps", "spark-dist").toAbsolutePath().toString();
  }

  /**
   * Returns the first file in <sparkHome>/jars whose name starts with log4j-1.2; listFiles gives
   * no fixed order, so if several match, any one of them may be returned.
   */
  private Optional<String> getSparkLoggingJar(String sparkHome) {
    // look for the log4j 1.2 jar in the Spark distribution's jars directory
    File jarsPath = new File(sparkHome, "jars");
    if (jarsPath.isDirectory()) {
      for (File jar : Objects.requireNonNull(jarsPath.listFiles())) {
        if (jar.getName().startsWith("log4j-1.2")) {
          return Optional.of(jar.getAbsolutePath());
        }
      }
    }

    return Optional.empty();
  }

  /**
   * Example: with var.dir unset and an app home of /opt/app, the result is /opt/app/var/spark.
   */
  protected String getSparkVarDir() {
    String defaultVarDir = Paths.get(config.getAppHomeDirectory().getAbsolutePath(), "var").toString();
    String varDir = config.getString("var.dir", defaultVarDir);
    return Paths.get(varDir, "spark").toString();
  }

  /**
   * Creates <spark var dir>/spark-eventLog with any missing parents before Spark writes event logs
   * there; the path is returned either way.
   */
  protected String prepareEventLogDir() {
    String eventLogDir = Paths.get(getSparkVarDir(), "spark-eventLog").toString();
    new File(eventLogDir).mkdirs();

    return eventLogDir;
  }
}
