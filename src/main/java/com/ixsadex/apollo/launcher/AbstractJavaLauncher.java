/*
 * getJvmExecutor is the one path shared by launching and adopting a service, and
 * generateLaunchCommand uses it to return the command without starting anything. It takes the
 * subclass's executor, then layers Java home, options, collector flags, system properties,
 * arguments and environment onto it. At the end it may swap the classpath for a pathing jar
 * written under the var dir. The executor builds its command only at start, so every addition made
 * here shows up in that command.
 */
package com.ixsadex.apollo.launcher;

import com.google.common.base.Throwables;
import com.ixsadex.apollo.agent.config.ConfigUtil;
import com.ixsadex.apollo.exec.ExplicitClassPath;
import com.ixsadex.apollo.exec.JVMExecutor;
import com.ixsadex.apollo.launcher.model.AbstractJavaLaunchConfig;
import com.ixsadex.apollo.launcher.model.FusionDirectories;
import com.ixsadex.apollo.supervisor.LocalFusionProcess;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.apache.commons.lang3.StringUtils;

/**
 * Base for the launchers that run a service in its own JVM. A subclass makes the executor (main
 * class or jar, and classpath); this class adds what the launch config asks for: JVM options,
 * garbage collection and OOM handling, system properties (the platform's own, from
 * getFusionSystemProperties, and the configured ones), arguments and environment.
 */
public abstract class AbstractJavaLauncher<T extends AbstractJavaLaunchConfig> extends AbstractLauncher<T> {

  protected abstract JVMExecutor createJvmExecutor(T config);

  protected JVMExecutor getJvmExecutor(String serviceName, T config, File configFileLocation) {
    JVMExecutor executor = createJvmExecutor(config);
    FusionDirectories dirs = config.getFusionDirectories();
    // With no Java home configured, the executor keeps its default, this JVM's java.home.
    if (dirs.getJavaHome() != null) {
      executor.setJavaHome(dirs.getJavaHome());
    }
    // Configured options come first, then extra options, then collector flags, and splitting on
    // whitespace turns a quoted value with spaces into several arguments.
    executor.addJvmArgs(split(config.getJvmOptions()));
    executor.addJvmArgs(split(config.getExtraJvmOptions()));
    addGcOptions(executor, config);

    // Later puts override earlier ones in this order: platform properties, systemProps,
    // extraSystemProps, sys, then the log config and timezone, so a sys entry serviceName=x
    // replaces the platform value.
    Map<String, String> properties = new HashMap<>(getFusionSystemProperties(config));
    properties.putAll(ConfigUtil.getAsMap(getApplication().getObjectMapper(), "systemProps", config.getSystemProperties()));
    properties.putAll(ConfigUtil.getAsMap(getApplication().getObjectMapper(), "extraSystemProps", config.getExtraSystemProps()));
    if (config.getSys() != null) {
      properties.putAll(config.getSys());
    }
    if (config.getLogConfig() != null) {
      properties.put("log4j.configurationFile", config.getLogConfig());
    }
    if (StringUtils.isNotBlank(config.getTimezone())) {
      properties.put("user.timezone", config.getTimezone().trim());
    }
    // The -D flags follow HashMap iteration order, which is not the order the properties were
    // added.
    properties.forEach(executor::addSystemProperty);

    executor.addArgs(split(config.getArguments()));
    // env is applied after envVars, so on an equal key the env value is the one the process gets.
    executor.environment(ConfigUtil.getAsMap(getApplication().getObjectMapper(), "envVars", config.getEnvironmentVariables()));
    if (config.getEnv() != null) {
      executor.environment(config.getEnv());
    }
    if (config.isDestroyOnAgentExit()) {
      executor.destroyOnExit();
    }
    if (usePathingJar(config)) {
      // This comes last so the pathing jar lists the classpath the subclass set, and the jar is
      // named after the service, as search-classpath.jar in the var dir.
      usePathingJar(executor, Paths.get(dirs.getVarDir(), serviceName + "-classpath.jar").toFile());
    }
    return executor;
  }

  /**
   * The collector named by "gc" (g1, parallel or serial); "cms", gone from the JVM since Java 14,
   * leaves the JVM's default collector.
   */
  private void addGcOptions(JVMExecutor executor, T config) {
    String logDir = config.getFusionDirectories().getLogDir();
    // A gc value other than g1, parallel or serial, including null, adds no collector flag.
    if ("g1".equals(config.getGc())) {
      executor.addJvmArg("-XX:+UseG1GC");
    } else if ("parallel".equals(config.getGc())) {
      executor.addJvmArg("-XX:+UseParallelGC");
    } else if ("serial".equals(config.getGc())) {
      executor.addJvmArg("-XX:+UseSerialGC");
    }
    if (config.shouldLogGc() && logDir != null) {
      // With name search and log dir /var/log this adds -Xlog:gc*:file=/var/log/gc_search.log, and
      // nothing is added without a log dir.
      executor.addJvmArg("-Xlog:gc*:file=" + Paths.get(logDir, "gc_" + config.getName() + ".log"));
    }
    if (config.shouldKillOnOOM()) {
      executor.addJvmArg("-XX:+ExitOnOutOfMemoryError");
    }
    if (config.shouldCaptureHeapDumpOnOOM()) {
      executor.addJvmArg("-XX:+HeapDumpOnOutOfMemoryError");
      // Heap dumps go to the crash dir, else the log dir, and with neither the flag has no path,
      // so the JVM uses its default location.
      String crashDir = config.getFusionDirectories().getCrashDir() != null ? config.getFusionDirectories().getCrashDir() : logDir;
      if (crashDir != null) {
        executor.addJvmArg("-XX:HeapDumpPath=" + crashDir);
      }
    }
  }

