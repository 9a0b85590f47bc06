/*
 * Launches a custom Scala script job as a separate spark-shell driver process and reports on it
 * through a future-backed response. submitJob writes the script into a temp .scala file from a
 * template, builds the spark-submit arguments, classpath, system properties and environment, and
 * then starts the child JVM on the executor service. The background task waits for the process to
 * exit, classifies its merged stdout/stderr as success or error, and returns a result map. Running
 * processes are tracked in jobProcessMap by job run id, which each SparkShellResponseImpl shares
 * so it can report status or kill the process on cancel.
 */
package com.ixsadex.spark.client;

import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.common.models.WorkerConfig;
import com.ixsadex.apollo.common.models.jobs.JobExecutionError;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.exec.AbstractClassPath;
import com.ixsadex.apollo.exec.ClassPath;
import com.ixsadex.apollo.exec.JVMExecutor;
import com.ixsadex.apollo.exec.ShadedClassPath;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.service.spark.SparkErrors;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.apollo.spark.SparkJobStatus;
import com.ixsadex.spark.SparkUtil;
import com.ixsadex.spark.cluster.SparkMasterLocator;
import com.ixsadex.spark.conf.SparkDriverConfiguration;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.ScriptJobConfig;
import com.ixsadex.spark.job.script.ScriptSparkJob;
import com.ixsadex.spark.security.solr.FusionSolrAuthHttpClient;
import com.ixsadex.spark.util.SolrSupport;
import com.ixsadex.spark.util.SparkShellSupport;
import com.ixsadex.spark.worker.WorkerStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.solr.util.RTimer;
import org.apache.spark.SparkConf;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.zeroturnaround.exec.ProcessResult;
import org.zeroturnaround.exec.StartedProcess;
import org.zeroturnaround.exec.stop.DestroyProcessStopper;
import org.zeroturnaround.process.PidUtil;
import org.zeroturnaround.process.ProcessUtil;
import org.zeroturnaround.process.Processes;
import org.zeroturnaround.process.SystemProcess;

import scala.Option;
import scala.Tuple2;

/**
 * A spark Client implementation for running Custom Script Jobs.
 * Runs the submitted ScriptSparkJob in a separate spark-shell process.
 */
@Singleton
public class SparkClientScripted extends SparkClientLocal {

  private static final Logger log = LoggerFactory.getLogger(SparkClientScripted.class);

  /**
   * Supplies the shaded job jar classpath that becomes the base of --jars, the child JVM classpath
   * and the fallback executor extraClassPath.
   */
  private final SparkClassPath sparkClassPath;
  /**
   * Maps a job run id to its started spark-shell process. An entry exists only between process
   * start and the first status or cancel call that sees the job finished or cancelled; the same
   * map instance is handed to every response object.
   */
  private final ConcurrentHashMap<String, StartedProcess> jobProcessMap = new ConcurrentHashMap<>();
  /**
   * Matches a REPL compile error such as "<console>:12: error: not found: value x". Because the
   * output has its whitespace collapsed to single spaces before matching, the greedy ".*" runs
   * from the first error to the end of the output.
   */
  private final Pattern errorInScriptRegex = Pattern.compile("(<console>:\\d*:\\serror:\\s.*)");

  /**
   * Disables executor metrics and closing after execution. It starts with full core and memory
   * fractions; buildSparkConfForShell overwrites both fractions from config on each submit.
   */
  @Inject
  public SparkClientScripted(SparkDriverConfiguration sparkConfiguration,
                             SparkMasterLocator sparkMasterLocator,
                             DefaultExecutorComponent executorComponent,
                             WorkerStore workerStore,
                             EventBus eventBus,
                             SparkClassPath sparkClassPath,
                             CuratorComponent curatorComponent) {
    super(sparkConfiguration, sparkMasterLocator, executorComponent, workerStore, eventBus, curatorComponent);
    this.sparkClassPath = sparkClassPath;
    this.executorWithMetrics = false;
    this.closeAfterExecution = false;
    this.fractionAvailableCores = 1F;
    this.fractionAvailableMemory = 1F;
  }

