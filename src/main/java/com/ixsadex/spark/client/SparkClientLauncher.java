/*
 * Runs a custom Spark job as a separate process through a FusionSparkLauncher on a pooled executor
 * and returns a response that tracks it. submitJob prepares a work directory, checks that the job
 * is a CustomSparkJob, builds a launcher from the factory and submits a SparkLauncherCallable to
 * the executor service. The resulting future and the callable are wrapped together in
 * SparkLauncherResponseImpl. The callable starts the process, waits for it to exit, reads its
 * output and error logs and records a job state. For the spark-shell resource it also scans the
 * output for error signatures. The response reads the callable's state and the future's result to
 * report status, and it cancels a job by forcibly destroying the process.
 */
package com.ixsadex.spark.client;

import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.ListenableFuture;
import com.ixsadex.apollo.common.models.jobs.JobExecutionError;
import com.ixsadex.apollo.common.models.jobs.JobExecutionErrorView;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.service.spark.SparkErrors;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.apollo.spark.SparkJobStatus;
import com.ixsadex.spark.SparkUtil;
import com.ixsadex.spark.cluster.SparkMasterLocator;
import com.ixsadex.spark.conf.SparkDriverConfiguration;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.CustomSparkJobConfig;
import com.ixsadex.spark.job.custom.CustomSparkJob;
import com.ixsadex.spark.util.SparkShellSupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.exec.ShutdownHookProcessDestroyer;
import org.apache.commons.io.FileUtils;
import org.apache.spark.launcher.FusionSparkLauncher;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.zeroturnaround.process.ProcessUtil;
import org.zeroturnaround.process.Processes;

/**
 * Launches a custom Spark job. Uses SparkLauncher under the hood
 */
public class SparkClientLauncher extends AbstractLaunchingSparkClient {
    private static final Logger log = LoggerFactory.getLogger(SparkClientLauncher.class);
    private final SparkLauncherFactory sparkLauncherFactory;

    @Inject
    public SparkClientLauncher(SparkDriverConfiguration sparkConfiguration,
                               SparkMasterLocator sparkMasterLocator,
                               DefaultExecutorComponent executorComponent,
                               CuratorComponent curatorComponent,
                               SparkLauncherFactory sparkLauncherFactory) {
        super(executorComponent, sparkConfiguration, curatorComponent, sparkMasterLocator, Suppliers.ofInstance(1));
        this.sparkLauncherFactory = sparkLauncherFactory;
    }

    @Override
    public int getExecutorPoolSize() {
        // The pool size comes from configuration and defaults to 1 when the key is absent.
        return (config.getConfiguration().getInt("fusion.spark.max.launcher.jobs", 1));
    }

    @Override
    public <SC extends SparkJobConfig> SparkResponse submitJob(final SparkJob<SC> job) {
        // Each submission gets a fresh work directory path, stored in the inherited sparkWorkDir
        // field and read again below.
        sparkWorkDir = prepareWorkDir();
        // The MDC values only label log lines written on this thread during submission; the
        // finally block removes them so they don't leak onto later work on the same thread.
        SparkUtil.fillMDCProperties(job, SparkUtil.DEFAULT_API_SERVICE_MDC_VALUE, config.getAppHostname());
        MDC.put(SparkUtil.HOSTNAME_MDC_KEY, config.getAppHostname());
        try {
            // The check runs inside the try, so the MDC is still cleared when this exception is
            // thrown.
            if (!(job instanceof CustomSparkJob)) {
                throw new IllegalArgumentException("Expected custom spark job but got " + job.getClass() + ".");
            }

            CustomSparkJob customJob = (CustomSparkJob) job;
            CustomSparkJobConfig sparkJobConfig = customJob.getJobConfig();

            final File launcherWorkDir = Paths
                    .get(sparkWorkDir)
                    .toFile();
            // The result of mkdir is ignored, so an existing directory is reused; deleteOnExit
            // removes it at JVM exit only if it is empty by then.
            launcherWorkDir.mkdir();
            launcherWorkDir.deleteOnExit();
            final FusionSparkLauncher launcher = sparkLauncherFactory.createSparkLauncher(
                    launcherWorkDir.getAbsolutePath(), launcherWorkDir, sparkJobConfig);


            SparkLauncherCallable launcherCallable = new SparkLauncherCallable(launcher, launcherWorkDir, customJob, config, customJob.getJobConfig());
            // The callable runs on an executor thread, so this method returns at once without
            // waiting for the Spark process.
            ListenableFuture<Map<String, String> > listenableFuture = getExecutorService().submit(launcherCallable);
            return new SparkLauncherResponseImpl(listenableFuture, launcherCallable, job.getJobRunId());
        } finally {
            SparkUtil.removeMDCProperties();
        }
    }


