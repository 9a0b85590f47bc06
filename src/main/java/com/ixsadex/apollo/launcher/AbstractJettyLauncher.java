package com.ixsadex.apollo.launcher;

import com.google.common.base.Stopwatch;
import com.ixsadex.apollo.exec.JVMExecutor;
import com.ixsadex.apollo.launcher.model.JettyLaunchConfig;
import com.ixsadex.apollo.supervisor.HttpLivenessDetector;
import com.ixsadex.apollo.supervisor.LivenessDetector;
import com.ixsadex.apollo.supervisor.LocalFusionProcess;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.StartedProcess;
import org.zeroturnaround.process.PidProcess;
import org.zeroturnaround.process.ProcessUtil;
import org.zeroturnaround.process.Processes;

/**
 * Launches services that run inside Jetty, using Jetty's start.jar.
 *
 * @param <T> the Jetty launch config type
 */
public abstract class AbstractJettyLauncher<T extends JettyLaunchConfig> extends AbstractJavaLauncher<T> {

  private static final Logger log = LoggerFactory.getLogger(AbstractJettyLauncher.class);

  @Override
  protected ServiceStopper getServiceStopper(T config) {
    // The stopper keeps the launch config so the `--stop` request reuses the same jetty home, stop
    // port and stop key that the server was started with.
    return new JettyServiceStopper(config);
  }

  @Override
  protected JVMExecutor getJvmExecutor(String serviceName, T config, File configFileLocation) {
    // The base executor is built first, then the start.jar arguments are appended to it.
    JVMExecutor executor = super.getJvmExecutor(serviceName, config, configFileLocation);

    addJettyArgs(config, executor);

    return executor;
  }

  @Override
  protected JVMExecutor createJvmExecutor(T config) {
    // start.jar is the main jar here, so the JVM runs Jetty's launcher and not the service classes
    // directly. This throws IllegalArgumentException when start.jar is missing.
    File jettyJar = findJettyJar(config);
    JVMExecutor executor = new JVMExecutor(jettyJar);
    return executor;
  }

  /**
   * Both launch and stop call this, so the stop request carries the same STOP.PORT and STOP.KEY as
   * the running server. STOP.WAIT is in seconds and the server stop timeout is in milliseconds: 30
   * seconds gives 30000.
   */
  protected void addJettyArgs(T config, JVMExecutor executor) {
    log.debug("am adding jetty args of config.toString() ----->>>>" + config.toString());

    int stopTimeoutSecs = config.getStopTimeoutSecs();

    executor.addSystemProperty("lib", Paths.get(config.getJettyHome(), "lib").toString());

    executor.addArg("jetty.home=" + config.getJettyHome())
            .addArg("jetty.http.port=" + config.getPort())
            .addArg("STOP.PORT=" + config.getStopPort())
            .addArg("STOP.KEY=" + config.getStopKey())
            .addArg("STOP.WAIT=" + stopTimeoutSecs)
            // Set the stopTimeout large enough that the process run using this configuration does not quit before the Fusion shutdown timeout
            .addArg("-Djetty.server.stopTimeout=" + (stopTimeoutSecs * 1000));

    // jetty.base is passed only when configured; otherwise start.jar works from jetty home alone.
    if (config.getJettyBase() != null) {
      executor.addArg("jetty.base=" + config.getJettyBase());
    }
  }

  @Override
  protected Map<String, String> getFusionSystemProperties(T config) {
    Map<String, String> props = super.getFusionSystemProperties(config);
    props.put("com.ixsadex.apollo.app.ssl", Boolean.toString(config.hasSsl()));
    return props;
  }

  @Override
  protected void validateInput(JettyLaunchConfig config) {
    // Only the home directory is checked here; a missing start.jar fails later, in findJettyJar.
    Path jettyHome = Paths.get(config.getJettyHome());
    if (!jettyHome.toFile().exists()) {
      throw new IllegalArgumentException("Jetty home directory '" + config.getJettyHome() + "' does not exist");
    }
  }

  @Override
  protected boolean usePathingJar(T config) {
    // The classpath comes from start.jar, so no pathing jar is built.
    return false;
  }

  private File findJettyJar(T config) {
    Path jettyHome = Paths.get(config.getJettyHome());
    File jettyJar = jettyHome.resolve("start.jar").toFile();

    if (!jettyJar.exists())
      throw new IllegalArgumentException("Could not find jetty's start.jar in '" + jettyHome.toAbsolutePath().toString() + "'");

    return jettyJar;
  }

  /**
   * Jetty service stopper: first asks Jetty to stop through its stop port, then waits for the PID to exit and
   * kills it if it is still alive.
   */
  private class JettyServiceStopper extends ProcessServiceStopper {

    private final T config;


    public JettyServiceStopper(T config) {
      this.config = config;
    }

    @Override
    public boolean stop(LocalFusionProcess localRunningService) throws IOException, InterruptedException {
      // Without a known PID there is nothing to signal through the stop port and then wait on, so
      // the generic process stopper handles it.
      if (localRunningService.getPid().isPresent())
        return stop(localRunningService.getPid().get());
      else
        return super.stop(localRunningService);
    }

