/*
 * Launches Spark script jobs as spark-shell runs: each submitted script job becomes a shell
 * process that preloads a generated Scala file. submitJob prepares a work directory and stores it
 * in the sparkWorkDir field. convertToCustomSparkJobConfig then builds the launch settings from
 * that field, and writeScriptToFile and writeScriptScala render the user's script into a temp
 * .scala file inside it. The launcher callable runs on the inherited executor service, and the
 * caller gets a response wrapping its future. sanitizeIdForFileName turns job ids into the
 * file-name and app-name fragments used throughout.
 */
package com.ixsadex.spark.client;

import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.ListenableFuture;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.DefaultExecutorComponent;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.spark.SparkUtil;
import com.ixsadex.spark.cluster.SparkMasterLocator;
import com.ixsadex.spark.conf.SparkDriverConfiguration;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.CustomSparkJobConfig;
import com.ixsadex.spark.job.config.ScriptJobConfig;
import com.ixsadex.spark.job.script.ScriptSparkJob;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.spark.launcher.FusionSparkLauncher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkClientScriptedLauncher extends AbstractLaunchingSparkClient {
    private static final Logger log = LoggerFactory.getLogger(SparkClientScriptedLauncher.class);

    private final SparkLauncherFactory sparkLauncherFactory;

    /**
     * Shell options with these keys are dropped with a warning instead of being passed through.
     * The class is fixed to CLASS_NAME, and -i is appended later with the generated script path.
     */
    private static final Set<String> excludeFromOptions = new HashSet<>(Arrays.asList(
            "--master", "--class", "--name", "-i", "--jars", "--conf"
    ));

    public static final String RESOURCE_NAME = "spark-shell";
    public static final String CLASS_NAME = "org.apache.spark.repl.Main";

    @Inject
    public SparkClientScriptedLauncher(
            SparkDriverConfiguration sparkConfiguration,
            SparkMasterLocator sparkMasterLocator,
            DefaultExecutorComponent executorComponent,
            CuratorComponent curatorComponent,
            SparkLauncherFactory sparkLauncherFactory) {
        super(executorComponent, sparkConfiguration, curatorComponent, sparkMasterLocator, Suppliers.ofInstance(1));
        this.sparkLauncherFactory = sparkLauncherFactory;
    }

    @Override
    public int getExecutorPoolSize() {
        // Maximum concurrent launcher jobs comes from fusion.spark.max.launcher.jobs and falls
        // back to 1 when unset.
        return config.getConfiguration().getInt("fusion.spark.max.launcher.jobs", 1);
    }

    @Override
    public <SC extends SparkJobConfig> SparkClient.SparkResponse submitJob(SparkJob<SC> job) {
        try {
            // Only ScriptSparkJob is accepted; any other job type fails here before a work
            // directory or launcher is created.
            if (job instanceof ScriptSparkJob == false)
                throw new IllegalArgumentException("Expected script spark job but got " + job.getClass() + ".");

            ScriptSparkJob scriptJob = (ScriptSparkJob)job;
            ScriptJobConfig scriptJobConfig = scriptJob.getJobConfig();

            String sanitizedJobId = sanitizeIdForFileName(scriptJobConfig.getId());
            // The app name combines the sanitized id with a formatted current time, so repeated
            // runs of one job get distinct names.
            String appName = "Fusion-scripted-"+sanitizedJobId+"-"+ DateUtils.simpleFormat(System.currentTimeMillis());

            // This must run before the conversion below, because convertToCustomSparkJobConfig and
            // writeScriptToFile both read the sparkWorkDir field for the script location, the
            // warehouse dir and SPARK_LOCAL_DIRS.
            sparkWorkDir = prepareWorkDir();
            File launcherWorkDir = Paths.get(sparkWorkDir).toFile();
            launcherWorkDir.mkdir();
            launcherWorkDir.deleteOnExit();

            // for scripted jobs, there's some more work to configure the Spark options
            CustomSparkJobConfig customSparkJobConfig = convertToCustomSparkJobConfig(scriptJobConfig, scriptJob);
            FusionSparkLauncher launcher = sparkLauncherFactory.createSparkLauncher(appName, launcherWorkDir, customSparkJobConfig);

            SparkClientLauncher.SparkLauncherCallable launcherCallable = new SparkClientLauncher.SparkLauncherCallable(launcher, launcherWorkDir, scriptJob, config, customSparkJobConfig);
            // The launch runs asynchronously; submitJob returns as soon as the callable is queued,
            // and the response exposes the future and callable for status and results.
            ListenableFuture<Map<String, String>> listenableFuture = getExecutorService().submit(launcherCallable);

            return new SparkClientLauncher.SparkLauncherResponseImpl(listenableFuture, launcherCallable, job.getJobRunId());
        } finally {
            // Runs on both normal return and exception, so MDC properties are removed from the
            // calling thread either way.
            SparkUtil.removeMDCProperties();
        }
    }


    @Override
    public void close() throws IOException {
        log.info("Closing " + this);
        if (executingJobs != null) {
            // shutdownNow interrupts launcher tasks that are already running, and clearing
            // workQueue drops tasks still waiting, so nothing queued starts after close.
            executingJobs.shutdownNow();
            workQueue.clear();
        }
    }

    private CustomSparkJobConfig convertToCustomSparkJobConfig(ScriptJobConfig scriptJobConfig, ScriptSparkJob scriptJob) {
        String sanitizedJobId = sanitizeIdForFileName(scriptJobConfig.getId());
        String sparkMasterUrl = sparkMasterLocator.getMasterURL();
        log.info("Found master URL as " + sparkMasterUrl);

        // Writing the script first means the shell arguments below can reference its absolute
        // path.
        String pathToCustomScript = writeScriptToFile(scriptJobConfig, scriptJob);

        List<String> submitArgs = new ArrayList<>();
        for (KeyValue option : scriptJobConfig.getShellOptions()) {
            String key = option.getKey();
            if (excludeFromOptions.contains(key)) {
                if ("--conf".equals(key)) {
                    log.warn("Pass additional Spark configuration properties using the sparkConfig object in your job config instead of shellOptions!");
                } else {
                    log.warn("Setting the " + key + " option for custom script jobs is not supported!");
                }
                continue;
            }

            String optionValue = option.getValue();
            // Options with a null value are skipped entirely, key included, so a flag-style option
            // without a value is never passed.
            if (optionValue != null) {
                log.info("Adding " + key + " " + optionValue + " to launch parameters.");
                submitArgs.add(option.getKey());
                submitArgs.add(option.getValue());
            }
        }
        // -i is always the last argument pair, which makes the shell load the generated script on
        // start-up.
        submitArgs.add("-i");
        submitArgs.add(pathToCustomScript);

        // only config starting with spark.* are treated as Spark conf
        List<KeyValue> sparkConfig =  new ArrayList();
        for (KeyValue keyValue : scriptJobConfig.getSparkConfig()) {
            // User sparkConfig entries without the spark. prefix are silently dropped, e.g.
            // "executor.memory" is ignored while "spark.executor.memory" is kept.
            if (keyValue.key.startsWith("spark."))
                sparkConfig.add(keyValue);
        }
        // These two entries are added after the user's entries, so both pairs can appear in the
        // list when the user also sets these keys.
        sparkConfig.add(new KeyValue("spark.sql.warehouse.dir", sparkWorkDir));
        sparkConfig.add(new KeyValue("spark.driver.memory", config.sparkDriverMemory.get()));

        List<KeyValue> javaOptions = new ArrayList<>();
        javaOptions.add(new KeyValue("suffix", "scripted"));
        javaOptions.add(new KeyValue("scala.usejavacp", "true"));
        javaOptions.add(new KeyValue("SPARK_LOCAL_DIRS", sparkWorkDir));
        javaOptions.add(new KeyValue("fusion.job.id", sanitizedJobId));

        List<KeyValue> envOptions = new ArrayList<>();
        envOptions.add(new KeyValue("SPARK_SCALA_VERSION", "2.11"));
        // SPARK_SCALA_VERSION is placed before the user's env options, so a user entry with the
        // same key comes later in the list.
        envOptions.addAll(scriptJobConfig.getEnvOptions());

        CustomSparkJobConfig customSparkJobConfig = new CustomSparkJobConfig(
                sanitizedJobId, RESOURCE_NAME, sparkConfig, submitArgs, javaOptions,
                CLASS_NAME, true, Collections.EMPTY_LIST, Collections.EMPTY_LIST,
                true, envOptions);
        log.debug("Converted script job config {} to custom job config {}", scriptJobConfig, customSparkJobConfig);
        return customSparkJobConfig;
    }

    protected String writeScriptToFile(ScriptJobConfig scriptJobConfig, SparkJob job) {
        String pathToCustomScript = null;
        BufferedWriter writer = null;
        try {
            // Padding is needed because File.createTempFile rejects prefixes shorter than three
            // characters; for example, id "a" gives "a_", which is padded to "a__".
            String scriptFilePrefix = sanitizeIdForFileName(scriptJobConfig.getId())+"_";
            while (scriptFilePrefix.length() < 3)
                scriptFilePrefix += "_";
            File customScriptFile = File.createTempFile(scriptFilePrefix, ".scala", new File(sparkWorkDir));
            customScriptFile.deleteOnExit();
            pathToCustomScript = customScriptFile.getAbsolutePath();
            // The script is written explicitly as UTF-8, independent of the platform default
            // charset.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(customScriptFile), StandardCharsets.UTF_8.name()));
            writeScriptScala(writer, scriptJobConfig.getId(), scriptJobConfig.getScript(), job);
            writer.newLine();
            writer.flush();
        } catch (IOException ioExc) {
            // An IOException becomes an unchecked RuntimeException carrying the path, which is
            // still null if temp file creation itself failed.
            throw new RuntimeException("Failed to write custom script Scala file '"+pathToCustomScript+"' due to: "+ioExc, ioExc);
        } finally {
            if (writer != null) {
                try {
                    // The writer is closed in finally even on failure, and close errors are
                    // swallowed so they cannot mask the original exception.
                    writer.close();
                } catch (Exception ignore){}
            }
        }
        log.info("Wrote scala script for custom script job "+scriptJobConfig.getId()+" to: "+pathToCustomScript);
        return pathToCustomScript;
    }

    protected void writeScriptScala(BufferedWriter w, String scriptJobId, String customScript, SparkJob job) throws IOException {
        // A configured fusion.spark.script.template overrides the bundled template; only when it
        // is absent is the classpath resource read.
        String customScriptTemplate = config.getString("fusion.spark.script.template", null);
        if (customScriptTemplate == null) {
            // default is to use our template included on the classpath
            String resourcePath = "default_spark_script_job_template.txt";
            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            try {
                InputStream defaultTemplateIn = getClass().getClassLoader().getResourceAsStream(resourcePath);
                // A missing bundled resource surfaces as FileNotFoundException, which
                // writeScriptToFile wraps into a RuntimeException.
                if (defaultTemplateIn == null) {
                    throw new FileNotFoundException("Required resource '" + resourcePath + "' not found on the classpath!"
                            + " This file is needed to define a custom script job.");
                }

                br = new BufferedReader(new InputStreamReader(defaultTemplateIn, StandardCharsets.UTF_8));
                String lineSep = System.lineSeparator();
                String line;
                while ((line = br.readLine()) != null) {
                    // Each template line is re-terminated with the platform line separator, so the
                    // file's original line endings are not preserved.
                    sb.append(line).append(lineSep);
                }
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception ignore) {
                    }
                }
            }
            customScriptTemplate = sb.toString();
        }

        // ${SCRIPT} is substituted first, so any ${JOB_ID} or ${JOB_RUN_ID} text inside the user's
        // script is also replaced. ${JOB_ID} receives the raw job config id, not the sanitized
        // one.
        String customScalaScript = customScriptTemplate.replace("${SCRIPT}", customScript)
                .replace("${JOB_ID}", job.getJobConfig().getId())
                .replace("${JOB_RUN_ID}", job.getJobRunId());
        if (log.isDebugEnabled())
            log.debug("Created Scala for job "+scriptJobId+": "+customScalaScript);
        w.write(customScalaScript);
    }

    protected final String sanitizeIdForFileName(String name) {
        // replace all the runs of whitespace with underscore and trim leading / trailing whitespace
        String tmp = name.replaceAll("\\s+", "_").trim();
        // replace unwanted chars with underscore, allows for things like: "Hello-World!"
        StringBuilder sb = new StringBuilder();
        for (int i=0; i < tmp.length(); i++) {
            char ch = tmp.charAt(i);
            if (Character.isJavaIdentifierPart(ch)) {
                sb.append(ch);
            } else {
                sb.append('_');
            }
        }
        // Two passes of replacing "__" collapse runs of up to four underscores into one; for
        // example, "a____b" becomes "a__b" and then "a_b".
        String sanitized = sb.toString().toLowerCase(Locale.ENGLISH).replace("__", "_").replace("__", "_");
        // The length checks keep a lone "_" intact. Worked example: "  My Job " becomes
        // "_My_Job_", then "_my_job_", then "my_job_", then "my_job".
        if (sanitized.startsWith("_") && sanitized.length() > 1)
            sanitized = sanitized.substring(1);
        if (sanitized.endsWith("_") && sanitized.length() > 1)
            sanitized = sanitized.substring(0, sanitized.length()-1);
        return sanitized;
    }
}
