/*
 * Boots the agent supervisor process from a JSON launch config read from a file or from stdin.
 * run() claims the PID file, or exits if another live agent holds it, and starts a daemon watcher
 * on the var directory. It then installs the base configuration, adopts services that are already
 * running and settles the node ID. Next it starts the Jersey HTTP service and blocks until that
 * service stops. Optional host metrics run on a daemon scheduler, and a shutdown hook cleans up
 * the PID file. Each startup failure exits with its own status code.
 */
package com.ixsadex.apollo.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ixsadex.apollo.Application;
import com.ixsadex.apollo.agent.config.ConfigUtil;
import com.ixsadex.apollo.agent.jackson.AgentObjectMapperFactory;
import com.ixsadex.apollo.agent.remoting.JerseyAgentService;
import com.ixsadex.apollo.config.ReloadableCompositeConfiguration;
import com.ixsadex.apollo.launcher.Launcher;
import com.ixsadex.apollo.launcher.PidFileUtils;
import com.ixsadex.apollo.launcher.model.AgentLaunchConfig;
import com.ixsadex.apollo.launcher.model.LaunchConfig;
import com.ixsadex.apollo.metrics.DefaultHostInfoMetricReporter;
import com.ixsadex.apollo.metrics.HostInfoMetricReporter;
import com.netflix.config.ConfigurationManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.AbstractConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.process.PidUtil;
import org.zeroturnaround.process.Processes;

/**
 * Starts up an HTTP server on the configured port, and provides
 * an HTTP + JSON remoting endpoint for the Agent.
 * <p>
 * Run with -h to see usage options.
 */
public class AgentServerMain {

  /**
   * A single daemon thread runs the PidWatcher loop for the life of the process; being a daemon,
   * it never keeps the JVM alive once the server thread returns.
   */
  private static final ExecutorService watcherThread =
      Executors.newSingleThreadExecutor(
          new ThreadFactoryBuilder().setDaemon(true).setNameFormat("pid-file-watcher").build());

  /**
   * System property key that run() sets to "true" before any configuration is loaded or services
   * are adopted.
   */
  public static final String SUPERVISE = "agent.supervise";

  private static final Logger log = LoggerFactory.getLogger(AgentServerMain.class);

  private final AgentLaunchConfig config;

  public AgentServerMain(AgentLaunchConfig config) {
    this.config = config;
  }

  public void run() {
    // Only the calling thread gets this handler; the pool and scheduler threads set up their own.
    Thread.currentThread().setUncaughtExceptionHandler((t, e) -> log.error("Uncaught exception: ", e));

    log.debug("Running agent with config: " + config.toString());

    System.setProperty(SUPERVISE, "true");

    // checkPid may call System.exit, so it runs before any watcher, configuration or server is
    // started.
    int myPid = checkPid();

    watchVarDir(config.getFusionDirectories().getVarDir(), myPid);

    ReloadableCompositeConfiguration baseConfiguration = ConfigUtil.loadBaseConfiguration(false, true, "fusion", "fusion-default");
    // Installing into Archaius' ConfigurationManager makes this configuration the one later global
    // property lookups resolve against.
    ConfigurationManager.install(baseConfiguration);

    Application application = Application.load(baseConfiguration, config);

    // Adoption happens before the HTTP service starts, so services left running by an earlier
    // agent are already tracked when the first request arrives.
    adoptProcesses(application, baseConfiguration);

    // Copies a configured nodeId into the system property before NodeId is constructed; the value
    // NodeId resolves then overwrites it below.
    if (baseConfiguration.containsKey("nodeId")) {
      String nodeId = baseConfiguration.getString("nodeId");
      if (nodeId != null) System.setProperty("nodeId", nodeId);
    }

    NodeId nodeId = null;
    try {
      nodeId = new NodeId(config);
    } catch (IOException e) {
      log.error("Error reading or creating a consistent ID for this node: " + e.getMessage());
      // Exit status 21 marks a node ID failure; since exit does not return, nodeId is non-null
      // after this block.
      System.exit(21); // nodeId generation error!!
    }
    String nodeIdString = nodeId.getId();
    System.setProperty("nodeId", nodeIdString);

    AgentImpl agent = new AgentImpl(application, baseConfiguration, config, nodeIdString);

    JerseyAgentService service = null;
    try {
      service = new JerseyAgentService(agent);
      // A bind failure surfaces as IOException and exits with 22; any other startup exception
      // exits with 28, so the two causes can be told apart by status.
      service.startServer(config, application.getObjectMapper());
    } catch (IOException e) {
      log.error("Error while trying to bind to port " + config.getPort() + ": " + e.getMessage() + "\nAborting.");
      System.exit(22);
    } catch (Exception e) {
      log.error("Error while trying to start server on port " + config.getPort() + ": " + e.getMessage() + "\nAborting.");
      System.exit(28);
    }

    boolean collectMetrics = config.isCollectMetrics();
    int intervalSecs = config.getCollectMetricsIntervalSecs();
    if (collectMetrics) {
      // Fixed delay means each report starts intervalSecs after the previous one ends; with an
      // interval of 30, reports begin at 60 seconds, then about 30 seconds after each finishes.
      ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("agent-host-metrics-poller").setDaemon(true).build());
      HostInfoMetricReporter metricReporter = new DefaultHostInfoMetricReporter(config);
      executor.scheduleWithFixedDelay(() -> metricReporter.report(), 60, intervalSecs, TimeUnit.SECONDS);
    }

