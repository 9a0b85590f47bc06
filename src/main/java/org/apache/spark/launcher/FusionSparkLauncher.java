package org.apache.spark.launcher;

import com.ixsadex.apollo.exec.InheritedClassPath;
import com.ixsadex.apollo.exec.JVMExecutor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts a Spark driver as a child JVM running SparkSubmit on this process's own classpath (Spark
 * comes from the platform's libraries, not from a Spark distribution). It sits in Spark's
 * launcher package to build the spark-submit arguments with Spark's own command builder.
 */
public class FusionSparkLauncher extends AbstractLauncher<FusionSparkLauncher> {

  private final Map<String, String> env;
  private String javaHome;
  private String sparkHome;
  private File workingDir;
  private ProcessBuilder.Redirect outputRedirect;
  private ProcessBuilder.Redirect errorRedirect;
  private File outputLog;
  private File errorLog;

  public FusionSparkLauncher(Map<String, String> env) {
    this.env = env != null ? new HashMap<>(env) : new HashMap<>();
  }

  public FusionSparkLauncher setJavaHome(String javaHome) {
    this.javaHome = javaHome;
    return this;
  }

  /** Given to the driver as SPARK_HOME; the driver's classes come from this JVM's classpath. */
  public FusionSparkLauncher setSparkHome(String sparkHome) {
    this.sparkHome = sparkHome;
    return this;
  }

  public FusionSparkLauncher directory(File dir) {
    this.workingDir = dir;
    return this;
  }

  public FusionSparkLauncher redirectOutput(ProcessBuilder.Redirect to) {
    this.outputRedirect = to;
    this.outputLog = to.file();
    return this;
  }

  public FusionSparkLauncher redirectError(ProcessBuilder.Redirect to) {
    this.errorRedirect = to;
    this.errorLog = to.file();
    return this;
  }

  public FusionSparkLauncher redirectOutput(File file) {
    return redirectOutput(ProcessBuilder.Redirect.to(file));
  }

  public FusionSparkLauncher redirectError(File file) {
    return redirectError(ProcessBuilder.Redirect.to(file));
  }

  public File getOutputLog() {
    return outputLog;
  }

  public File getErrorLog() {
    return errorLog;
  }

  /**
   * The command line of the driver JVM. The driver runs in it (client mode), so, as with Spark's
   * command builder, the driver's extra class path, memory and java options are its own.
   */
  public List<String> buildCommand() throws IOException {
    String home = javaHome != null ? javaHome : System.getProperty("java.home");
    List<String> cmd = new ArrayList<>();
    cmd.add(new File(new File(home, "bin"), "java").getAbsolutePath());
    // opened up as the platform's other JVMs are, for Spark on Java 9 and later
    for (String pkg : JVMExecutor.ADD_OPENS) {
      cmd.add("--add-opens=java.base/" + pkg + "=ALL-UNNAMED");
    }
    cmd.add("-cp");
    // the class loaders' path: under Jetty's start.jar, java.class.path holds start.jar alone
    String classPath = new InheritedClassPath(FusionSparkLauncher.class.getClassLoader(), Collections.<String>emptyList(),
        Collections.<String>emptyList(), true).asString();
    String extraClassPath = builder.conf.get(SparkLauncher.DRIVER_EXTRA_CLASSPATH);
    cmd.add(extraClassPath != null ? extraClassPath + File.pathSeparator + classPath : classPath);
    if (builder.conf.get(SparkLauncher.DRIVER_MEMORY) != null) {
      cmd.add("-Xmx" + builder.conf.get(SparkLauncher.DRIVER_MEMORY));
    }
    if (builder.conf.get(SparkLauncher.DRIVER_EXTRA_JAVA_OPTIONS) != null) {
      cmd.addAll(CommandBuilderUtils.parseOptionString(builder.conf.get(SparkLauncher.DRIVER_EXTRA_JAVA_OPTIONS)));
    }
    cmd.add("org.apache.spark.deploy.SparkSubmit");
    cmd.addAll(builder.buildSparkSubmitArgs());
    return cmd;
  }

  /**
   * Starts the driver; its output goes where redirectOutput/redirectError point. Its input is closed, so a
   * spark-shell whose script failed reads the end of its input and quits instead of waiting at its prompt.
   */
  public Process launch() throws IOException {
    ProcessBuilder pb = new ProcessBuilder(buildCommand());
    pb.environment().putAll(env);
    pb.environment().putAll(builder.childEnv);
    if (sparkHome != null) {
      pb.environment().put("SPARK_HOME", sparkHome);
    }
    if (workingDir != null) {
      pb.directory(workingDir);
    }
    if (outputRedirect != null) {
      pb.redirectOutput(outputRedirect);
    }
    if (errorRedirect != null) {
      pb.redirectError(errorRedirect);
    }
    Process process = pb.start();
    process.getOutputStream().close();
    return process;
  }

  @Override
  public SparkAppHandle startApplication(SparkAppHandle.Listener... listeners) throws IOException {
    throw new UnsupportedOperationException("FusionSparkLauncher starts drivers with launch()");
  }

  @Override
  FusionSparkLauncher self() {
    return this;
  }
}