  private static List<String> split(String value) {
    // Blank input gives an empty list, and any other input gives a fixed-size list, which callers
    // only pass to addAll.
    return StringUtils.isBlank(value) ? new ArrayList<>() : Arrays.asList(value.trim().split("\\s+"));
  }

  /**
   * The properties that tie a service to the platform: where it listens, the ZooKeeper and Solr it
   * uses, its home and var dir, and its name. The map may be changed by subclasses.
   */
  protected Map<String, String> getFusionSystemProperties(T config) {
    // These are the lowest layer, because getJvmExecutor lets configured properties override any
    // key set here.
    Map<String, String> props = new HashMap<>();
    props.put("serviceName", config.getName());
    props.put("com.ixsadex.apollo.app.port", String.valueOf(config.getPort()));
    // The hostname falls back to localhost, while the bind address is set only when it is
    // configured.
    props.put("com.ixsadex.apollo.app.hostname", config.getAddress() != null ? config.getAddress() : "localhost");
    if (config.getBindAddress() != null) {
      props.put("com.ixsadex.apollo.app.bindAddress", config.getBindAddress());
    }
    if (config.getZkConnectionConfig().getZkConnect() != null) {
      props.put("curator.zk.connect", config.getZkConnectionConfig().getZkConnect());
    }
    if (config.getZkConnectionConfig().getNamespace() != null) {
      props.put("curator.namespace", config.getZkConnectionConfig().getNamespace());
    }
    if (config.getSolrZkConnectionConfig().getZkConnect() != null) {
      props.put("com.ixsadex.apollo.solr.zk.connect", config.getSolrZkConnectionConfig().getZkConnect());
    }
    FusionDirectories dirs = config.getFusionDirectories();
    if (dirs.getFusionHome() != null) {
      // The home directory is published under two keys, apollo.home and ConfigUtil.FUSION_HOME.
      props.put("apollo.home", dirs.getFusionHome());
      props.put(ConfigUtil.FUSION_HOME, dirs.getFusionHome());
    }
    if (dirs.getVarDir() != null) {
      props.put("var.dir", dirs.getVarDir());
    }
    // nodeId is copied from this JVM's own system properties, so a child gets the launcher's node
    // id.
    if (System.getProperty("nodeId") != null) {
      props.put("nodeId", System.getProperty("nodeId"));
    }
    return props;
  }

  /**
   * Puts every jar of the lib dir on the classpath, in name order.
   */
  protected void setClassPathFromLibDir(JVMExecutor executor, String libDir) {
    File[] jars = new File(libDir).listFiles((dir, name) -> name.endsWith(".jar"));
    // listFiles returns null when the path is missing, is not a directory or cannot be read, and
    // each of these cases raises this error.
    if (jars == null) {
      throw new IllegalArgumentException("Lib directory '" + libDir + "' does not exist");
    }
    // Sorting by path gives a fixed classpath order whatever order the directory listing returns.
    Arrays.sort(jars);
    List<String> entries = new ArrayList<>();
    for (File jar : jars) {
      entries.add(jar.getAbsolutePath());
    }
    executor.setClassPath(new ExplicitClassPath(entries.iterator()));
  }

  protected boolean usePathingJar(T config) {
    // Subclasses may override this to force or refuse a pathing jar.
    return config.isPathingJar();
  }

  /**
   * Replaces a long classpath by one jar whose manifest lists it, which keeps the command line
   * short.
   */
  private void usePathingJar(JVMExecutor executor, File pathingJar) {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    StringBuilder classPath = new StringBuilder();
    try {
      for (Iterator<String> it = executor.getClassPath().create(); it.hasNext(); ) {
        File entry = new File(it.next());
        // File.toURI makes the entry absolute and adds a trailing slash to an existing directory,
        // which the manifest Class-Path needs to treat it as a folder.
        classPath.append(entry.toURI().toURL().toExternalForm()).append(' ');
      }
      manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
      // Creates missing parent folders, and an existing jar at this path is overwritten.
      pathingJar.getParentFile().mkdirs();
      try (JarOutputStream out = new JarOutputStream(new FileOutputStream(pathingJar), manifest)) {
        // The jar holds only its manifest, which the stream writes when it is opened.
        out.flush();
      }
    } catch (IOException e) {
      // I/O errors are rethrown unchecked.
      throw Throwables.propagate(e);
    }
    // The -cp value is now this single jar, so the command line stays short however many entries
    // the classpath has.
    executor.setClassPath(new ExplicitClassPath(Collections.singletonList(pathingJar.getAbsolutePath()).iterator()));
  }

  @Override
  protected LocalFusionProcess onLaunch(String serviceName, T config, File configFileLocation) {
    JVMExecutor executor = getJvmExecutor(serviceName, config, configFileLocation);
    // A fresh launch passes null for the pid, unlike onAdopt.
    return getService(serviceName, config, executor, null, getSupervisor(config.getSupervisionConfig()));
  }

  @Override
  protected LocalFusionProcess onAdopt(String serviceName, T config) {
    // Adopting builds the same executor as a launch and pairs it with the pid read for the running
    // process.
    Integer pid = readPidToAdopt(config);
    JVMExecutor executor = getJvmExecutor(serviceName, config, processFile(config));
    return getService(serviceName, config, executor, pid, getSupervisor(config.getSupervisionConfig()));
  }

  @Override
  public List<String> generateLaunchCommand(String serviceName, T config) {
    // Validation comes first, so a bad config fails before a pathing jar is written.
    validateInput(config);
    return getJvmExecutor(serviceName, config, processFile(config)).getCommand();
  }

  private File processFile(T config) {
    // The process properties file is found from the config id and the var dir.
    return PidFileUtils.getProcessPropertiesFile(config.getId(), config.getFusionDirectories().getVarDir());
  }
}
