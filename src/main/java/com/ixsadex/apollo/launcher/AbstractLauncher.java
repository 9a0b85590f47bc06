package com.ixsadex.apollo.launcher;

import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ixsadex.apollo.Application;
import com.ixsadex.apollo.agent.Agent;
import com.ixsadex.apollo.launcher.model.LaunchConfig;
import com.ixsadex.apollo.metrics.JmxServiceInstanceMetricReporter;
import com.ixsadex.apollo.supervisor.FusionProcess;
import com.ixsadex.apollo.supervisor.LivenessDetector;
import com.ixsadex.apollo.supervisor.LocalFusionProcess;
import com.ixsadex.apollo.supervisor.ProcessLivenessDetector;
import com.ixsadex.apollo.supervisor.Supervisor;
import com.ixsadex.apollo.supervisor.TcpLivenessDetector;
import com.ixsadex.apollo.supervisor.model.StandardSupervisionConfig;
import com.ixsadex.apollo.supervisor.model.SupervisionConfig;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.ProcessExecutor;

/**
 * Base launcher. Launch and adopt for one service name are serialized by a per-name lock. Each
 * process records a PID file and a properties file, so a later stop or status can find it after
 * this process restarts.
 */
public abstract class AbstractLauncher<T extends LaunchConfig> implements Launcher<T> {

  protected final Logger log = LoggerFactory.getLogger(getClass());
  private static final Logger staticLogger = LoggerFactory.getLogger(AbstractLauncher.class);

  private static final String CONFIG_KEY = "config";
  private static final String LAUNCHER_KEY = "launcher";

  public final static String REMOVE_KEY = "[remove]";

