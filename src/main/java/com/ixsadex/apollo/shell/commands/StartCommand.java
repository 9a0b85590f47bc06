/*
 * Starts services from the shell, or with -g only prints the launch commands the agent would run.
 * In generate mode the agent is asked for commands without launching, and each command is rendered
 * as its leading environment assignments followed by a commons-exec command line, written to
 * stdout or the -o file. Otherwise an "agent" entry is launched locally first and awaited, then
 * the remaining services are resolved through getServicesToStart and launched one at a time by
 * startAndWatch on the thread pool. The first failed launch ends the loop, so the later services
 * are not started.
 */
package com.ixsadex.apollo.shell.commands;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.util.concurrent.ListenableFuture;
import com.ixsadex.apollo.agent.AgentImpl;
import com.ixsadex.apollo.agent.LaunchFuture;
import com.ixsadex.apollo.agent.ServiceUtil;
import com.ixsadex.apollo.agent.model.LaunchRequest;
import com.ixsadex.apollo.agent.model.LaunchResponse;
import com.ixsadex.apollo.agent.model.ServiceStatus;
import com.ixsadex.apollo.launcher.model.JettyLaunchConfig;
import com.ixsadex.apollo.launcher.model.LaunchConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Option;

@Command(scope = "service", name = "start", description = "Starts a service.")
public class StartCommand extends AbstractStartStopCommand {

  /**
   * Id of the started launch config whose URL is logged at the end; that config is cast to
   * JettyLaunchConfig when reporting.
   */
  private static final String SERVICE_TO_NOTIFY_FOR = "proxy";
  /**
   * Seconds to wait on a launch future before printing another progress dot.
   */
  private static final int FEEDBACK_SECONDS = 3;

  @Option(name = "-g", aliases = "--generate-command", description = "Return the command that would be executed, but do not actually start the service", required = false)
  protected boolean generateCommand = false;

  @Option(name = "-o", aliases = "--output", description = "With --dry-run, output start command to file")
  public String file;

  @Override
  public Object doExecute() throws Exception {

    if (serviceNames != null && !serviceNames.isEmpty()) startServices(serviceNames);
    else startServices(Collections.<String>emptyList());

    return null;
  }

  private void startServices(List<String> serviceNames) throws InterruptedException {
    if (generateCommand) {
      // Find out which services should be started
      boolean local = dryRunLocal();
      // Here getServicesToStart passes only the names to ServiceUtil.getServices; local and the
      // overrides go unread in this class.
      List<String> toStart = getServicesToStart(local, getPropertyOverrides(), serviceNames);
      // Have the agent generate the launch commands
      LaunchResponse launchResponse = getAgent(local).launch(new LaunchRequest(getPropertyOverrides(), toStart, true));
      List<String> commands = new ArrayList<>();
      for (ServiceStatus service : launchResponse.getServices()) {
        List<String> command = service.getLaunchCommand();
        // Services without a launch command are logged and skipped, so the output can hold fewer
        // lines than services.
        if (command == null || command.isEmpty()) {
          log.error("No command generated for " + service.getServiceName());
          continue;
        }

        List<String> envVars = new ArrayList<>();
        List<String> cmdAndArgs = new ArrayList<>();

        // Leading NAME=value entries are environment variables
        boolean envFlag = true;
        // Example: [A=1, B=2, java, -Dk=v] gives envVars [A=1, B=2] and cmdAndArgs [java, -Dk=v];
        // once a token without '=' is seen, later tokens containing '=' stay arguments.
        for (String cmdStr : command) {
          if (envFlag) {
            if (cmdStr.contains("=")) envVars.add(cmdStr);
            else envFlag = false;
          }
          if (!envFlag) cmdAndArgs.add(cmdStr);
        }

        // With no environment entries this is empty, so the line then starts with the space added
        // before the command.
        String result = Joiner.on(" ").join(envVars);

        // Render command and args properly
        CommandLine commandLine = new CommandLine(cmdAndArgs.get(0));
        // Arguments go through commons-exec CommandLine so that its toStrings output quotes
        // arguments as that library does.
        if (cmdAndArgs.size() > 1) commandLine.addArguments(cmdAndArgs.subList(1, cmdAndArgs.size()).toArray(new String[0]));

        result += " " + Joiner.on(" ").join(commandLine.toStrings());
        commands.add(result);
      }

      // Without -o the commands go to standard output, one per line; with -o they replace the
      // file's contents in UTF-8, and a write failure is only logged.
      if (file == null) System.out.println(Joiner.on("\n").join(commands));
      else {
        try (FileOutputStream out = new FileOutputStream(new File(file))) {
          IOUtils.write(Joiner.on("\n").join(commands), out, "UTF-8");
        } catch (IOException e) {
          log.error("Could not write output to file '" + file + "': " + e.getMessage());
        }
      }
    } else {
      List<String> toStart;
      // An "agent" entry is taken out of the list and launched on the local agent before anything
      // else, and the other services wait until it reports success.
      if (serviceNames.contains("agent")) {
        serviceNames.remove("agent");
        // startup agent
        LaunchResponse agentResponse = getAgent(true)
            .launch(new LaunchRequest(getPropertyOverrides(), Collections.singletonList("agent")));
        try {
          // Blocks on a LaunchFuture over the local agent and this response; an unsuccessful
          // result logs the agent's error and returns without starting the other services.
          if (new LaunchFuture(getAgent(true), agentResponse, 5000, 5, TimeUnit.MINUTES)
              .get().isSuccessful()) {
            if (agentResponse.getServices() != null && agentResponse.getServices().size() >= 1) {
              ServiceStatus serviceStatus = agentResponse.getServices().get(0);
              log.info("Successfully started " + serviceStatus.getServiceName() + " on port " + serviceStatus.getConfig().getPort()
                  + " (process ID " + serviceStatus.getPid() + ")");
            }
          } else {
            log.error("Error starting agent process: " + agentResponse.getErrorMessage() + " (error code " + agentResponse.getErrorCode() + ")");
            return;
          }
        } catch (InterruptedException e) {
          // Interruption here returns quietly, whereas interruption in the service loop below is
          // rethrown.
          log.info("Interrupted, aborting. Agent may still be starting.");
          return;
        } catch (ExecutionException e) {
          throw new RuntimeException("Error starting agent process: " + e.getMessage(), e);
        }

        // if all we needed to start was the agent, then return
        if (serviceNames.isEmpty()) return;
        else
          toStart = getServicesToStart(!shouldRunInAgent(), getPropertyOverrides(), serviceNames);
      } else {
        // The local flag is the negation of shouldRunInAgent, the same choice startAndWatch makes
        // for each launch.
        toStart = getServicesToStart(!shouldRunInAgent(), getPropertyOverrides(), serviceNames);
      }

      // Nothing resolved means nothing to start, and no message is printed.
      if (toStart.isEmpty()) return;


      // Tracks the service being started so that interruption and failure messages can name it.
      String lastServiceName = "(unknown)";
      final List<LaunchConfig> startedServices = new ArrayList<>(toStart.size());
      try {
        for (String serviceName : toStart) {
          lastServiceName = serviceName;
          // An empty result means the agent reported the service already running, so it is not
          // counted as started and gives no URL message.
          Optional<LaunchConfig> config = startAndWatch(serviceName);
          config.ifPresent(startedServices::add);
        }
      } catch (InterruptedException e) {
        throw new InterruptedException("Interrupted while starting " + lastServiceName +
            ", aborting. Some services may still be starting, and started services are not automatically stopped.");
      } catch (ExecutionException e) {
        // Example: an agent error from startAndWatch carries a cause whose message is "", so
        // isNotEmpty is false and the agent's message from e.getMessage() is used; an exception
        // thrown by the launch call itself supplies its own message as the cause.
        String message = e.getCause() != null && StringUtils.isNotEmpty(e.getCause().getMessage()) ? e.getCause().getMessage() : e.getMessage();
        throw new RuntimeException("Error starting " + lastServiceName + ": " + message, e);
      }

      // If the proxy was started, report where Fusion is available
      final Optional<LaunchConfig> launchConfig = startedServices.stream().filter(lc -> lc.getId().equals(SERVICE_TO_NOTIFY_FOR)).findAny();
      launchConfig.ifPresent(c -> log.info("Ixsadex Fusion is now available at " + getURL((JettyLaunchConfig) c)));
    }
  }

