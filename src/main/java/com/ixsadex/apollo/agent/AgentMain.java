/*
 * Starts an agent process from an AgentLaunchConfig read by a Jackson mapper, either from a file
 * named after -f or from stdin after -. run claims the PID file, refusing to start if another live
 * process owns it, and starts a daemon watcher on the var directory. It then loads and installs
 * the configuration, optionally overridden by an explicit ZooKeeper connect string, and adopts
 * services that are already running. Finally it builds an AgentImpl, serves it through Jersey and
 * blocks until the server ends. A shutdown hook clears the PID file, and fatal errors exit with
 * distinct status codes.
 */
package com.ixsadex.apollo.agent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ixsadex.apollo.AgentObjectMapperFactory;
import com.ixsadex.apollo.Application;
import com.ixsadex.apollo.agent.remoting.JerseyAgentService;
import com.ixsadex.apollo.launcher.Launcher;
import com.ixsadex.apollo.launcher.LauncherRegistryImpl;
import com.ixsadex.apollo.launcher.PidFileUtils;
import com.ixsadex.apollo.launcher.model.AgentLaunchConfig;
import com.ixsadex.apollo.launcher.model.LaunchConfig;
import com.ixsadex.apollo.shell.ConfigUtil;
import com.ixsadex.apollo.supervisor.SupervisorRegistryImpl;
import com.netflix.config.ConfigurationManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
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

import org.apache.commons.configuration.AbstractConfiguration;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.process.PidUtil;
import org.zeroturnaround.process.Processes;

/**
 * Provides a main class for the Apollo agent.
 * If run with the - argument, will look for configuration to be provided via stdin.
 * If run with the -f flag, will look for configuration to be provided in a file
 */
public class AgentMain {

  /**
   * A single daemon thread, so the PID watcher can never keep the JVM alive; watchVarDir submits
   * one PidWatcher to it for each call to run.
   */
  private static final ExecutorService watcherThread = Executors.newSingleThreadExecutor(
      new ThreadFactoryBuilder().setDaemon(true).setNameFormat("pid-file-watcher").build()
  );

  public static final String SUPERVISE = "agent.supervise";

  private static final Logger log = LoggerFactory.getLogger(AgentMain.class);

  private final AgentLaunchConfig config;

  public AgentMain(AgentLaunchConfig config) {
    this.config = config;
  }