  /**
   * Builds everything on the calling thread and returns at once; the process starts and is waited
   * on inside the submitted task. Anything thrown before the task is submitted propagates to the
   * caller as an unchecked exception.
   */
  @Override
  public <SC extends SparkJobConfig> SparkResponse submitJob(final SparkJob<SC> job) {
    // Tags log lines on the calling thread with job and host; the outer finally clears them again.
    SparkUtil.fillMDCProperties(job, SparkUtil.DEFAULT_API_SERVICE_MDC_VALUE, null);
    MDC.put(SparkUtil.HOSTNAME_MDC_KEY, config.getAppHostname());
    try {
      // Only script jobs are accepted, because the job config is cast to ScriptJobConfig right
      // after.
      if (!(job instanceof ScriptSparkJob))
        throw new IllegalArgumentException("Expected ScriptSparkJob but got " + job + " instead!");

      final ScriptJobConfig scriptJobConfig = ((ScriptSparkJob)job).getJobConfig();
      final File appHome = config.getAppHomeDirectory();
      final String pathToSparkDist = getSparkHome();
      // The id is sanitized first, so an id "My Job" gives a name starting
      // "Fusion-scripted-my_job-" followed by the formatted current time.
      String appName = "Fusion-scripted-" + sanitizeIdForFileName(scriptJobConfig.getId()) + "-" + DateUtils.simpleFormat(System.currentTimeMillis());
      final String sparkMasterUrl = sparkMasterLocator.getMasterURL();
      log.info("Found master URL as " + sparkMasterUrl);

      // The script file, Hive scratch dir, Derby log, SQL warehouse, tmpdir and SPARK_LOCAL_DIRS
      // all live under this directory, and it is deleted after a normally completed run.
      String scriptWorkDir = prepareWorkDir();

      // generate a scala script containing the script content for this job
      String pathToCustomScript = null;
      BufferedWriter writer = null;
      try {
        // File.createTempFile rejects a prefix shorter than three characters, so the id is
        // followed by "_job_" to keep the prefix long enough. The random part of the name
        // keeps concurrent runs of the same job from sharing a script file.
        File customScriptFile = File.createTempFile(sanitizeIdForFileName(scriptJobConfig.getId())+"_job_", ".scala", new File(scriptWorkDir));
        // The file is also removed when this JVM exits, in case the work dir deletion does not
        // run.
        customScriptFile.deleteOnExit();
        pathToCustomScript = customScriptFile.getAbsolutePath();
        // Written as UTF-8 so non-ASCII characters in the user script reach the REPL unchanged.
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(customScriptFile), StandardCharsets.UTF_8.name()));
        writeScriptScala(writer,scriptJobConfig.getId(),scriptJobConfig.getScript(),job);
        writer.newLine();
        writer.flush();
      } catch (IOException ioExc) {
        throw new RuntimeException("Failed to write custom script Scala file '"+pathToCustomScript+"' due to: "+ioExc, ioExc);
      } finally {
        // Close failures are swallowed; the flush above has already pushed the content to the
        // file.
        if (writer != null) try { writer.close(); } catch (Exception ignore){}
      }

      log.info("Wrote scala script for custom script job "+scriptJobConfig.getId()+" to: "+pathToCustomScript);

      // build up the processBuilder options to launch scripted job
      List<String> shellArgs = new LinkedList<String>();
      // Adds spark-submit's --verbose only when this logger is at debug level.
      if (log.isDebugEnabled()) {
        shellArgs.add("--verbose");
      }
      // These three options are always set here, and shellOptions cannot replace them because
      // their keys are in excludeFromOptions.
      withArg(shellArgs,"--master", sparkMasterUrl);
      withArg(shellArgs,"--class", "org.apache.spark.repl.Main");
      withArg(shellArgs,"--name", appName);

      // User shell options are appended after the fixed ones. A key in excludeFromOptions is
      // skipped with a warning, with a more specific hint for --conf, and an option whose value is
      // null is dropped silently.
      List<KeyValue> shellOptions = scriptJobConfig.getShellOptions();
      if (!shellOptions.isEmpty()) {
        for (KeyValue option : shellOptions) {
          String key = option.getKey();
          if (excludeFromOptions.contains(key)) {
            if ("--conf".equals(key)) {
              log.warn("Pass additional Spark configuration properties using the sparkConfig object in your job config instead of shellOptions!");
            } else {
              log.warn("Setting the "+key+" option for custom script jobs is not supported!");
            }
          } else {
            String optionValue = option.getValue();
            if (optionValue != null) {
              log.info("Adding "+key+" "+optionValue+" to Spark shell launch parameters.");
              withArg(shellArgs, key, optionValue);
            }
          }
        }
      }

      String shadedJars = "";
      try {
        // An empty classpath string is fatal, since neither the driver nor the executors could
        // load the job classes without the shaded jar.
        ShadedClassPath classPath = sparkClassPath.createClassPath();
        String paths = classPath.asString();
        log.info("Spark classpath returned: " + paths);
        if (paths.isEmpty()) {
          throw new IllegalStateException("Failed to find or create the shaded spark job jar!");
        }
        shadedJars = paths;

        // The BouncyCastle jar is appended to the comma-separated list for --jars; failing to
        // locate it is only logged, and the job still launches.
        try {
          String bcJarPath = getBCJarPath();
          if (bcJarPath != null && !bcJarPath.isEmpty()) {
            shadedJars = shadedJars + "," + bcJarPath;
          }
        } catch (Exception e) {
          log.error("Error getting jar path for BouncyCastle class. Exception: {}", e);
        }
      } catch (IOException e) {
        throw new RuntimeException("Failed to get shaded jar due to: "+e, e);
      }

      List<String> customJars;
      // Checked exceptions from loading the user's jars are wrapped unchecked, and runtime ones
      // pass through as they are.
      try {
        customJars = getCustomUserJars();
      } catch (Exception exc) {
        if (exc instanceof RuntimeException) {
          throw (RuntimeException)exc;
        } else {
          throw new RuntimeException(exc);
        }
      }

      // jars that go into apps/spark/driver/lib
      Path sparkDriverLibPath =
        Paths.get(config.getAppHome(), "apps", "spark", "driver", "lib").toAbsolutePath();
      // Every entry in the driver lib directory is placed ahead of the custom user jars in the
      // list.
      if (sparkDriverLibPath.toFile() != null && sparkDriverLibPath.toFile().exists() && sparkDriverLibPath.toFile().isDirectory()) {
        List<String> customJarsPlusDriverLib = new ArrayList<>();
        for (File f : sparkDriverLibPath.toFile().listFiles()) {
          log.debug("Adding extra jar "+f.getAbsolutePath()+" from spark/driver/lib directory");
          customJarsPlusDriverLib.add(f.getAbsolutePath());
        }
        if (customJars != null) {
          customJarsPlusDriverLib.addAll(customJars);
          customJars = customJarsPlusDriverLib;
        }
      }