    @Override
    protected String getThreadPrefix() {
        return "spark-launcher-job";
    }

    @Override
    public void close() throws IOException {
        log.info("Closing " + this);
        // With no executor there is nothing to stop; otherwise running callables are interrupted
        // and queued ones are dropped.
        if (executingJobs != null) {
            executingJobs.shutdownNow();
            workQueue.clear();
        }
    }

    /**
     * Owns one launched process for its whole life: call runs on the executor, while stop, kill
     * and getJobState are called from the response, possibly on other threads.
     */
    public static class SparkLauncherCallable implements Callable<Map<String, String> > {
        private final FusionSparkLauncher launcher;
        private File launchWorkDir;
        private Instant startTime;
        public SparkJob job;
        public SparkDriverConfiguration config;
        /**
         * Volatile because call writes it on the executor thread and stop or kill read it from the
         * cancelling thread.
         */
        private volatile Process process;
        private SparkJobStatus.State jobState = SparkJobStatus.State.idle;
        private CustomSparkJobConfig customSparkJobConfig;
        /**
         * Matches Scala REPL compile errors such as "<console>:12: error: not found: value x";
         * output is collapsed to one line before matching, so the group runs to the end of the
         * text.
         */
        private final Pattern errorInScriptRegex = Pattern.compile("(<console>:\\d*:\\serror:\\s.*)");


        public SparkLauncherCallable(FusionSparkLauncher launcher, File launchWorkDir, SparkJob job, SparkDriverConfiguration config, CustomSparkJobConfig customSparkJobConfig) {
            this.launcher = launcher;
            this.launchWorkDir = launchWorkDir;
            this.job = job;
            this.config = config;
            this.customSparkJobConfig = customSparkJobConfig;
        }