  public void run() {
    // The handler is set only on the thread that calls run, so exceptions on other threads are not
    // covered by it.
    Thread.currentThread().setUncaughtExceptionHandler((t, e) -> log.error("Uncaught exception: ", e));

    log.debug("Running agent with config: " + config.toString());

    // Flag that lets the agent know it should supervise.
    System.setProperty(SUPERVISE, "true");

    // checkPid either exits (5 or 6) or leaves this process's pid in the PID file; the shutdown
    // hook later passes the same pid to deletePid.
    int myPid = checkPid();

    watchVarDir(config.getFusionDirectories().getVarDir(), myPid);

    AbstractConfiguration baseConfiguration = (AbstractConfiguration) ConfigUtil.loadBaseConfiguration("fusion", "fusion-default");

    // Change the Zookeeper connect string if one was explicitly provided
    if (config.isExplicitZKConnect()) {
      // Validation runs before the override; if building the overridden configuration throws
      // MalformedURLException, the process exits with status 1.
      ConfigUtil.validConnect(config.getZkConnectionConfig().getZkConnect());
      try {
        baseConfiguration = (AbstractConfiguration) ConfigUtil.getConfiguration(baseConfiguration, config.getZkConnectionConfig().getZkConnect());
      } catch (MalformedURLException e) {
          log.error("Invalid Zookeeper connection string '" + config.getZkConnectionConfig().getZkConnect() + "'");
          System.exit(1);
      }
    }

    ConfigurationManager.install(baseConfiguration);
    Application application = Application.load(baseConfiguration);

    // Adoption runs before the Jersey server starts, so services that are already running are
    // taken over before the agent accepts requests.
    adoptProcesses(application, baseConfiguration);

    // Expose a node ID set in the configuration as a system property.
    if (baseConfiguration.containsKey("nodeId")) {
      String nodeId = baseConfiguration.getString("nodeId");
      if (nodeId != null) {
        System.setProperty("nodeId", nodeId);
      }
    }

    NodeId nodeId = null;
    try {
      // If reading or creating the ID fails, the process exits with 21, so nodeId is non-null once
      // execution reaches the next statement.
      nodeId = new NodeId(config);
    } catch (IOException e) {
      log.error("Error reading or creating a consistent ID for this node: " + e.getMessage());
      System.exit(21);
    }

    String nodeIdString = nodeId.getId();
    AgentImpl agent = new AgentImpl(application, baseConfiguration, config.getZkConnectionConfig().getZkConnect(), nodeIdString);
    JerseyAgentService service = null;
    // Failures to start are told apart by exit code: an IOException (usually a failed port bind)
    // exits with 22, and any other exception exits with 28.
    try {
      service = new JerseyAgentService(agent);
      service.startServer(config, application.getObjectMapper());
    } catch (IOException e) {
      log.error("Error while trying to bind to port " + config.getPort() + ": " + e.getMessage() + "\nAborting.");
      System.exit(22);
    } catch (Exception e) {
      log.error("Error while trying to start server on port " + config.getPort() + ": " + e.getMessage() + "\nAborting.");
      System.exit(28);
    }

    // add hook to remove the pid file, if it exists
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override
      public void run() {
        if (PidFileUtils.deletePid(config.getFusionDirectories().getPidFile(), myPid, config.getName())) {
          PidFileUtils.deleteProcessProperties(config.getId(), config.getFusionDirectories().getVarDir());
        }
      }
    }));

    // join blocks for the life of the server; the finally block closes the service both on normal
    // return and on interrupt.
    try {
      service.join();
    } catch (InterruptedException e) {
      log.info("Interrupted, exiting.");
      return;
    } finally {
      service.close();
    }
  }

  /**
   * Decides ownership of the PID file. If the file is missing or unreadable, this pid is written
   * to it. If the file already holds this pid, nothing changes. If another pid is alive, the
   * process exits with 5, and if the liveness check fails it exits with 6. Example: the file holds
   * 4242, this process is 5000 and 4242 is dead, so the old entry is deleted and 5000 is written.
   */
  protected int checkPid() {
    String pidFile = config.getFusionDirectories().getPidFile();
    Integer pid = null;
    try {
      pid = PidFileUtils.readPid(pidFile);
    } catch (IOException e) {
      // After a read error pid stays null, so the code falls through to writing this process's
      // pid.
      log.warn("Error while trying to read agent PID file at " + pidFile);
    }

    int myPid = PidUtil.getMyPid();

    if (pid != null) {
      if (!pid.equals(myPid)) {

        try {
          if (isAlive(pid)) {
            log.error("There is already another agent process running with process ID " + pid);
            System.exit(5);
          } else {
            PidFileUtils.deletePid(pidFile, null, config.getName());
            PidFileUtils.writePid(pidFile, myPid);
          }
        } catch (InterruptedException | IOException e) {
          log.error("Existing agent PID file found at '" + pidFile + ", and we had an error trying to check " +
              "if that process is still alive. Please stop the other process if it is running, or delete the PID file " +
              "if it is not. Error was:  " + e.toString());
          System.exit(6);
        }
      }
    } else {
      PidFileUtils.writePid(pidFile, myPid);
    }
    return myPid;
  }

  /**
   * Takes every configured service name and loads its LaunchConfig; names whose configuration
   * fails to load are logged and skipped. Only services that PidFileUtils reports as running are
   * adopted.
   */
  private void adoptProcesses(Application application, AbstractConfiguration configuration) {
    List serviceNames = ServiceUtil.getAllServiceNames(configuration);
    for(Object serviceName: serviceNames) {
      LaunchConfig config = null;
      try {
        config = application.getServiceConfiguration(configuration, serviceName.toString(), LaunchConfig.class);
      } catch (IOException e) {
        log.warn("could not load configuration for " + serviceName.toString() + ": " + e.getMessage());
      }
      if (config != null) {
        // Check if this launchConfig is running, and adopt it if it is running
        if (PidFileUtils.isRunning(config)) {
          log.debug("Detected that '" + serviceName + "' is running. Adopting it.");
          adopt(application, config);
        }
      }
    }
  }

  /**
   * The launcher is looked up by the config's type. Any exception from adoption is logged rather
   * than thrown, so one failed service does not stop adoptProcesses from handling the rest.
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
   * Exit statuses: 1 for no arguments or for -f without a file name, 0 for help, 2 when the -f
   * file cannot be read or parsed, and 3 for any Throwable in stdin mode, including one thrown
   * from run. Help is checked across all arguments first, so "-f a.json --help" prints help and
   * exits 0.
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
          new AgentMain(config).run();
        } catch (IOException e) {
          e.printStackTrace();
          System.exit(2);
        }
      } else if (args[0].equals("-")) {
        try {
          AgentLaunchConfig config = getObjectMapper().readValue(System.in, AgentLaunchConfig.class);
          new AgentMain(config).run();
        } catch (Throwable e) {
          e.printStackTrace();
          System.exit(3);
        }
      }
    }
  }

  /**
   * Builds a new factory with fresh launcher and supervisor registries on every call.
   */
  protected static ObjectMapper getObjectMapper() {
    AgentObjectMapperFactory factory = new AgentObjectMapperFactory(new LauncherRegistryImpl(null), new SupervisorRegistryImpl());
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
    System.out.println("Usage: " + AgentMain.class.getName() + " [ - | -f configFile]\n" +
        "  --help        print this help\n" +
        "  -             look for configuration via stdin\n" +
        "  -f filename   load configuration from specified file\n");
  }

  /**
   * Returns {@literal true} if any argument in {@code args} equals
   * any of the values passed in {@code argsToLookFor}.
   *
   * @param args a non-null array of arguments.
   * @param argsToLookFor the values to look for.
   * @return whether one of the values was found.
   */
  private static boolean hasArg(String[] args, String... argsToLookFor) {
    // Returns true on the first match; an empty argsToLookFor never matches, so the method returns
    // false.
    for (String arg: args) {
      for (String toLookFor : argsToLookFor) {
        if (arg.equals(toLookFor)) {
          return true;
        }
      }
    }
    return false;
  }

  private void watchVarDir(String varDir, int myPid) {
    Path varDirPath = Paths.get(varDir);
    // Returns at once; the watcher runs on the shared daemon thread.
    watcherThread.submit(new PidWatcher(varDirPath, myPid));
  }

  /**
   * Watches the var directory for file creation, deletion and modification, calling checkPidFile
   * at startup, on event overflow and after the watch ends.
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
      // Stays null if newWatchService throws, which closeWatcher tolerates.
      WatchService watcher = null;
      try {
        watcher = FileSystems.getDefault().newWatchService();
        // A WatchService registration covers only this directory itself, not its subdirectories.
        varDir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
            StandardWatchEventKinds.ENTRY_MODIFY);
      } catch (IOException e) {
        log.error("Error registering a watcher for "+ varDir + ": ", e);
        closeWatcher(watcher);
        return;
      }

      // check as soon as the watcher is set up, since we might have missed modifications before this thread started up
      checkPidFile();

      boolean valid;

      do {
        WatchKey key;
        try {
          // take blocks until a key is signalled; an interrupt closes the watcher and returns
          // without the final checkPidFile call.
          key = watcher.take();
        } catch (InterruptedException e) {
          log.debug("Interrupted; stopping PID watcher");
          closeWatcher(watcher);
          return;
        }

        for (WatchEvent<?> event: key.pollEvents()) {
          WatchEvent.Kind<?> kind = event.kind();

          // OVERFLOW means events were lost, so individual changes cannot be trusted and a full
          // check is done instead.
          if (kind == StandardWatchEventKinds.OVERFLOW) {
            log.debug("file watcher overflow; checking all pid files");
            checkPidFile();
            continue;
          }

          // The filename is the
          // context of the event.
          WatchEvent<Path> ev = (WatchEvent<Path>)event;
          // For create, delete and modify events the context is the file name relative to varDir.
          Path filename = ev.context();
          log.info("detected some change in " + filename);
        }

        // reset returns false once the key is invalid, for example when the directory is deleted
        // or the watcher is closed; that ends the loop.
        valid = key.reset();
      } while (valid);

      closeWatcher(watcher);

      // check as soon as the watcher stops, since we might have missed modifications before this thread stopped
      checkPidFile();
    }

    private void checkPidFile() {
      log.info("Do something here....");
    }

    private static void closeWatcher(WatchService watcher) {
      // Allows callers to pass a watcher that was never created.
      if (watcher == null) {
        return;
      }
      try {
        watcher.close();
      } catch (IOException e) {
        log.warn("Error closing watcher: ", e);
      }
    }
  }
}