  /**
   * One pool is shared by every launcher instance. Its threads are daemons, so they never hold the
   * JVM open. Uncaught errors are only logged.
   */
  protected static ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
    .setNameFormat("service-watcher-%d")
    .setDaemon(true)
    .setUncaughtExceptionHandler((t, e) -> staticLogger.info("Error while starting: ", e))
    .build());

  /**
   * One ReentrantLock per service name, created on first use. The builder sets no eviction, so the
   * locks stay for the launcher's lifetime.
   */
  LoadingCache<String, Lock> locks = CacheBuilder.newBuilder().build(new CacheLoader<String, Lock>() {
    @Override
    public Lock load(String key) throws Exception {
      return new ReentrantLock();
    }

  });


  private Application application;

  @Override
  public final Launcher.ServiceState launch(String serviceName, T config) {
    log.debug("Launching {}", serviceName);
    // The lock is held through the whole start wait, so a second launch or adopt of the same name
    // blocks until this one finishes.
    lock(serviceName);
    try {
      // First, do some preliminary checks and get the launch plan ready
      if (isAlreadyRunning(serviceName, config))
        throw new Exceptions.ServiceAlreadyRunningException(serviceName);
      // These checks come before anything is written, so a rejected launch leaves no properties
      // file behind.
      validateInput(config);

      printConfig("Launching", serviceName, config);

      // Write out the process file for this process, to be read later on restart and bounce
      final File configFileLocation = PidFileUtils.writeProcessProperties(
              PidFileUtils.getProcessPropertiesFile(config.getId(), System.currentTimeMillis(), config.getFusionDirectories().getVarDir()),
              config,
              getApplication().getObjectMapper());

      final LocalFusionProcess process = onLaunch(serviceName, config, configFileLocation);
      process.addListener(new FusionProcess.Listener() {
        @Override
        public void failed(FusionProcess.State from, Throwable failure) {
          log.debug("process.state=" + process.state());
          log.debug("process.failureCause=" + process.failureCause());
          process.getExitCode().ifPresent(ec -> log.debug("process.getExitCode={}", ec));
          log.debug("process.isInTerminalState=" + process.isInTerminalState());
          log.debug("process.isRunning=" + process.isRunning());

          if (process.failureCause() != null) {
            log.info(serviceName + " failed to start. Cause was:", process.failureCause());
          }
        }
      });
      // The process is started before it is registered, so status calls never see it in an
      // unstarted state.
      process.startAsync();

      getApplication().getRunningServices().register(process);

      // We want the supervisor to have a chance to start the process and give up according to configured range and behavior
      // but if necessary, we await until the launch timeout before responding to the caller
      int maxWaitTime = config.getStartSecs().intValue() + 1;
      if (config.getSupervisionConfig() instanceof StandardSupervisionConfig && ((StandardSupervisionConfig) config.getSupervisionConfig()).getStartRetries() > 0) {
        maxWaitTime = maxWaitTime * (((StandardSupervisionConfig) config.getSupervisionConfig()).getStartRetries() + 1);
      }
      process.awaitRunning(maxWaitTime, TimeUnit.SECONDS);

      return new ServiceState(process.getPid().orElse(-1), translateState(process.state()), process.getCommandLine());
    } catch (IOException e) {
      log.error("Error while launching " + serviceName + ": could not write process property file to var directory. Error was: " + e.getMessage(), e);
      // Throwables.propagate wraps the checked exception in an unchecked one.
      throw Throwables.propagate(e);
    } catch (IllegalStateException e) {
      throw e;
    } catch (Exceptions.BaseServiceException e) {
      log.error("Error while launching " + serviceName, e);
      throw e;
    } catch (TimeoutException e) {
      // There must have been a problem starting the service. It hasn't responded before the timeout
      log.error("Error while launching " + serviceName, e);
      throw new IllegalStateException(serviceName + " is not responding", e);
    } catch (Throwable e) {
      log.error("Error while launching " + serviceName, e);
      throw Throwables.propagate(e);
    } finally {
      unlock(serviceName);
    }
  }

  /**
   * NEW and RESTARTING both report as STARTING. Any state not listed throws.
   */
  public static Agent.State translateState(FusionProcess.State state) {
    switch (state) {
      case NEW:
        return Agent.State.STARTING;

      case STARTING:
        return Agent.State.STARTING;

      case RUNNING:
        return Agent.State.RUNNING;

      case STOPPING:
        return Agent.State.STOPPING;

      case RESTARTING:
        return Agent.State.STARTING;

      case TERMINATED:
        return Agent.State.STOPPED;

      case FAILED_PERMANENTLY:
        return Agent.State.FAILED;

      default:
        throw new IllegalArgumentException("Unhandled state '" + state + "'");
    }
  }

  @Override
  public Launcher.ServiceState adopt(String serviceName, T config) {

    lock(serviceName);
    try {
      // Adopt is the reverse of launch: it requires an already running service and writes no new
      // properties file.
      if (!isAlreadyRunning(serviceName, config))
        throw new Exceptions.ServiceNotRunningException(serviceName + " is not currently running; cannot adopt it.");
      validateInput(config);
      printConfig("Adopting", serviceName, config);

      final LocalFusionProcess process;
      try {
        process = onAdopt(serviceName, config);
      } catch (IllegalArgumentException e) {
        return new ServiceState(-1, Agent.State.NOT_FOUND, null);
      }
      process.startAsync();
      getApplication().getRunningServices().register(process);

      // each config might have different timeout... use 5 seconds to be safe?
      try {
        // A fixed 5 seconds is used whatever the config says. A timeout or failure is ignored, and
        // the state at that moment is reported.
        process.awaitRunning(5, TimeUnit.SECONDS);
      } catch (TimeoutException | IllegalStateException e) {
        // There must have been a problem adopting the service. It hasn't responded before the timeout
        // but this might still be OK
      }

      return new ServiceState(process.getPid().orElse(-1), translateState(process.state()), null);
    } finally {
      unlock(serviceName);
    }
  }

  protected void validateInput(T prepared) {
    // Do nothing for the base, certain config types might need to verify things and override
  }

  protected abstract LocalFusionProcess onLaunch(String serviceName, T config, File configFileLocation);
  protected abstract LocalFusionProcess onAdopt(String serviceName, T config);

  /**
   * The PID in the service's PID file, for onAdopt to reattach to. A failed read is rethrown
   * unchecked.
   */
  protected Integer readPidToAdopt(T config) {
    Integer pid;
    try {
      pid = PidFileUtils.readPid(config.getFusionDirectories().getPidFile());
    } catch (IOException e) {
      log.error("Could not read PID from " + config.getFusionDirectories().getPidFile() + ": " + e.getMessage());
      throw Throwables.propagate(e);
    }
    // A null PID leaves nothing to supervise, so adoption fails instead of tracking an unknown
    // process.
    if (pid == null) {
      throw new IllegalArgumentException("No PID file found in " + config.getFusionDirectories().getPidFile() + "; cannot adopt process");
    }
    return pid;
  }

  private void unlock(String serviceName) {
    try {
      locks.get(serviceName).unlock();
    } catch (ExecutionException e) {
      log.error("Error: could not retrieve lock for '" + serviceName + "'", e);
    }
  }

  private void lock(String serviceName) {
    try {
      locks.get(serviceName).lock();
    } catch (ExecutionException e) {
      log.error("Error: could not retrieve lock for '" + serviceName + "'", e);
    }
  }

  /**
   * A metrics reporter is attached only when the config asks for metrics collection.
   */
  protected LocalFusionProcess getService(String serviceName, T config, ProcessExecutor executor, Integer pid, Supervisor supervisor) {

    Optional<JmxServiceInstanceMetricReporter> metricReporter = Optional.empty();
    if(config.isCollectMetrics()) {
      metricReporter = Optional.of(new JmxServiceInstanceMetricReporter(config));
    }

    LocalFusionProcess process = new LocalFusionProcess(serviceName,
      executor,
      pid,
      getLivenessDetector(config),
      supervisor,
      getServiceStopper(config),
      config.getStartSecs(),
      metricReporter,
      config.getCollectMetricsIntervalSecs());

    // When the process is launched, we want to save the pid
    process.addListener(new FusionProcess.Listener() {
      @Override
      public void launched(FusionProcess.State from) {
        if (process.getPid().isPresent()) {
          // If the PID cannot be recorded, the process is stopped so that no untracked instance is
          // left running.
          if (PidFileUtils.writePid(config.getFusionDirectories().getPidFile(), process.getPid().get())) {
            try {
              PidFileUtils.writeProcessProperties(config.getFusionDirectories().getVarDir(), config, application.getObjectMapper());
            } catch (IOException e) {
              log.error("Error writing process configuration file: ", e);
            }
          } else {
            process.stopAsync();
          }
        }
      }

      @Override
      public void terminated(FusionProcess.State from) {
        // Termination and failure both clean up. The PID may be null here if none was ever known.
        deletePidAndProperties(process.getPid().orElse(null), serviceName, config);
      }

      @Override
      public void failed(FusionProcess.State from, Throwable failure) {
        deletePidAndProperties(process.getPid().orElse(null), serviceName, config);
      }
    });
    // The config and launcher are stored on the process so code holding only the process can reach
    // them.
    process.setProperty(CONFIG_KEY, config);
    process.setProperty(LAUNCHER_KEY, this);
    return process;
  }

  protected void deletePidAndProperties(@Nullable Integer pid, String serviceName, T config) {
    // The properties file is removed only when the PID file deletion reports success.
    if (PidFileUtils.deletePid(config.getFusionDirectories().getPidFile(), pid, serviceName)) {
      PidFileUtils.deleteProcessProperties(config.getId(), config.getFusionDirectories().getVarDir());
    }
  }

  /**
   * Access the service stopper used to stop the given service.
   *
   * @return the stopper for services launched with the given config
   */
  protected ServiceStopper getServiceStopper(T config) {
    return new ProcessServiceStopper();
  }

  protected Supervisor getSupervisor(SupervisionConfig supervisionConfig) {
    // An unknown supervisor type fails with IllegalArgumentException. A found supervisor is
    // initialised with this config.
    com.google.common.base.Optional<Supervisor> o = getApplication().getSupervisorRegistry().getSupervisor(supervisionConfig.getType());
    if (!o.isPresent()) {
      throw new IllegalArgumentException("Supervisor of type '" + supervisionConfig.getType() + "' was not found. Aborting.");
    } else {
      return o.get().init(supervisionConfig);
    }
  }

  /**
   * Stop a service.
   *
   * @param serviceName logical service name
   * @param config      config used to launch the service
   * @return output that is returned by an agent
   */
  @Override
  public Launcher.ServiceState stop(String serviceName, T config) {


    com.google.common.base.Optional<FusionProcess> service = getApplication().getRunningServices().get(serviceName); // check to see if we already know about this service
    if (service.isPresent()) { // the simple case .. it's running and managed by this instance
      if (!service.get().isInTerminalState()) {
        // The PID is read before stopping. A stop that is not finished within 5 minutes is not an
        // error; the current state is reported.
        Integer pid = service.get().getPid().orElse(-1);
        service.get().stopAsync();

        try {
          service.get().awaitTerminated(5, TimeUnit.MINUTES);
        } catch (TimeoutException | IllegalStateException e) {
          // This might be OK
        }

        Agent.State state1 = translateState(service.get().state());
        return new ServiceState(pid, state1, getCommandLine(service.get()));
      } else { // we have this process in a terminal state, just report it
        Integer pid = service.get().getPid().orElse(-1);
        Agent.State state = translateState(service.get().state());
        return new ServiceState(pid, state, getCommandLine(service.get()));
      }
    }

    // it's not in our list of running services, try to find it based on it's pid file
    String pidFile = config.getFusionDirectories().getPidFile();
    Integer pid = null;
    try {
      pid = PidFileUtils.readPid(pidFile);
    } catch (IOException e) {
      log.error("Could not read PID file from '" + pidFile + "': " + e.getMessage());
      throw Throwables.propagate(e);
    }

    if (pid != null) {

      // We found a pid file for this service, which means we know about a process that we think is running
      // We are going to try to stop this service using the launch config for it. We will
      // read in the process config, if there is one. If we don't have one, we must use the config
      // that was supplied as a call parameter
      T storedConfig;
      // The stored config is preferred because it holds what the process was actually launched
      // with, such as Jetty stop port and key. The supplied config is the fallback.
      try {
        storedConfig = PidFileUtils.readProcessPropertiesFile(config.getId(), config.getFusionDirectories().getVarDir(), getApplication().getObjectMapper(), getConfigType());
      } catch (IOException e) {
        log.error("Could not read process config file from '" + PidFileUtils.getProcessPropertiesFile(config.getId(), config.getFusionDirectories().getVarDir()).getAbsolutePath() + "': " + e.getMessage());
        storedConfig = config;
      }
      try {
        // The stopper's result is ignored: STOPPED is reported and the files are removed either
        // way.
        getServiceStopper(storedConfig).stop(pid);
        // we always delete the pid and props file after trying to stop, even if the process did not actually exit
        deletePidAndProperties(pid, serviceName, config);
        return new ServiceState(pid, Agent.State.STOPPED, null);
      } catch (InterruptedException e) {
        log.debug("Interrupted while stopping; likely we are shutting down or the action was cancelled.");
        // On interrupt, the PID and properties files are kept and STOPPING is reported.
        return new ServiceState(pid, Agent.State.STOPPING, null);
      } catch (IOException e) {
        throw Throwables.propagate(e);
      }
    }
    // If we got here, we have no idea what this service is.
    return new ServiceState(-1, Agent.State.NOT_FOUND, null);
  }

  @Nullable
  private List<String> getCommandLine(FusionProcess fusionProcess) {
    if (fusionProcess != null && fusionProcess instanceof LocalFusionProcess) {
      return ((LocalFusionProcess) fusionProcess).getCommandLine();
    }

    return null;
  }

  @Override
  public ServiceState status(String serviceName, T config) {

    // first, check to see if we have this service in a running state
    com.google.common.base.Optional<FusionProcess> service = getApplication().getRunningServices().get(serviceName);
    if (service.isPresent()) {
      Integer pid = service.get().getPid().orElse(-1);
      Agent.State state = translateState(service.get().state());

      log.trace("Translated state from {} to {}", service.get().state(), state);
      return new ServiceState(pid, state, getCommandLine(service.get()));
    } else {

      // attempt to adopt it (e.g. when the API process restarts, it will loose the LocalFusionProcess that was tracking this service
      // or loose the process entirely if the process is long-running)
      // if we cannot adopt it, then we know it's not currently running

      try {
        return adopt(serviceName, config);
      } catch (Exceptions.ServiceNotRunningException nre) {
        return new ServiceState(-1, Agent.State.NOT_FOUND, null);
      }
    }
  }

  @Override
  public Launcher init(Application application) {
    this.application = application;
    return this;
  }

  /**
   * An explicit "tcp" gives a TCP probe, and any other explicit value gives a process check. With
   * no value, a positive port gives TCP and no port gives a process check. Interval defaults to
   * 1000 ms and the failure threshold to 1.
   */
  protected LivenessDetector getLivenessDetector(T config) {

    //a bunch of defaults if configs are not set
    int livenessCheckInterval = config.getSupervisionConfig().getPollingIntervalMillis();
    int maxSuccessiveFailures = config.getSupervisionConfig().getPollingFailureCountThreshold();
    if (livenessCheckInterval <= 0) livenessCheckInterval = 1000;
    if (maxSuccessiveFailures <= 0) maxSuccessiveFailures = 1;

    String address = getAddress(config); //lookup the address, or pick loopback as the default

    if (config.getSupervisionConfig().getLivenessDetector() != null) {
      if (config.getSupervisionConfig().getLivenessDetector().equals("tcp")) {
        return new TcpLivenessDetector(livenessCheckInterval, maxSuccessiveFailures, address, config.getPort(), 30000);
      }
      //when the configs ask for http, we will go up a level because http launchers override this function, so this must be something like process
      return new ProcessLivenessDetector(livenessCheckInterval, maxSuccessiveFailures);
    } else {
      if (config.getPort() > 0) {
        return new TcpLivenessDetector(livenessCheckInterval, maxSuccessiveFailures, address, config.getPort(), 30000);
      } else {
        //no open port configured, give them ProcessLivenessDetector
        return new ProcessLivenessDetector(livenessCheckInterval, maxSuccessiveFailures);
      }
    }
  }

  protected String getAddress(T config) {
    String address = config.getAddress();
    // A missing or bind-all address is not used as a probe target; loopback is probed instead.
    if (address == null || "0.0.0.0".equals(address)) {
      address = "127.0.0.1";
    }
    return address;
  }

  /**
   * Serialisation happens only at debug level, and its errors are swallowed so logging can never
   * fail a launch.
   */
  protected void printConfig(String verb, String serviceName, T config) {
    if (log.isDebugEnabled()) {
      try {
        log.debug(verb + " " + serviceName + " using " + getClass().getSimpleName() + " with config: \n " + getApplication().getObjectMapper().writeValueAsString(config));
      } catch (Exception e) {
        // do nothing .. this was just for debugging
      }
    }
  }

  // Returns true if the service is considered to be running. It could be a newly started service that has not yet played dead
  protected boolean isAlreadyRunning(String serviceName, T config) {

    // Two stage check. First, see if we are managing a launched service for this serviceName in state that is not terminal
    com.google.common.base.Optional<FusionProcess> service = getApplication().getRunningServices().get(serviceName);
    if (service.isPresent()) {
      if (!service.get().isInTerminalState()) {
        return true;
      }
    }

    // Next, check to see if there is a pid file for this service and that the pid in it represents a running process
    return PidFileUtils.isRunning(config);
  }

  protected Application getApplication() {
    return application;
  }
}