        @Override
        public Map<String, String> call() throws Exception {
            setState(SparkJobStatus.State.idle);
            // A null hostname is passed here, and the hostname key is set explicitly on the next
            // line.
            SparkUtil.fillMDCProperties(job, SparkUtil.DEFAULT_API_SERVICE_MDC_VALUE, null);
            MDC.put(SparkUtil.HOSTNAME_MDC_KEY, config.getAppHostname());

            // The destroyer's JVM shutdown hook kills the child process if the JVM exits while it
            // is registered; the finally block deregisters it.
            final ShutdownHookProcessDestroyer destroyer = new ShutdownHookProcessDestroyer();

            try {

                log.info("Launching Spark job {} using SparkLauncher", job.getJobConfig().getId());
                startTime = Instant.now();
                int ec;
                process = launcher.launch();

                Map<String, String> output;

                if (process != null) {
                    destroyer.add(process);

                    // When waitFor throws, the state becomes error, but while the process is still
                    // alive the loop sets it back to running, so an error state set here persists
                    // only once the process has exited.
                    while (process.isAlive()) {
                        try {
                            setState(SparkJobStatus.State.running);
                            process.waitFor();
                        } catch (Exception e) {
                            log.warn("Exception waiting for process to exit. {}", e);
                            setState(SparkJobStatus.State.error);
                        }
                    }

                    // The logs are read after the process exits, so they hold its complete output.
                    output = getOutputFromFile();
                    try {
                        ec = process.exitValue();
                    } catch (Exception e) {
                        log.warn("Exception getting process exit code, assuming failure.", e);
                        // When no exit code can be obtained, the job counts as failed.
                        ec = 1;
                    }

                    // For spark-shell the exit code alone is not enough, so checkForErrors also
                    // inspects the output; the code travels in the map under "ec", and the new map
                    // built by checkForErrors is what gets returned.
                    if (customSparkJobConfig.getResourceName().equals("spark-shell")) {
                        output.put("ec",  String.valueOf(ec));
                        Map<String, String> processedOut = checkForErrors(output);
                        if (processedOut.containsKey("state") && processedOut.get("state").equals("error")) {
                            setState(SparkJobStatus.State.error);
                        } else {
                            setState(SparkJobStatus.State.finished);
                        }

                        output.remove("ec");

                        return processedOut;
                    } else {
                        // For other resources the raw output and stderr are returned as they are,
                        // and only the exit code decides the state.
                        if (ec == 0) {
                            setState(SparkJobStatus.State.finished);
                        } else {
                            setState(SparkJobStatus.State.error);
                            log.warn("Spark launcher process exited with code: {}", ec);
                        }
                    }
                } else {
                    // A launch that returned no process still yields whatever the log files hold,
                    // but it is marked as an error.
                    output = getOutputFromFile();
                    setState(SparkJobStatus.State.error);
                }

                return output;
            } finally {
                SparkUtil.removeMDCProperties();
                if (process != null) {
                    destroyer.remove(process);
                }

                // Failures to delete the directory are only logged, so the job result is still
                // returned.
                if (customSparkJobConfig.deleteOnExit() && launchWorkDir.exists()) {
                    try {
                        FileUtils.forceDelete(launchWorkDir);
                    } catch(Exception e) {
                        log.error("Error deleting launcher dir {}. Exception: {}", launchWorkDir, e.getMessage());
                    }
                }
            }
        }

        /**
         * stop and kill do the same thing: they destroy the process forcibly and wait up to 10
         * seconds, throwing TimeoutException if it is still alive. Both do nothing if no process
         * was launched.
         */
        public void stop() throws InterruptedException, TimeoutException, IOException {
            if (process != null) {
                ProcessUtil.destroyForcefullyAndWait(Processes.newJavaProcess(process), 10, TimeUnit.SECONDS);
            }
        }


        public void kill() throws InterruptedException, TimeoutException, IOException {
            if (process != null) {
                ProcessUtil.destroyForcefullyAndWait(Processes.newJavaProcess(process), 10, TimeUnit.SECONDS);
            }
        }

        private void setState(SparkJobStatus.State state) {
            jobState = state;
        }

        public SparkJobStatus.State getJobState() {
            return jobState;
        }

        /**
         * Returns whole seconds since launch, or 0 before the process has started.
         */
        long getTimePassed() {
            long timePassed = 0;
            if (startTime != null) {
                timePassed = startTime.until(Instant.now(), ChronoUnit.SECONDS);
            }
            return timePassed;
        }