  @VisibleForTesting
  protected boolean dryRunLocal() {
    // A dry run resolves services locally when no agent is running or when noAgent is set.
    return !isAgentRunning() || noAgent;
  }

  private String getURL(JettyLaunchConfig c) {
    String scheme;
    if(c.hasSsl()) {
      scheme = "https";
    } else {
      scheme = "http";
    }
    return scheme + "://" + c.getAddress() + ":" + c.getPort();
  }

  protected List<String> getServicesToStart(boolean local, Map<String, String> propertyOverrides, List<String> serviceNames) {
    return ServiceUtil.getServices(serviceNames, configuration);
  }

  /**
   * Launches one service on the thread pool and polls its future every FEEDBACK_SECONDS, calling
   * checkInterrupted before each wait and printing a dot after each timeout. It returns the
   * started service's launch config, or empty when the agent reports the service already running,
   * and throws ExecutionException for any other failure.
   */
  private Optional<LaunchConfig> startAndWatch(String serviceName) throws InterruptedException, ExecutionException {
    if (session.getConsole() != null) session.getConsole().print("Starting " + serviceName);
    else log.info("Starting {} ", serviceName);
    final ListenableFuture<LaunchResponse> responseFuture = threadPool
        .submit(() -> getAgent(!shouldRunInAgent())
              .launch(new LaunchRequest(getPropertyOverrides(), Collections.singletonList(serviceName))));

    boolean cont = true;
    while (cont) {
      checkInterrupted();
      try {
        LaunchResponse response = responseFuture.get(FEEDBACK_SECONDS, TimeUnit.SECONDS);
        // Ends the line of progress dots before the result is reported.
        System.out.println();
        cont = false;
        if (response.isSuccessful()) {
          log.info("Successfully started " + serviceName + " on port " + response.getServices().get(0).getConfig().getPort()
              + " (process ID " + response.getServices().get(0).getPid() + ")");
          return Optional.of(response.getServices().get(0).getConfig());
        } else {
          // A service that is already running is only reported, not treated as an error
          if (response.getErrorCode() != null && response.getErrorCode().equals(AgentImpl.ErrorCodes.ALREADY_RUNNING.ordinal())) {
            if (session.getConsole() != null) session.getConsole().println("\n" + serviceName + " is already running");
            else log.info(serviceName + " is already running");
            return Optional.empty();
          } else {
            // The agent's message becomes this exception's message, and the cause has an empty
            // message, which makes the caller fall back to that message.
            throw new ExecutionException(response.getErrorMessage(), new RuntimeException(""));
          }
        }
      } catch (TimeoutException e) {
        if (session.getConsole() != null) {
          session.getConsole().print(".");
          session.getConsole().flush();
        } else {
          System.out.print(".");
          System.out.flush();
        }
      }
    }

    return Optional.empty();
  }
}