    @Override
    public boolean stop(int pid) throws IOException, InterruptedException {

        // One stop budget is shared by all phases. With 60 seconds, the stop request may take up
        // to 30. If 30 have then elapsed, the wait for exit is (60-30)/2 = 15 and the kill gets
        // 60-45 = 15. Integer division means a 1 second budget gives the stop request no wait.
        int totalStopTime = config.getStopTimeoutSecs();
        Stopwatch timer = Stopwatch.createStarted();
        // First attempt to stop the process gracefully by sending Jetty a stop signal

        // Get a process executor setup for this launch config.. then add the --stop command
        try {
            // An IllegalArgumentException here, such as a missing start.jar, skips the graceful
            // request and goes straight to the PID.
            JVMExecutor executor = createJvmExecutor(config);

            if (config.getFusionDirectories().getJavaHome() != null) {
                executor.setJavaHome(config.getFusionDirectories().getJavaHome());
            }
            addJettyArgs(config, executor);

            // `--stop` makes start.jar act as a client that sends STOP.KEY to STOP.PORT. The
            // started process is that client, not the server.
            executor.addArg("--stop");
            StartedProcess startedProcess = executor.start();

            try {
              // Give Jetty 1/2 the total timeout to exit after the stop request
              int jettyStopTime = totalStopTime / 2;
              // Only the client is awaited. The server may still be shutting down after it
              // returns.
              startedProcess.getFuture().get(jettyStopTime, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
              // A failed stop request is not fatal; the PID phase below still runs.
              log.warn("Problem while attempting to stop jetty process '" + config.getName() + "' using stop port: " + e.getMessage());
              // Wait the remaining time for the process to exit on it's own
            } catch (TimeoutException e) {
              log.info("Timed out while attempting to stop jetty process '" + config.getName() + "' using stop port. Killing process.");
            }
        } catch (IllegalArgumentException e) {
            log.warn("Error while trying to stop Jetty gracefully. Now trying to kill the PID forcefully. Error was: " + e.getMessage());
        }

      // All processes need to exit eventually!
      // now just kill it dead in its tracks if we need to
      PidProcess p = Processes.newPidProcess(pid);
      // This is half of what remains of the budget. If the earlier phases used it all, it is zero
      // or less.
      int processWaitTime = (totalStopTime - (int)timer.elapsed(TimeUnit.SECONDS))/2;
      if (p.isAlive()) {
        if (!p.waitFor(processWaitTime, TimeUnit.SECONDS)) {
          int agentKillTimeout = totalStopTime - (int)timer.elapsed(TimeUnit.SECONDS);
          log.info(String.format("will kill the jetty process with pid [%s] in [%s] seconds.", p.getPid(), agentKillTimeout));
          // The kill gets whatever budget remains after the wait.
          ProcessUtil.destroyGracefullyOrForcefullyAndWait(p, agentKillTimeout, TimeUnit.SECONDS);
          if (p.isAlive()) {
            log.info(String.format("failed attempt to kill the jetty process with pid [%s] after [%s] seconds.", p.getPid(), agentKillTimeout));
          } else {
            log.info(String.format("killed the jetty process with pid [%s] after [%s] seconds.", p.getPid(), agentKillTimeout));
          }
        }
      }

      // The result is true when the process is still alive after every attempt.
      return p.isAlive();
    }
  }


  /**
   * HTTP probing is used only when a status URL exists and the detector type is unset, "http" or
   * "https". The scheme comes from hasSsl, not from that string. Every other case uses the base
   * class's TCP or process detector.
   */
  @Override
  protected LivenessDetector getLivenessDetector(T config) {

    //a bunch of defaults if configs are not set
    int livenessCheckInterval = config.getSupervisionConfig().getPollingIntervalMillis();
    if(livenessCheckInterval <= 0) livenessCheckInterval = 1000;
    int pollingFailureThreshold = config.getSupervisionConfig().getPollingFailureCountThreshold();
    if(pollingFailureThreshold <= 0) pollingFailureThreshold = 1;

    String address = getAddress(config); //lookup the address, or pick loopback as the default

    if (config.getStatusUrl() != null &&
            ( config.getSupervisionConfig().getLivenessDetector() == null ||
                    config.getSupervisionConfig().getLivenessDetector().equals("http") ||
                    config.getSupervisionConfig().getLivenessDetector().equals("https"))) {
      //prefer HTTP status URLs for liveness checks where possible, fall back to TCP
      String statusURL = config.getStatusUrl();
      // The multi-argument URI constructor rejects a path that lacks a leading slash when a host
      // is given.
      if(!statusURL.startsWith("/")) statusURL = "/"+statusURL; //add "/" if needed
      try {
        String scheme = "http";
        if (config.hasSsl()) {
          scheme = "https";
        }
        URL url = null;

        String query = null;
        // The query is split off because that constructor would otherwise encode '?' inside the
        // path. "/status?full=true" becomes path "/status" and query "full=true".
        if (statusURL.contains("?")) {
          query = statusURL.substring(statusURL.indexOf("?") + 1);
          statusURL = statusURL.substring(0, statusURL.indexOf("?"));
        }
        url = new URI(scheme, null, address, config.getPort(), statusURL, query, null).toURL();
        return new HttpLivenessDetector(livenessCheckInterval, pollingFailureThreshold, address, config.getPort(), 30000, url.toExternalForm());
      } catch (MalformedURLException | URISyntaxException e) {
        // A bad host, port or status URL fails launch setup with IllegalArgumentException and does
        // not silently fall back to TCP.
        throw new IllegalArgumentException("Invalid host, port or status URL for config '" + config.getName() + "', could not create liveness detector: " + e.getMessage());
      }
    } else {
      return super.getLivenessDetector(config);
    }
  }
}