        /**
         * Builds a new map that always holds resultCode. On success it adds the trimmed output; on
         * failure it adds error, state "error" and stderr. The checks run in order: a Spark job
         * abort, then a shell usage rejection, then a script error, a nonzero exit or a missing
         * SUCCESS suffix.
         */
        private Map<String, String> checkForErrors(Map<String, String> stdout) {
            Map<String, String> result = new HashMap<>();

            String output = stdout.get("output");
            // The two replace calls match a literal backslash followed by r or n, not real line
            // breaks. Real CR and LF characters are folded by the whitespace collapse, so "a\n b"
            // with a real newline becomes "a b".
            output = output.replace("\\r", " ").replace("\\n", " ").replaceAll("\\s+", " ").trim();
            int exitCode = Integer.parseInt(stdout.get("ec"));

            if (output.indexOf("org.apache.spark.SparkException: Job aborted due to") != -1) {
                log.error("Custom script job " + customSparkJobConfig.getId() + " failed due to: " + output + "; took: " + getTimePassed() + " secs.");
                // A failure never reports code 0: exit code 0 becomes "1", and any other code,
                // such as 137, is kept.
                result.put("resultCode", exitCode == 0 ? "1" : String.valueOf(exitCode));
                result.put("error", output);
                result.put("state", "error");
            } else if (output.indexOf("usage: ") != -1 && output.indexOf("scala> :quit") != -1) {
                int usageAt = output.indexOf("usage:");
                int welcomeAt = output.indexOf("Welcome to");
                String cause = "Spark shell rejected the command-line args due to: ";
                // The cause is the text from "usage:" up to "Welcome to" if that banner appears,
                // and otherwise runs to the end of the output.
                cause += (welcomeAt != -1) ? output.substring(usageAt, welcomeAt) : output.substring(usageAt);
                log.error("Custom script job " + customSparkJobConfig.getId() + " failed due to: " + cause + "; took: " + getTimePassed() + " secs. Args passed to Spark shell: " + customSparkJobConfig.getSubmitArgs());
                result.put("resultCode", exitCode == 0 ? "1" : String.valueOf(exitCode));
                cause += "; args: " + customSparkJobConfig.getSubmitArgs();
                result.put("error", cause);
                result.put("state", "error");
            } else {
                // check the output for an error in the script even if the java process exited with code 0
                boolean hasErrorInScript = false;
                Matcher errorInScript = errorInScriptRegex.matcher(output);
                hasErrorInScript = errorInScript.find();

                if (hasErrorInScript || exitCode != 0 || !output.endsWith("SUCCESS")) {
                    // The logged cause is the first console error if one was found; otherwise it
                    // is the output, cut to 1000 characters plus " ..." when longer.
                    String cause = hasErrorInScript ? errorInScript.group(0) : (output.length() < 1000) ? output : output.substring(0, 1000) + " ...";
                    if (cause.endsWith("SUCCESS")) {
                        // 7 is the length of "SUCCESS".
                        cause = cause.substring(0, cause.length() - 7);
                    }

                    log.error("Custom script job '" + customSparkJobConfig.getId() + "' failed due to: " + cause + "; took: " + getTimePassed() + " secs.");
                    result.put("resultCode", exitCode == 0 ? "1" : String.valueOf(exitCode));

                    if (output.endsWith("SUCCESS")) {
                        output = output.substring(0, output.length() - 7);
                    }

                    // The error entry holds the full output without the suffix, not the truncated
                    // cause, which is only logged.
                    result.put("error", output);
                    result.put("state", "error");
                } else {
                    log.info("Custom script job " + customSparkJobConfig.getId()
                            + " completed successfully; took: " + getTimePassed() + " secs.");
                    result.put("resultCode", "0");

                    // strip off everything before the output marker
                    String marker = SparkShellSupport.RUNNING_MARKER();
                    int idx = output.indexOf(marker);
                    // Everything up to and including the marker is dropped, but only when text
                    // follows it. With the marker at index 10, a marker length of 5 and an output
                    // length of 30, the output becomes substring(15).
                    if (idx != -1 && output.length() > (idx + marker.length())) {
                        output = output.substring((idx + marker.length()));
                    }

                    if (output.endsWith("SUCCESS")) {
                        output = output.substring(0, output.length() - 7);
                    }
                    result.put("output", output);
                }
            }

            // stderr is attached only to failed results.
            if (result.containsKey("state") && result.get("state").equals("error")) {
                result.put("stderr", stdout.get("stderr"));
            }

            return result;
        }

        private Map<String, String> getOutputFromFile() throws IOException {
            // A missing or unreadable log file throws IOException out of call, which makes the
            // future fail.
            String output = FileUtils.readFileToString(launcher.getOutputLog(), "UTF-8");
            String error = FileUtils.readFileToString(launcher.getErrorLog(), "UTF-8");
            Map<String, String> results = new HashMap<>();
            results.put("output", output);
            results.put("stderr", error);
            return results;
        }
    }