      // Spark's --jars takes a comma-separated list: the shaded jars come first, then the custom
      // jars, with a comma added only when both parts are non-empty.
      String jarsArg = shadedJars;
      if (!customJars.isEmpty()) {
        if (!jarsArg.isEmpty())
          jarsArg += ",";
        jarsArg += StringUtils.toStringList(customJars);
      }
      withArg(shellArgs, "--jars", jarsArg);

      // Any failure building the SparkConf is logged with the job id and rethrown unchecked, which
      // aborts the submit before the process starts.
      SparkConf sparkConf = null;
      try {
        sparkConf = buildSparkConfForShell(sparkMasterUrl, job);
      } catch (Exception e) {
        log.error("Failed to build SparkConf for launching custom script job " + scriptJobConfig.getId() + " due to: " + e, e);
        if (e instanceof RuntimeException) {
          throw ((RuntimeException)e);
        } else {
          throw new RuntimeException(e);
        }
      }

      // Joins each known worker's shaded jar path with the platform path separator. With no
      // workers, it falls back to the local shaded jars, converted from commas to separators, so
      // "/a.jar,/b.jar" becomes "/a.jar:/b.jar" on Linux.
      String executorExtraClassPath = "";
      for (WorkerConfig workerConfig : workerStore.getItems()) {
        if (!executorExtraClassPath.isEmpty()) {
          executorExtraClassPath += File.pathSeparator;
        }
        executorExtraClassPath += workerConfig.getShadedJarPath();
      }
      if (executorExtraClassPath.isEmpty()) {
        executorExtraClassPath = shadedJars.replace(",", File.pathSeparator);
      }
      try {
        String bcJarPath = getBCJarPath();
        // The BouncyCastle jar is added only if its path is not already a substring of the class
        // path, which avoids duplicating it after the fallback above.
        if (bcJarPath != null && !bcJarPath.isEmpty() && !executorExtraClassPath.contains(bcJarPath)) {
          if (!executorExtraClassPath.isEmpty()) {
            executorExtraClassPath += File.pathSeparator;
          }
          executorExtraClassPath += bcJarPath;
        }
      } catch (Exception e) {
        log.warn("Error while getting jar path of BouncyCastleProvider. Exception: {}", e);
      }

      // Executors get the scripted-job log4j config from the app home's conf directory.
      String logFilePath = Paths.get(appHome.getAbsolutePath(), "conf", "spark-driver-scripted-log4j.xml").toString();
      // The log config URL is built from the absolute path as a file URI.
      appendToSparkConf(sparkConf, "spark.executor.extraJavaOptions", "-Dlog4j.configuration="+Paths.get(logFilePath).toUri().toString());

      // The same class path is given to both the driver and the executors so both can load the
      // shaded classes.
      if (!executorExtraClassPath.isEmpty()) {
        appendPathToSparkConf(sparkConf, "spark.driver.extraClassPath", executorExtraClassPath);
        appendPathToSparkConf(sparkConf, "spark.executor.extraClassPath", executorExtraClassPath);
      }

      SparkUtil.setAuthConfigProperties(sparkConf, curatorComponent);

      addToSparkJavaOptionsFromSystemProperty("curator.zk.connect", sparkConf);
      addToSparkJavaOptionsFromSystemProperty("curator.namespace", sparkConf);

      // Keys in this set are never forwarded as --conf, even when the built SparkConf holds them.
      // spark.app.name is among them because --name already supplies the application name.
      Set<String> excludedSparkConf = new HashSet<>();
      excludedSparkConf.add("spark.app.name");
      excludedSparkConf.add("spark.eventLog.enabled");
      excludedSparkConf.add("spark.deploy.retainedDrivers");
      excludedSparkConf.add("spark.history.fs.cleaner.maxAge");
      excludedSparkConf.add("spark.worker.ui.retainedDrivers");
      excludedSparkConf.add("spark.ui.retainedJobs");
      excludedSparkConf.add("spark.dynamicAllocation.initialExecutors");
      excludedSparkConf.add("spark.deploy.recoveryMode");
      excludedSparkConf.add("spark.shuffle.service.enabled");
      excludedSparkConf.add("spark.scheduler.mode");
      excludedSparkConf.add("spark.logConf");
      excludedSparkConf.add("spark.history.fs.cleaner.enabled");
      excludedSparkConf.add("spark.dynamicAllocation.executorIdleTimeout");
      excludedSparkConf.add("spark.eventLog.compress");
      excludedSparkConf.add("spark.dynamicAllocation.enabled");
      excludedSparkConf.add("spark.worker.cleanup.appDataTtl");
      excludedSparkConf.add("spark.deploy.retainedApplications");
      excludedSparkConf.add("spark.worker.cleanup.enabled");

      Tuple2<String, String>[] conf = sparkConf.getAll();
      for (Tuple2<String, String> t : conf) {
        String confKey = t._1();
        String confVal = t._2();
        // Entries with a null or empty value are skipped, so an unset property is not passed as
        // "key=".
        if (confVal != null && !confVal.isEmpty() && !excludedSparkConf.contains(confKey))
          withArg(shellArgs, "--conf", confKey + "=" + confVal);
      }

      // Puts the SQL warehouse under the per-run work dir, so it is removed along with that dir.
      withArg(shellArgs,"--conf", "spark.sql.warehouse.dir="+scriptWorkDir);

      // "spark-shell" is the primary resource for SparkSubmit. The arguments after it go to the
      // REPL main class, so "-i" makes the REPL load the generated script.
      shellArgs.add("spark-shell");
      withArg(shellArgs,"-i", pathToCustomScript);

