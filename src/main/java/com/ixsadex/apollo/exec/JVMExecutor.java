package com.ixsadex.apollo.exec;

import com.google.common.collect.Iterators;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.StartedProcess;

/**
 * Runs a class's main (or an executable jar) in a new JVM. The command is made from the parts set
 * here when the process starts:
 * {@code java <jvm args> -D<system properties> (-cp <classpath> <main class> | -jar <jar>) <args>}.
 * Without a classpath, the child gets this JVM's classpath. The JVM is the one under the Java home
 * set here, else this JVM's; it is opened up (add-opens) as Spark needs on Java 9 and later.
 */
public class JVMExecutor extends ProcessExecutor {

  public static final List<String> ADD_OPENS = Arrays.asList("java.lang", "java.lang.invoke", "java.lang.reflect", "java.io",
      "java.net", "java.nio", "java.util", "java.util.concurrent", "java.util.concurrent.atomic", "sun.nio.ch", "sun.nio.cs",
      "sun.security.action", "sun.util.calendar");

  private String mainClass;
  private File jar;
  private ClassPath classPath;
  private String javaHome = System.getProperty("java.home");
  private final List<String> jvmArgs = new ArrayList<>();
  private final Map<String, String> systemProperties = new LinkedHashMap<>();
  private final List<String> args = new ArrayList<>();

  public JVMExecutor(String mainClass) {
    this.mainClass = mainClass;
  }

  public JVMExecutor(Class<?> mainClass) {
    setMainClass(mainClass);
  }

  public JVMExecutor(Class<?> mainClass, ClassPath classPath) {
    this(mainClass);
    this.classPath = classPath;
  }

  public JVMExecutor(File jar) {
    this.jar = jar;
  }

  public JVMExecutor setMainClass(Class<?> mainClass) {
    this.mainClass = mainClass.getName();
    return this;
  }

  public JVMExecutor setClassPath(ClassPath classPath) {
    this.classPath = classPath;
    return this;
  }

  public ClassPath getClassPath() {
    if (classPath == null) {
      return new ExplicitClassPath(Iterators.forArray(System.getProperty("java.class.path").split(File.pathSeparator)));
    }
    return classPath;
  }

  public JVMExecutor setJavaHome(String javaHome) {
    this.javaHome = javaHome;
    return this;
  }

  public JVMExecutor addJvmArg(String arg) {
    jvmArgs.add(arg);
    return this;
  }

  public JVMExecutor addJvmArgs(Collection<String> args) {
    jvmArgs.addAll(args);
    return this;
  }

  public JVMExecutor addSystemProperty(String key, String value) {
    systemProperties.put(key, value);
    return this;
  }

  public JVMExecutor addArg(String arg) {
    args.add(arg);
    return this;
  }

  public JVMExecutor addArgs(List<String> args) {
    this.args.addAll(args);
    return this;
  }

  public String[] generateCommand() throws IOException {
    List<String> command = new ArrayList<>();
    command.add(Paths.get(javaHome, "bin", "java").toString());
    for (String pkg : ADD_OPENS) {
      command.add("--add-opens=java.base/" + pkg + "=ALL-UNNAMED");
    }
    command.addAll(jvmArgs);
    for (Map.Entry<String, String> property : systemProperties.entrySet()) {
      command.add("-D" + property.getKey() + "=" + property.getValue());
    }
    if (jar != null) {
      command.add("-jar");
      command.add(jar.getAbsolutePath());
    } else {
      command.add("-cp");
      command.add(getClassPath().asString());
      command.add(mainClass);
    }
    command.addAll(args);
    return command.toArray(new String[0]);
  }

  @Override
  public List<String> getCommand() {
    try {
      return Arrays.asList(generateCommand());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public StartedProcess start() throws IOException {
    command(generateCommand());
    return super.start();
  }
}