    public static class SparkLauncherResponseImpl implements SparkResponse {
        private final CustomSparkJobConfig jobConfig;
        private final ListenableFuture<Map<String, String>> future;
        private final SparkLauncherCallable callable;
        private final String jobRunId;
        private final String hostname;
        /**
         * Set only when stop succeeds; it is independent of the future's own cancellation.
         */
        private boolean cancelled = false;

        public SparkLauncherResponseImpl(ListenableFuture<Map<String, String>> future,
                                         SparkLauncherCallable callable, String jobRunId) {
            this.future = future;
            this.callable = callable;
            this.jobRunId = jobRunId;
            this.jobConfig = callable.customSparkJobConfig;
            this.hostname = callable.config.getAppHostname();
        }

        @Override
        public String getId() {
            return jobRunId;
        }

        @Override
        public SparkJobStatus getStatus() {
            // cancel on this response destroys the process but does not cancel the future, so this
            // branch is reached only when the future itself was cancelled.
            if (future.isCancelled()) {
                return new SparkJobStatus(SparkJobStatus.State.cancelled, jobRunId, jobConfig, hostname, null);
            } else if (future.isDone()) {
                try {
                    // A finished future reports the state call recorded, together with the mapped
                    // result.
                    return new SparkJobStatus(callable.getJobState(), jobRunId, jobConfig, hostname, get());
                } catch (Throwable t) {
                    // If get throws, the status falls back to error, with an execution error
                    // extracted from the throwable or, failing that, a generic one built from its
                    // message.
                    final FusionResource jobResource = FusionResource.spark(jobConfig.getId());
                    return new SparkJobStatus(SparkJobStatus.State.error, jobRunId, jobConfig, hostname,
                            new SparkJobResult(jobConfig.getId(), jobRunId, null,
                                    JobExecutionError.extractJobExecutionError(jobResource, jobRunId, t).orElse(
                                            new JobExecutionError(jobResource, jobRunId, SparkErrors.JobExecutionError,
                                                    JobExecutionErrorView.getMessage(t)))));

                }
            } else {
                // While the job runs, the callable's live state is reported without a result.
                return new SparkJobStatus(callable.getJobState(), jobRunId, jobConfig, hostname, null);
            }
        }

        @Override
        public void addListener(Runnable listener, Executor executor) {
            future.addListener(listener, executor);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // kill is tried only if stop throws, and cancel returns true whatever the outcome.
            try {
                callable.stop();
                cancelled = true;
            } catch (Exception e) {
                log.warn("Exception stopping launched Spark process. Exception: {}", e);
                log.warn("Killing Spark application");
                try {
                    callable.kill();
                } catch (Exception e1) {
                    log.warn("Exception killing launched Spark process. Exception: {}", e1);
                }
            }
            return true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean isDone() {
            return future.isDone();
        }

        @Override
        public SparkJobResult get() throws InterruptedException, ExecutionException {
            // A cancelled future yields a synthetic "Job cancelled" error result instead of
            // calling future.get.
            if (future.isCancelled()) {
                final String jobId = callable.job.getJobConfig().getId();
                final String jobRunId = callable.job.getJobRunId();
                return new SparkJobResult(jobId, jobRunId, null,
                        new JobExecutionError(FusionResource.spark(jobId), jobRunId,
                                SparkErrors.JobExecutionError, "Job cancelled"));
            }
            final Map<String, String> map = future.get();
            return toSparkJobResult(map);
        }

        private SparkJobResult toSparkJobResult(final Map<String, String> map) {
            // Each map entry, such as output, error, resultCode or state, becomes an additional
            // property of the result.
            final SparkJobResult result = new SparkJobResult(callable.job.getJobConfig().getId(), callable.job.getJobRunId(), null);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                result.addAdditionalProperty(entry.getKey(), entry.getValue());
            }
            return result;
        }

        @Override
        public SparkJobResult get(long timeout, @NotNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // Unlike the untimed get, there is no cancelled check here, so a cancelled future
            // makes future.get throw CancellationException.
            final Map<String, String> map = future.get(timeout, unit);
            return toSparkJobResult(map);
        }
    }


}