      // The driver runs as a child JVM whose main class is SparkSubmit; the JVM args, system
      // properties and program args are collected on this executor before start().
      JVMExecutor sparkShellExe = new JVMExecutor("org.apache.spark.deploy.SparkSubmit");

      final String finalShadedJars = shadedJars.replace(",", File.pathSeparator);
      // The child classpath holds the Spark conf dir, a wildcard for every jar in the
      // distribution's jars dir, and then the shaded jars. On Windows the whole string is wrapped
      // in quotes so it is passed as a single argument.
      ClassPath sparkShellCPath = new AbstractClassPath() {
        public Iterator<String> create() throws IOException {
          List<String> cpath = new LinkedList<>();
          cpath.add(pathToSparkDist + File.separator + "conf");
          cpath.add(pathToSparkDist + File.separator + "jars" + File.separator + "*");
          cpath.add(finalShadedJars);
          return cpath.iterator();
        }

        @Override
        public String asString() throws IOException {
          // Quotes are added around the joined string from the superclass only on Windows.
          return SystemUtils.IS_OS_WINDOWS ? "\"" + super.asString() + "\"" : super.asString();
        }
      };
      sparkShellExe.setClassPath(sparkShellCPath);

      // tag the launched process as a scripted job
      sparkShellExe.addSystemProperty("suffix", "scripted");

      // The Solr ZooKeeper connect string is passed only when configured.
      String solrZkHost = config.getString("com.ixsadex.apollo.solr.zk.connect", null);
      if (solrZkHost != null) {
        sparkShellExe.addSystemProperty("solr.zkhost", solrZkHost);
      }

      // Any hive directory left in this work dir is removed before the run; failing to delete it
      // only logs a warning.
      File hiveDir = new File(scriptWorkDir, "hive");
      String hiveDirPath = hiveDir.getAbsolutePath();
      if (hiveDir.isDirectory()) {
        try {
          FileUtils.deleteDirectory(hiveDir);
        } catch (IOException e) {
          log.warn("Failed to delete "+hiveDir.getAbsolutePath());
        }
      }
      sparkShellExe.addSystemProperty("hive.exec.scratchdir", hiveDirPath.toString());
      sparkShellExe.addSystemProperty("derby.stream.error.file", new File(scriptWorkDir, "derby.log").getAbsolutePath());

      // spark.driver.memory becomes the child's max heap; SparkConf.get without a default throws
      // NoSuchElementException if that key is missing.
      String sparkDriverMemory = sparkConf.get("spark.driver.memory");
      sparkShellExe.addJvmArg("-Xmx" + sparkDriverMemory);

      // When debugging is on, a JDWP agent listens on the configured port (5005 by default), and
      // suspend=n means the driver does not wait for a debugger to attach.
      if (config.getBoolean("fusion.spark.debug", false)) {
        int port = config.getInt("fusion.spark.debug.port", 5005);
        sparkShellExe.addJvmArg("-Xdebug");
        sparkShellExe.addJvmArg("-Xrunjdwp:transport=dt_socket,server=y,suspend=n,address="+port);
      }

      // scala.usejavacp makes the Scala REPL compile against the JVM classpath, so script code can
      // see the shaded classes.
      sparkShellExe.addSystemProperty("scala.usejavacp", "true");
      sparkShellExe.addSystemProperty("java.io.tmpdir", scriptWorkDir);
      sparkShellExe.addSystemProperty("SPARK_LOCAL_DIRS", scriptWorkDir);

      // job ID
      sparkShellExe.addSystemProperty("fusion.job.id", sanitizeIdForFileName(scriptJobConfig.getId()));

      // If the Solr auth configurer class name appears in either driver or executor Java options,
      // the child driver JVM gets the same property pointing at FusionSolrAuthHttpClient.
      if (sparkConf.get("spark.driver.extraJavaOptions", "").contains(SolrSupport.AUTH_CONFIGURER_CLASS())) {
        sparkShellExe.addSystemProperty(SolrSupport.AUTH_CONFIGURER_CLASS(), FusionSolrAuthHttpClient.class.getCanonicalName());
      }

      if (sparkConf.get("spark.executor.extraJavaOptions").contains(SolrSupport.AUTH_CONFIGURER_CLASS())) {
        sparkShellExe.addSystemProperty(SolrSupport.AUTH_CONFIGURER_CLASS(), FusionSolrAuthHttpClient.class.getCanonicalName());
      }

      sparkShellExe.addSystemProperty("curator.zk.connect", System.getProperty("curator.zk.connect"));
      sparkShellExe.addSystemProperty("curator.namespace", System.getProperty("curator.namespace"));
      // The time zone is forwarded only when it is set to a non-empty value.
      if (org.apache.commons.lang.StringUtils.isNotEmpty(config.getString("user.timezone", null))) {
        sparkShellExe.addSystemProperty("user.timezone", config.getString("user.timezone", null));
      }

      // These are the program arguments to SparkSubmit, which follow the classpath, JVM args and
      // system properties in the generated command.
      sparkShellExe.addArgs(shellArgs);

      // HADOOP_HOME is taken from spark.executorEnv.HADOOP_HOME when that key is set; otherwise it
      // is derived from config, and it is left unset if neither gives a value.
      Map<String,String> envVars = new HashMap<>();
      envVars.put("SPARK_HOME", pathToSparkDist);
      envVars.put("FUSION_HOME", appHome.getAbsolutePath());
      Option<String> hadoopHome = sparkConf.getOption("spark.executorEnv.HADOOP_HOME");
      if (hadoopHome.isDefined()) {
        envVars.put("HADOOP_HOME", hadoopHome.get());
      } else {
        String hadoopHomeStr = SparkUtil.getHadoopHome(config);
        if (hadoopHomeStr != null) {
          envVars.put("HADOOP_HOME", hadoopHomeStr);
        }
      }
      envVars.put("SPARK_SCALA_VERSION", "2.11");