    // shutdown hook that gets called when this process is killed
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      // Process properties are deleted only when deletePid reports success, so they survive if the
      // PID file is not removed.
      if (PidFileUtils.deletePid(config.getFusionDirectories().getPidFile(), myPid, config.getName())) {
        PidFileUtils.deleteProcessProperties(config.getId(), config.getFusionDirectories().getVarDir());
      }
    }));

    try {
      // Blocks the main thread until the server stops; close runs in finally whether join returns
      // normally or is interrupted.
      service.join();
    } catch (InterruptedException e) {
      log.info("Interrupted, exiting.");
    } finally {
      service.close();
    }
  }

  /**
   * Check for the local PID file. If there's another agent supervisor running,
   * exit.
   */
  protected int checkPid() {
    String pidFile = config.getFusionDirectories().getPidFile();
    Integer pid = null;
    try {
      // A read failure only logs a warning and leaves pid null, so the file is then overwritten
      // with our PID as if none existed.
      pid = PidFileUtils.readPid(pidFile);
    } catch (IOException e) {
      log.warn("Error while trying to read agent PID file at " + pidFile);
    }
    // Cases: no readable PID means our PID is written; our own PID leaves the file alone; a dead
    // PID is replaced; a live PID exits with 5; an error while checking exits with 6.
    int myPid = PidUtil.getMyPid();
    if (pid != null) {
      if (!pid.equals(myPid)) {
        try {
          if (isAlive(pid)) {
            log.error("There is already another agent process running with process ID " + pid);
            System.exit(5);
          } else {
            // The stale file is deleted before our PID is written, passing null because the old
            // owner is not this process.
            PidFileUtils.deletePid(pidFile, null, config.getName());
            PidFileUtils.writePid(pidFile, myPid);
          }
        } catch (InterruptedException | IOException e) {
          log.error("Existing agent PID file found at '" + pidFile +
              ", and we had an error trying to check if that process is still alive. " +
              "Please stop the other process if it is running, or delete the PID file if it is not. " +
              "Error was:  " + e.toString());
          System.exit(6);
        }
      }
    } else {
      PidFileUtils.writePid(pidFile, myPid);
    }

    return myPid;
  }

  /**
   * The service list comes back raw, so each name is taken through toString; a service whose
   * configuration fails to load is logged and skipped, and only services whose PID file shows them
   * running are adopted.
   */
  private void adoptProcesses(Application application, AbstractConfiguration configuration) {
    List allservices = ServiceUtil.getAllServiceNames(configuration);
    for (Object serviceName : allservices) {
      LaunchConfig config = null;
      try {
        config = application.getServiceConfiguration(configuration, serviceName.toString(), LaunchConfig.class);
      } catch (IOException e) {
        log.warn("could not load configuration for " + serviceName.toString() + ": " + e.getMessage());
      }
      if (config != null) {
        if (PidFileUtils.isRunning(config)) {
          log.debug("Detected that '" + serviceName + "' is running. Adopting it.");
          adopt(application, config);
        }
      }
    }
  }

  /**
   * The launcher is looked up by the config's type, and every exception is logged and swallowed,
   * so one failed adoption does not stop the others or agent startup.
   */
  private void adopt(Application application, LaunchConfig config) {
    Optional<Launcher<LaunchConfig>> launcher = application.getLauncherRegistry().getLauncher(config.getType());
    try {
      if (launcher.isPresent()) {
        launcher.get().adopt(config.getName(), config);
      } else {
        log.warn("No launcher present for " + config.getName() + " of type " + config.getType() + ", cannot adopt");
      }
    } catch (Exception e) {
      log.error("Error while trying to adopt '" + config.getName() + "': " + e.getMessage());
    }
  }

  /**
   * With no arguments, help is printed and the process exits with 1. -h or --help anywhere wins;
   * "-f" needs a file name, and "-" reads stdin. Any other first argument matches no branch, so
   * main returns without running. Read errors exit with 2 for a file, and any Throwable on the
   * stdin path, including one from run(), exits with 3.
   */
  public static void main(String[] args) {
    if (args.length == 0) {
      helpAndExit(1);
    }

    if (args.length > 0) {
      if (hasArg(args, "-h", "--help")) {
        helpAndExit(0);
      } else if (args[0].equals("-f")) {
        if (args.length == 1) {
          helpAndExit(1);
        }
        String configFileName = args[1];
        try {
          AgentLaunchConfig config = getObjectMapper().readValue(new File(configFileName), AgentLaunchConfig.class);
          new AgentServerMain(config).run();
        } catch (IOException e) {
          e.printStackTrace();
          System.exit(2);
        }
      } else if (args[0].equals("-")) {
        try {
          AgentLaunchConfig config = getObjectMapper().readValue(System.in, AgentLaunchConfig.class);
          new AgentServerMain(config).run();
        } catch (Throwable e) {
          e.printStackTrace();
          System.exit(3);
        }
      }
    }
  }

  /**
   * Each call builds a new factory and mapper; main uses one per launch.
   */
  protected static ObjectMapper getObjectMapper() {
    AgentObjectMapperFactory factory = new AgentObjectMapperFactory();
    return factory.getObjectMapper();
  }

  protected static void helpAndExit(int status) {
    printHelp();
    System.exit(status);
  }

  private boolean isAlive(int pid) throws IOException, InterruptedException {
    return Processes.newPidProcess(pid).isAlive();
  }

  private static void printHelp() {
    System.out.println(
        "Usage: " + AgentServerMain.class.getName() + " [ - | -f configFile]\n"
            + "  --help        print this help\n"
            + "  -             look for configuration via stdin\n"
            + "  -f filename   load configuration from specified file\n");
  }

  /**
   * Every argument is scanned, not just the first, so ["-f", "a.json", "--help"] returns true and
   * help wins over -f.
   */
  private static boolean hasArg(String[] args, String... argsToLookFor) {
    for (String arg : args) {
      for (String toLookFor : argsToLookFor) {
        if (arg.equals(toLookFor)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Watch the Fusion var directory for changes and log them.
   */
  private void watchVarDir(String varDir, int myPid) {
    Path varDirPath = Paths.get(varDir);
    // Submission returns at once; the watcher registers and loops on the executor's thread while
    // run() carries on.
    watcherThread.submit(new PidWatcher(varDirPath, myPid));
  }

  /**
   * Registers the var directory for create, delete and modify events and logs the name of each
   * changed entry. On overflow, when individual events were dropped, it falls back to
   * checkPidFile. It loops until interrupted or until its watch key becomes invalid.
   */
  private static class PidWatcher implements Runnable {
    final Path varDir;
    final int myPid;

    private PidWatcher(Path varDir, int myPid) {
      this.varDir = varDir;
      this.myPid = myPid;
    }

    @Override
    public void run() {
      WatchService watcher = null;
      try {
        watcher = FileSystems.getDefault().newWatchService();
        varDir.register(watcher,
            StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_DELETE,
            StandardWatchEventKinds.ENTRY_MODIFY);
      } catch (IOException e) {
        log.error("Error registering a watcher for " + varDir + ": ", e);
        closeWatcher(watcher);
        return;
      }

      // One check right after registering covers any state the directory was in before events
      // could be seen.
      checkPidFile();

      for (;;) {
        WatchKey key;
        try {
          // take() blocks until at least one key is signalled; interruption closes the watcher and
          // ends the task.
          key = watcher.take();
        } catch (InterruptedException e) {
          log.debug("Interrupted; stopping PID watcher");
          closeWatcher(watcher);
          return;
        }

        for (WatchEvent<?> event : key.pollEvents()) {
          WatchEvent.Kind<?> kind = event.kind();

          if (kind == java.nio.file.StandardWatchEventKinds.OVERFLOW) {
            log.debug("file watcher overflow; checking all pid files");
            checkPidFile();
            continue;
          }

          // For the ENTRY_* kinds on a registered directory, the context is the entry's Path
          // relative to that directory, which makes this cast hold.
          WatchEvent<Path> ev = (WatchEvent<Path>) event;
          Path filename = ev.context();

          log.info("detected some change in " + filename);
        }

        // Without reset the key is never signalled again; false means the key was cancelled or the
        // directory became inaccessible, which ends the loop.
        boolean valid = key.reset();
        if (!valid) {
          break;
        }
      }

      closeWatcher(watcher);
      checkPidFile();
    }

    /**
     * Null is allowed because the watch service may not have been created when registration
     * failed.
     */
    private static void closeWatcher(WatchService watcher) {
      if (watcher == null) {
        return;
      }
      try {
        watcher.close();
      } catch (IOException e) {
        log.debug("Error closing watch service: ", e);
      }
    }

    private void checkPidFile() {
      log.info("Do something here....");
    }
  }
}
