/*
 * Launches, adopts and stops services as plain operating-system processes described by a shell
 * launch config rather than through a JVM executor. The private getProcessExecutor builds the
 * zt-exec ProcessExecutor (working directory, environment, command and arguments), and
 * generateLaunchCommand, onLaunch and onAdopt all call it, so the preview and the real process get
 * the same command. onLaunch and onAdopt both hand the executor and the supervisor from the
 * supervision config to getService, differing only in the pid. Stopping goes through
 * ShellSystemStopper, which can kill a whole Windows process tree before falling back to
 * ProcessServiceStopper.
 */
package com.ixsadex.apollo.launcher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.ixsadex.apollo.agent.config.ConfigUtil;
import com.ixsadex.apollo.launcher.model.ShellLaunchConfig;
import com.ixsadex.apollo.supervisor.LocalFusionProcess;
import com.ixsadex.apollo.supervisor.Supervisor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.process.PidProcess;
import org.zeroturnaround.process.Processes;
import org.zeroturnaround.process.WindowsProcess;

/**
 * Base for any launchers that are not using the JVMExecutor but instead are just running
 * a shell.
 */
public abstract class AbstractShellLauncher<T extends ShellLaunchConfig> extends AbstractLauncher<T> {

    @Override
    public List<String> generateLaunchCommand(String serviceName, T config) {
        // The executor is built but never started, so the result is only a preview: the
        // environment entries the executor was given, as KEY=VALUE, followed by the command and
        // its arguments. For example, TZ "UTC", command "bin/run" and args "-a b" give [TZ=UTC,
        // bin/run, -a, b] on a non-Windows host.
        ProcessExecutor executor = getProcessExecutor(serviceName, config);
        List<String> res = new ArrayList<>();
        for (Map.Entry<String, String> entry : executor.getEnvironment().entrySet()) {
            // Null or empty values are skipped, so the preview never holds a bare "KEY=".
            if (StringUtils.isNotEmpty(entry.getValue())) {
                res.add(entry.getKey() + "=" + entry.getValue());
            }
        }
        res.addAll(executor.getCommand());
        return res;
    }

    @Override
    protected LocalFusionProcess onLaunch(String serviceName, T config, File configFileLocation) {
        ProcessExecutor executor = getProcessExecutor(serviceName, config);
        Supervisor supervisor = getSupervisor(config.getSupervisionConfig());
        printCommand(executor);
        // Unlike onAdopt, no pid is passed here.
        return getService(serviceName, config, executor, null, supervisor);
    }

    @Override
    protected LocalFusionProcess onAdopt(String serviceName, T config) {
        // The executor is still built when adopting, so the adopted service carries the same
        // command as a freshly launched one.
        Integer pid = readPidToAdopt(config);
        ProcessExecutor executor = getProcessExecutor(serviceName, config);
        Supervisor supervisor = getSupervisor(config.getSupervisionConfig());
        return getService(serviceName, config, executor, pid, supervisor);
    }

    private ProcessExecutor getProcessExecutor(String serviceName, T config) {
        ObjectMapper mapper = getApplication().getObjectMapper();
        ProcessExecutor executor = new ProcessExecutor();

        // The configured home directory is the working directory, so relative paths in the command
        // arguments resolve against it.
        executor.directory(new File(config.getFusionDirectories().getFusionHome()));

        if (config.getEnvironmentVariables() != null) {
            // The config's environment variables are converted to a map under the key "envVars";
            // with none configured this step is skipped.
            executor.environment(ConfigUtil.getAsMap(mapper, "envVars", config.getEnvironmentVariables()));
        }
        if (config.isDestroyOnAgentExit()) {
            // zt-exec registers a JVM shutdown hook here, so the child is destroyed when the
            // agent's own JVM exits.
            executor.destroyOnExit();
        }
        if (StringUtils.isNotBlank(config.getTimezone())) {
            // Set after the envVars map, so a configured timezone overrides any TZ given there;
            // surrounding whitespace is trimmed.
            executor.environment("TZ", config.getTimezone().trim());
        }

        String command = config.getCommand();
        // Only on Windows is a relative command joined onto the home directory, for example
        // "bin\start.cmd" becomes "<home>\bin\start.cmd"; elsewhere the command is used exactly as
        // configured.
        if (SystemUtils.IS_OS_WINDOWS) {
            // if not absolute, make a path with Fusion Home where the file would be
            if (!Paths.get(command).isAbsolute()) {
                command = Paths.get(config.getFusionDirectories().getFusionHome(), command).toString();
            }
        }

        List<String> commandWithArgs = new ArrayList<>();
        commandWithArgs.add(command);
        if (StringUtils.isNotBlank(config.getArgs())) {
            // Arguments are split on runs of whitespace with no quoting, so "-Xmx1g   -Dx=y"
            // yields two arguments and an argument containing spaces cannot be expressed.
            for (String arg : config.getArgs().split("\\s+")) {
                commandWithArgs.add(arg);
            }
        }
        // extraArgs follow args and are split the same way.
        if (StringUtils.isNotBlank(config.getExtraArgs())) {
            for (String arg : config.getExtraArgs().split("\\s+")) {
                commandWithArgs.add(arg);
            }
        }
        executor.command(commandWithArgs);
        return executor;
    }

    protected void printCommand(ProcessExecutor executor) {
        log.info("Starting system process with command: " + Joiner.on(' ').join(executor.getCommand()));
    }

    @Override
    protected ServiceStopper getServiceStopper(T config) {
        return new ShellSystemStopper(config);
    }

    /**
     * Stopper that adds Windows process-tree killing on top of the standard pid-based stop.
     */
    private class ShellSystemStopper extends ProcessServiceStopper {
        private final T config;

        public ShellSystemStopper(T config) {
            this.config = config;
        }

        @Override
        public boolean stop(LocalFusionProcess localRunningService) throws IOException, InterruptedException {
            // Short-circuits: when the tree kill already handled the process, super.stop is not
            // called.
            return stopChildrenIfApplicable(localRunningService.getPid()) || super.stop(localRunningService);
        }

        @Override
        public boolean stop(int pid) throws IOException, InterruptedException {
            return stopChildrenIfApplicable(Optional.of(pid)) || super.stop(pid);
        }

        /**
         * Returns true only when a pid is present, the config asks to kill children and the pid
         * maps to a WindowsProcess, which is what zt-process returns on Windows; otherwise the
         * caller falls back to the normal stop.
         */
        private boolean stopChildrenIfApplicable(Optional<Integer> pid) throws IOException, InterruptedException {
            if (pid.isPresent()) {
                PidProcess process = Processes.newPidProcess(pid.get());
                if (config.killChildrenOnStop() && process instanceof WindowsProcess) {
                    log.info("Setting setIncludeChildren for Windows process");
                    ((WindowsProcess) process).setIncludeChildren(true);
                    // With setIncludeChildren on, stopProcess takes down the child processes the
                    // shell spawned as well as the shell itself.
                    stopProcess(process);
                    return true;
                }
            }
            return false;
        }
    }
}