      sparkShellExe.environment(envVars);

      // merge stderr into stdout and capture the output
      sparkShellExe.redirectErrorStream(true);
      // Output is buffered in full so that outputUTF8 can be parsed after the process exits.
      sparkShellExe.readOutput(true);

      // kill the process if the driver is shutdown so we don't have a zombie process
      sparkShellExe.destroyOnExit();
      // When the process future is cancelled, the child process is destroyed.
      sparkShellExe.stopper(DestroyProcessStopper.INSTANCE);

      // Processes are keyed by the run id, not the config id. A leftover entry for this id is
      // dropped, so status reads "starting" until the new process registers.
      final String jobId = job.getJobRunId();
      jobProcessMap.remove(jobId);

      // The MDC is thread-local, so the logging context is filled again on the executor thread;
      // the caller's context is cleared by the outer finally.
      ListenableFuture<Map<String, Object>> future = getExecutorService().submit(() -> {
        SparkUtil.fillMDCProperties(job, SparkUtil.DEFAULT_API_SERVICE_MDC_VALUE, null);
        MDC.put(SparkUtil.HOSTNAME_MDC_KEY, config.getAppHostname());

        log.info("Spark script job " + scriptJobConfig.getId() + " (" + jobId + ") is starting to run ...");
        // The active job count rises here and falls in the finally block, which also stamps
        // lastUseTime, so every exit path keeps the counter balanced.
        activeJobsCount.incrementAndGet();
        try {
          eventBus.post(new StateEvent(StateEvent.Type.NEW_APP));

          // Run the spark shell with the generated options
          if (log.isDebugEnabled()) {
            log.debug("Passing args to spark-shell: " + shellArgs);
          }

          // The generated command is used only for logging and error messages; failing to build it
          // just leaves it empty.
          String cmdDebug = "";
          try {
            String cmd[] = sparkShellExe.generateCommand();
            cmdDebug = StringUtils.toStringList(cmd);
          } catch (IOException ioe) {
            log.error("Failed to generate command due to: "+ioe);
          }

          log.info("Starting custom script job: " + scriptJobConfig.getId() + " (" + jobId + ") using command: "+cmdDebug);

          StartedProcess startedProcess;
          try {
            startedProcess = sparkShellExe.start();
          } catch (IOException ioExc1) {
            throw new RuntimeException(ioExc1);
          }
          Process process = startedProcess.getProcess();
          int pid = PidUtil.getPid(process);
          // The process is registered right after it starts, so from then on getStatus reports
          // running while it is alive, and cancel can kill it.
          jobProcessMap.put(jobId, startedProcess);
          log.info("Waiting for custom script job " + scriptJobConfig.getId() + " process " + pid + " to finish ...");

          RTimer timer = new RTimer();
          // Blocks this executor thread until the child exits. An ExecutionException or interrupt
          // here lands in the outer catch and becomes an error result.
          ProcessResult pr = startedProcess.getFuture().get();

          // Elapsed milliseconds are rounded to whole seconds, so 1499 ms gives 1 and 1500 ms
          // gives 2.
          long tookSecs = Math.round(timer.getTime() / 1000d);
          int exitCode = pr.getExitValue();

          // Literal backslash-r and backslash-n sequences become spaces, and the replaceAll
          // collapses every whitespace run, real line breaks included, to one space, so the output
          // becomes a single line.
          String output = pr.outputUTF8().replace("\\r", " ");
          output = output.replace("\\n", " ").replaceAll("\\s+", " ").trim();

          if (log.isDebugEnabled())
            log.debug("Custom script job " + scriptJobConfig.getId() + " process: " + pid + ", exitCode: " + exitCode + ", output: " + output);

          // The cases are checked in order: first a Spark job abort, then an argument usage error
          // from the shell, and last the compile-error, exit-code and SUCCESS checks.
          Map<String, Object> result = new HashMap<String, Object>();
          if (output.indexOf("org.apache.spark.SparkException: Job aborted due to") != -1) {
            // The error gets written to STDOUT so we must parse it out ...
            log.error("Custom script job " + scriptJobConfig.getId() + " failed due to: " + output + "; took: " + tookSecs + " secs.");
            // A failed job never reports "0": exit 0 is mapped to "1", while a non-zero exit such
            // as 137 is kept as "137".
            result.put("resultCode", exitCode == 0 ? "1" : String.valueOf(exitCode));
            result.put("error", output);
            result.put("state", "error");
          } else if (output.indexOf("usage: ") != -1 && output.indexOf("scala> :quit") != -1) {

            // Handle failed parsing of the command args by the Spark shell
            final int usageAt = output.indexOf("usage:");
            final int welcomeAt = output.indexOf("Welcome to");

            String cause = "Spark shell rejected the command-line args due to: ";
            cause += (welcomeAt != -1) ? output.substring(usageAt, welcomeAt) : output.substring(usageAt);

            log.error("Custom script job " + scriptJobConfig.getId() + " failed due to: " + cause + "; took: " + tookSecs + " secs. Args passed to Spark shell: "+cmdDebug);
            result.put("resultCode", exitCode == 0 ? "1" : String.valueOf(exitCode));
            cause = cause + "; args: "+cmdDebug;
            result.put("error", cause);
            result.put("state", "error");
          } else {
            Matcher errorInScript = errorInScriptRegex.matcher(output);
            boolean hasErrorInScript = errorInScript.find();
            // Success needs all three checks to pass: no console compile error, exit code 0, and
            // output whose last word is SUCCESS.
            if (!hasErrorInScript && exitCode == 0 && output.endsWith("SUCCESS")) {
              log.info("Custom script job " + scriptJobConfig.getId() + " completed successfully; took: " + tookSecs + " secs.");
              result.put("resultCode", "0");
              // Everything up to and including the running marker is dropped, but only when some
              // text follows the marker.
              String marker = SparkShellSupport.RUNNING_MARKER();
              int idx = output.indexOf(marker);
              if (idx != -1 && output.length() > (idx+marker.length())) {
                output = output.substring(idx + marker.length());
              }

              // "SUCCESS" is 7 characters, so "42 rows SUCCESS" is stored as "42 rows " in the
              // output entry.
              if (output.endsWith("SUCCESS"))
                output = output.substring(0, output.length() - 7);

              result.put("output", output);
            } else {
              // The logged cause is the matched compile error from its start to the end of the
              // output. Without a match, the cause is the output cut to 1000 characters with "
              // ..." appended.
              String cause = null;
              if (hasErrorInScript) {
                cause = errorInScript.group(0);
              } else {
                cause = (output.length() < 1000) ? output : output.substring(0, 1000) + " ...";
              }
              if (cause.endsWith("SUCCESS"))
                cause = cause.substring(0, cause.length() - 7);
              log.error("Custom script job " + scriptJobConfig.getId() + " failed due to: " + cause + "; took: " + tookSecs + " secs.");
              result.put("resultCode", exitCode == 0 ? "1" : String.valueOf(exitCode));
              // The error entry holds the full output without its trailing SUCCESS, while only the
              // shorter cause is logged.
              if (output.endsWith("SUCCESS"))
                output = output.substring(0, output.length() - 7);
              result.put("error", output);
              result.put("state", "error");
            }
          }

          try {
            // The work dir is deleted only on this normal path; if an exception reaches the catch
            // below, the directory is left in place.
            FileUtils.deleteDirectory(new File(scriptWorkDir));
          } catch (Exception exc1) {
            log.warn("Failed to delete spark work dir '"+scriptWorkDir+"' after job completion due to: "+exc1);
          }

          return result;
        } catch (Exception e) {
          // On an exception the task still returns a map rather than failing the future: error
          // holds the exception object itself and error_details holds its stack trace text.
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          e.printStackTrace(pw);
          pw.flush();
          pw.close();
          Map<String, Object> result = new HashMap<String, Object>();
          result.put("resultCode", "1");
          result.put("error_details", sw.toString());
          result.put("error", e);
          result.put("state", "error");
          return result;
        } finally {
          activeJobsCount.decrementAndGet();
          lastUseTime = System.currentTimeMillis();
          SparkUtil.removeMDCProperties();
        }
      });

      // The response shares jobProcessMap, so it sees the process as soon as the task registers
      // it.
      return new SparkShellResponseImpl(future, sparkMasterUrl, config.getAppHostname(), jobId, scriptJobConfig, jobProcessMap);
    } finally {
      SparkUtil.removeMDCProperties();
    }
  }

  /**
   * The template comes from the fusion.spark.script.template setting, or from the bundled
   * classpath resource when that setting is absent; a missing resource throws
   * FileNotFoundException. The placeholders are replaced literally and in order, so a "${JOB_ID}"
   * written inside the user script is also replaced, since ${SCRIPT} is substituted first.
   */
  protected void writeScriptScala(BufferedWriter w, String scriptJobId, String customScript, SparkJob job) throws IOException {

    String customScriptTemplate = config.getString("fusion.spark.script.template", null);
    if (customScriptTemplate == null) {
      String resourcePath = "default_spark_script_job_template.txt";
      // custom script job is not configured, load the default from a resource
      StringBuilder sb = new StringBuilder();
      BufferedReader br = null;
      try {
        InputStream defaultTemplateIn = getClass().getClassLoader().getResourceAsStream(resourcePath);
        if (defaultTemplateIn == null)
          throw new FileNotFoundException("Required resource '" + resourcePath +
                  "' not found on the classpath! This file is needed to define a custom script job.");

        br = new BufferedReader(new InputStreamReader(defaultTemplateIn, StandardCharsets.UTF_8));
        String line;
        // Template lines are rejoined with the platform line separator, and the last line also
        // gets one.
        String lineSep = System.lineSeparator();
        while ((line = br.readLine()) != null) {
          sb.append(line).append(lineSep);
        }
      } finally {
        if (br != null) {
          try { br.close(); } catch (Exception ignore){}
        }
      }
      customScriptTemplate = sb.toString();
    }

    String customScalaScript = customScriptTemplate.replace("${SCRIPT}", customScript)
                                                   .replace("${JOB_ID}", job.getJobConfig().getId())
                                                   .replace("${JOB_RUN_ID}", job.getJobRunId());

    if (log.isDebugEnabled())
      log.debug("Created Scala for job " + scriptJobId + ": " + customScalaScript);

    w.write(customScalaScript);
  }

  private String getBCJarPath() throws URISyntaxException {
    // Resolves the location of the jar or directory that loaded BouncyCastleProvider; going
    // through toURI decodes escapes such as %20 in the path.
    return BouncyCastleProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
  }

  // Return a minimal SparkConf object for launching the spark shell
  protected SparkConf buildSparkConfForShell(String sparkMasterUrl, SparkJob job) throws Exception {
    // Order matters, because later settings win: resources first, then service config (minus
    // spark.executor.memory and spark.cores.max), then the job's sparkConfig overrides, then
    // appended Solr and tmpdir options.
    SparkConf sparkConf = new SparkConf();

    // First adjust any settings before they get stored in SparkConf
    this.fractionAvailableCores = config.coresFraction.get();
    // Both fractions are reread from config on every build and kept in the fields for
    // setSparkResources and later use.
    this.fractionAvailableMemory = config.memoryFraction.get();

    setSparkResources(sparkConf, sparkMasterUrl, workerStore, config, this.fractionAvailableCores, this.fractionAvailableMemory);

    // Executor memory and max cores from the service config are skipped so they cannot replace the
    // values setSparkResources just computed.
    Set<String> excludes = new HashSet<String>();
    excludes.add("spark.executor.memory");
    excludes.add("spark.cores.max");
    SparkUtil.setSparkProperties(sparkConf, config.getConfiguration(), excludes);
    // The job's own sparkConfig entries are applied after the service config, so they override it.
    sparkConf = customizeSparkConf(sparkConf, job);

    // The Solr ZooKeeper host is added to both the driver and executor Java options; without it,
    // only a warning is logged.
    String solrZkHost = config.getString("com.ixsadex.apollo.solr.zk.connect", null);
    if (solrZkHost != null) {
      String prop = "-Dsolr.zkhost="+solrZkHost;
      appendToSparkConf(sparkConf, "spark.driver.extraJavaOptions", prop);
      appendToSparkConf(sparkConf, "spark.executor.extraJavaOptions", prop);
      log.info("Added " + prop + " to " + "spark.driver.extraJavaOptions" + " and " + "spark.executor.extraJavaOptions");
    } else {
      log.warn("Expected 'solr.zkhost' system property not set!");
    }

    // Executors use the client's spark work dir as their temp directory, in addition to the log4j
    // option that submitJob appends later.
    appendToSparkConf(sparkConf, "spark.executor.extraJavaOptions", "-Djava.io.tmpdir="+sparkWorkDir);

    setHadoopHome(sparkConf);

    return sparkConf;
  }

  /**
   * A spark.home entry in the configuration takes precedence; otherwise the distribution under the
   * app home's apps/spark-dist directory is used.
   */
  private String getSparkHome() {
    if (config.getConfiguration().containsKey("spark.home")) {
      // user has set a custom spark home
      return config.getConfiguration().getString("spark.home");
    }
    return Paths.get(config.getAppHomeDirectory().getAbsolutePath(), "apps", "spark-dist").toAbsolutePath().toString();
  }


  /**
   * Presents the background task's future as a SparkResponse. Status comes from the future's state
   * and from the live process in the shared map, and cancel kills the process before cancelling
   * the future.
   */
  public static class SparkShellResponseImpl implements SparkResponse {

    private final ListenableFuture<Map<String,Object>> delegateFuture;
    private final String jobRunId;
    private final String master;
    private final String hostname;
    private final ConcurrentHashMap<String, StartedProcess> jobProcessMap;
    private final ScriptJobConfig jobConfig;

    public SparkShellResponseImpl(ListenableFuture<Map<String,Object>> delegateFuture, String master, String hostname, String jobRunId, ScriptJobConfig scriptJobConfig, ConcurrentHashMap<String, StartedProcess> jobProcessMap) {
      this.delegateFuture = delegateFuture;
      this.jobRunId = jobRunId;
      this.jobConfig = scriptJobConfig;
      this.master = master;
      this.hostname = hostname;
      this.jobProcessMap = jobProcessMap;
    }

    /**
     * Cancelled and done are checked before the process, and both drop the map entry. A missing or
     * exited process on a future that is not yet done reports starting, which covers both the time
     * before start and the moment just after exit.
     */
    @Override
    public SparkJobStatus getStatus() {
      // this job is canceled
      if (delegateFuture.isCancelled()) {
        // No point tracking process once the job is cancelled
        jobProcessMap.remove(jobRunId);
        return new SparkJobStatus(SparkJobStatus.State.cancelled, jobRunId, jobConfig, hostname, null);
      }

      // this job is complete
      if (delegateFuture.isDone()) {
        // no point tracking process once the job is done
        jobProcessMap.remove(jobRunId);
        try {
          Map<String,Object> result = delegateFuture.get();
          // An error state comes only from a result whose state is "error"; a null result or any
          // other state counts as finished, and a failing get also reports error.
          if (result != null && result.get("state") != null && result.get("state").equals("error")) {
            return new SparkJobStatus(SparkJobStatus.State.error, jobRunId, jobConfig, hostname, null);
          } else {
            return new SparkJobStatus(SparkJobStatus.State.finished, jobRunId, jobConfig, hostname, null);
          }
        } catch (Exception e) {
          return new SparkJobStatus(SparkJobStatus.State.error, jobRunId, jobConfig, hostname, null);
        }
      }

      StartedProcess startedProcess = this.jobProcessMap.get(jobRunId);
      Process process = (startedProcess != null) ? startedProcess.getProcess() : null;
      if (process != null && process.isAlive()) {
        return new SparkJobStatus(SparkJobStatus.State.running, jobRunId, jobConfig, hostname, null);
      } else {
        return new SparkJobStatus(SparkJobStatus.State.starting, jobRunId, jobConfig, hostname, null);
      }
    }

    public String getMaster() {
      return master;
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
      delegateFuture.addListener(listener, executor);
    }

    /**
     * An already cancelled future just drops the map entry. Otherwise any live process is
     * destroyed, gracefully then forcefully, and waited on before the future is cancelled; kill
     * failures are logged and the cancel still goes ahead.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      log.info("Cancel Job "+jobRunId);
      if (delegateFuture.isCancelled()) {
        jobProcessMap.remove(jobRunId);
        return true;
      }

      StartedProcess startedProcess = this.jobProcessMap.get(jobRunId);

      // If process is running, terminate it.
      Process process = (startedProcess != null) ? startedProcess.getProcess() : null;
      if (process != null && process.isAlive()) {
        int pid = PidUtil.getPid(process);
        log.warn("Cancelling custom script job process: " + pid);
        SystemProcess systemProcess = Processes.newStandardProcess(startedProcess.getProcess(), pid);
        try {
          ProcessUtil.destroyGracefullyOrForcefullyAndWait(systemProcess);
        } catch (IOException e) {
          log.error("Error while terminating Spark Shell process. Attempting to continue, but there may be a zombie process lingering. Error was: "+e.getMessage());
        } catch (InterruptedException e) {
          log.error("Interrupted while terminating Spark Shell process. This likely means that the system is shutting down, but " +
                  "there may be a zombie process lingering after we exit.");
        }
      }

      // cancel the future and return the result
      return delegateFuture.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
      return delegateFuture.isCancelled();
    }

    @Override
    public boolean isDone() {
      return delegateFuture.isDone();
    }

    /**
     * A cancelled job returns a result carrying a "Job cancelled" error instead of throwing.
     */
    @Override
    public SparkJobResult get() throws InterruptedException, ExecutionException {
      if (delegateFuture.isCancelled()) {
        return new SparkJobResult(jobConfig.getId(), jobRunId, null,
            new JobExecutionError(FusionResource.spark(jobConfig.getId()), jobRunId,SparkErrors.JobExecutionError, "Job cancelled"));
      }
      return toSparkJobResult(delegateFuture.get());
    }

    /**
     * This variant has no cancelled check, so a cancelled future makes delegateFuture.get throw
     * CancellationException.
     */
    @Override
    public SparkJobResult get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      return toSparkJobResult(delegateFuture.get(timeout,unit));
    }

    /**
     * Every entry of the task's map, such as resultCode, output, error and state, is copied into
     * the result as an additional property.
     */
    private SparkJobResult toSparkJobResult(Map<String,Object> map) {
      SparkJobResult result = new SparkJobResult(jobConfig.getId(), jobRunId, null);
      for (Map.Entry<String,Object> entry : map.entrySet()) {
        result.addAdditionalProperty(entry.getKey(), entry.getValue());
      }
      return result;
    }

    @Override
    public String getId() {
      return jobRunId;
    }
  }

  /**
   * Appends the option and its value as two separate list entries and returns the same list, so
   * calls can be chained.
   */
  protected List<String> withArg(List<String> args, String name, String value) {
    args.add(name);
    args.add(value);
    return args;
  }

  @Override
  public synchronized void close() throws IOException {
    removeMetastore();
    super.close();
  }

  private void removeMetastore() {
    // The path resolves against this JVM's current working directory, not the per-job work dir; a
    // failed delete is logged and ignored.
    File metastore = Paths.get(".", "metastore_db").toFile().getAbsoluteFile();
    if (metastore.exists()) {
      log.debug("- removing " + metastore);
      try {
        FileUtils.deleteDirectory(metastore);
      } catch (Exception e) {
        log.warn("Error deleting metastore dir, ignoring...", e);
      }
    } else {
      log.debug("- no stale " + metastore);
    }
  }

  @Override
  protected SparkConf customizeSparkConf(SparkConf initial, SparkJob<?> job) {
    // Needs to support instances of ScriptSparkJob
    if (job instanceof ScriptSparkJob) {
      ScriptJobConfig config = ((ScriptSparkJob)job).getJobConfig();
      if (!config.getSparkConfig().isEmpty()) {
        log.info("Applying SparkConf overrides:");
        for (KeyValue e : config.getSparkConfig()) {
          log.info(" - "+e.getKey()+"="+e.getValue());
          initial.set(e.getKey(), e.getValue());
        }
      }
    }
    return initial;
  }

  // shell options that are set by this client and can't be overridden via shellOptions
  private static final Set<String> excludeFromOptions = new HashSet<String>(Arrays.asList("--master", "--class", "--name", "-i", "--jars", "--conf"));

  /**
   * Whitespace runs become "_" and every char that cannot be part of a Java identifier becomes "_"
   * too; letters, digits, "_" and "$" are kept. The result is lowercased, so "My App.v2" becomes
   * "my_app_v2".
   */
  protected final String sanitizeIdForFileName(String name) {
    String tmp = name.replaceAll("\\s+", "_").trim();

    // not going to risk haxoring anything with the app id so just doing this simple char by char
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < tmp.length(); i++) {
      char ch = tmp.charAt(i);
      if (Character.isJavaIdentifierPart(ch)) {
        sb.append(ch);
      } else {
        sb.append('_');
      }
    }

    // api.my_app.index.sample -> api_my_app_index_sample
    String sanitized = sb.toString().toLowerCase(Locale.ENGLISH).replace("__", "_").replace("__","_");

    // remove leading/trailing underscores too
    if (sanitized.startsWith("_") && sanitized.length() > 1)
      sanitized = sanitized.substring(1);
    // Only one leading and one trailing underscore are removed, and only when more than one
    // character remains, so "_" stays "_".
    if (sanitized.endsWith("_") && sanitized.length() > 1)
      sanitized = sanitized.substring(0, sanitized.length()-1);

    return sanitized;
  }
}
