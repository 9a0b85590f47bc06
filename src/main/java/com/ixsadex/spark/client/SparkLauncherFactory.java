/*
 * Builds a Spark launcher for a user-supplied job. It assembles driver and executor system
 * properties and Spark config, then hands them to the inherited launcher builder. It then fetches
 * the job's main resource and any extra files from the blob service into a local plugins directory
 * and registers them on the launcher. The blob client arrives later through init, so any blob
 * fetch needs that readiness callback to have run first. Jar resources and the spark-shell name
 * need a main class; any other resource is handled as a Python app with extra py files.
 */
package com.ixsadex.spark.client;

import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.spark.SparkUtil;
import com.ixsadex.spark.cluster.SparkMasterLocator;
import com.ixsadex.spark.conf.SparkDriverConfiguration;
import com.ixsadex.spark.job.config.CustomSparkJobConfig;
import com.ixsadex.spark.worker.WorkerStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.spark.launcher.FusionSparkLauncher;

public class SparkLauncherFactory extends AbstractSparkLauncherFactory {

    /**
     * Cached blob file name built from base name, MD5 and extension; for example, job.jar with MD5
     * abc123 becomes job-md5-abc123.jar.
     */
    private static final String BLOB_NAME_PATTERN = "%s-md5-%s.%s";
    /**
     * Set by init rather than the constructor, so it is null until the readiness callback runs;
     * every blob metadata and content fetch goes through it.
     */
    private BlobClientResource blobClientResource;

    @Inject
    public SparkLauncherFactory(SparkDriverConfiguration sparkDriverConfiguration, CuratorComponent curatorComponent, CuratorConfiguration curatorConfiguration,
                                SparkClassPath sparkClassPath,  SparkMasterLocator sparkMasterLocator, WorkerStore workerStore) {
        super(sparkDriverConfiguration, curatorComponent, curatorConfiguration, sparkClassPath, sparkMasterLocator, workerStore);
    }

    /**
     * Readiness hook that supplies the blob client once it is available; it must run before any
     * job needs a blob fetched.
     */
    @WhenReady
    public void init(BlobClientResource blobClientResource) {
        this.blobClientResource = blobClientResource;
    }

    /**
     * Each call builds a fresh launcher. The job's java options seed both the driver and executor
     * property lists, so they appear in both, while the ZooKeeper and curator settings go to
     * executors only.
     */
    public FusionSparkLauncher createSparkLauncher(String appName, File launcherWorkDir, CustomSparkJobConfig sparkJobConfig) {
        // A configured path wins over the launcher log4j file under conf, and spark-shell jobs
        // replace either choice with the scripted log4j file.
        String log4jFile = config.getString("log4j.sparkDriverLauncher.configurationFile",
                SparkUtil.pathToConfigFile(fusionHome, "spark-driver-launcher-log4j2.xml", "conf").toAbsolutePath().toString());
        if (sparkJobConfig.getResourceName().equals("spark-shell")) {
           log4jFile = Paths.get(fusionHome, "conf", "spark-driver-scripted-log4j.xml").toAbsolutePath().toString();
        }

        // Properties shared by driver and executors; the work dir becomes the JVM temp dir, so
        // scratch files land in the per-launch directory.
        List<KeyValue> commonSystemProperties = new ArrayList<>();
        commonSystemProperties.add(new KeyValue("java.io.tmpdir", launcherWorkDir.getAbsolutePath()));
        commonSystemProperties.add(new KeyValue("com.ixsadex.apollo.solr.zk.connect", config.solrZkConnect));

        // Copied so the additions below do not change the list held by the job config.
        List<KeyValue> extraExecutorSystemProperties = new ArrayList<>(sparkJobConfig.getJavaOptions());
        extraExecutorSystemProperties.add(new KeyValue("solr.zkhost", config.solrZkConnect));
        extraExecutorSystemProperties.add(new KeyValue("curator.zk.connect", curatorConfiguration.zkConnect.get()));
        extraExecutorSystemProperties.add(new KeyValue("curator.namespace", curatorConfiguration.namespace.get()));
        extraExecutorSystemProperties.addAll(commonSystemProperties);
        List<KeyValue> extraDriverSystemProperties = new ArrayList<>(sparkJobConfig.getJavaOptions());
        extraDriverSystemProperties.addAll(commonSystemProperties);

        List<KeyValue> sparkConf = new ArrayList<>(sparkJobConfig.getSparkConfig());
        // The SQL warehouse goes in the launch work dir and is appended after the job's own Spark
        // settings.
        sparkConf.add(new KeyValue("spark.sql.warehouse.dir", launcherWorkDir.getAbsolutePath()));

        // Custom jobs pass no extra driver or executor JVM args, only system properties and Spark
        // config.
        FusionSparkLauncher launcher = super.createSparkLauncher(appName, log4jFile, launcherWorkDir,
                sparkJobConfig.getVerboseReporting(), extraDriverSystemProperties,
                Collections.emptyList(), extraExecutorSystemProperties,
                Collections.emptyList(), sparkConf, sparkJobConfig.getEnvOptions());

        // With skipMd5 false, the main resource is cached under an MD5-stamped name and reused
        // when already on disk; spark-shell passes through unchanged.
        String resource = deployResourceIfNotExists(sparkJobConfig.getResourceName(), false);

        // Deployed paths come back absolute, so the prefix only changes a path that is not already
        // rooted.
        if (!resource.equals("spark-shell") && !resource.startsWith("/")) {
            resource = "/" + resource;
        }
        String extension = FilenameUtils.getExtension(resource);

        // spark-shell follows the jar branch for its main-class check but is not added as a jar,
        // since it names no file.
        if (extension.equals("jar") || resource.equals("spark-shell")) {
            if (sparkJobConfig.getMainClass() == null) {
                throw new RuntimeException("Main class not defined in Spark job config. Main class should be defined for Jar resources");
            } else {
                launcher.setMainClass(sparkJobConfig.getMainClass());
                launcher.setAppResource(resource);
                if(!resource.equals("spark-shell")) {
                    launcher.addJar(resource);
                }
            }
        } else {
            // Non-jar resources, such as Python scripts, need no main class.
            launcher.setAppResource(resource);
            // Add python files
            List<String> pythonFilesToAdd = deployBlobFiles(sparkJobConfig.getPythonFiles());
            for (String pythonFile : pythonFilesToAdd) {
                launcher.addPyFile(pythonFile);
            }
        }
        // Deploy spark Files
        List<String> sparkFilesToAdd = deployBlobFiles(sparkJobConfig.getFiles());
        // Extra files always skip MD5 naming, so each launch rewrites them at their plain name.
        for (String sparkFile : sparkFilesToAdd) {
            launcher.addFile(sparkFile);
        }
        // Null or empty submit args are dropped; the rest keep their order as app arguments.
        for (String submitArg : sparkJobConfig.getSubmitArgs()) {
            if (submitArg != null && !submitArg.isEmpty()) {
                launcher.addAppArgs(submitArg);
            }
        }
        // For example, a custom jar job writes spark-driver-custom_spark_job-stderr.log under
        // LOG_DIR, or under var/log/api when LOG_DIR is not set.
        String logDir = config.getString("LOG_DIR", Paths.get(fusionHome, "var", "log", "api").toAbsolutePath().toString());
        String driverType = sparkJobConfig.getResourceName().equals("spark-shell") ? "script" : "custom_spark_job";
        File errorLog = new File(logDir, String.format("spark-driver-%s-stderr.log", driverType));
        File outputLog = new File(logDir, String.format("spark-driver-%s-stdout.log", driverType));
        launcher.redirectError(errorLog);
        launcher.redirectOutput(outputLog);
        return launcher;
    }

    /**
     * Skips null or empty names and fetches each remaining file without MD5 naming, returning
     * local absolute paths in input order.
     */
    private List<String> deployBlobFiles(List<String> files) {
        List<String> deployedFiles = new LinkedList<>();
        for (String file : files) {
            if (StringUtils.isNotEmpty(file)) {
                deployedFiles.add(deployResourceIfNotExists(file, true));
            }
        }
        return deployedFiles;
    }

    /**
     * Reads metadata first to get the MD5 and the stored path's extension. With no MD5, or with
     * skipMd5 set, the blob is written to its plain name every time. Otherwise an existing
     * MD5-named file is reused without downloading. A REST error becomes an unchecked exception
     * with the same message and cause.
     */
    private String deployResourceIfNotExists(String resourceName, Boolean skipMd5) {
        try {

            if (resourceName.equals("spark-shell")) {
                return resourceName;
            }
            Response response = blobClientResource.getBlobMetadata(resourceName);
            String md5 = response.getHeaderString("fusion-blob-md5");
            String extension = FilenameUtils.getExtension(response.getHeaderString("fusion-blob-path"));
            File sparkJobPlugins = new File(preparePluginsDir());
            File resource;
            if (md5 == null || skipMd5) {
                resource = resolveInPluginsDir(sparkJobPlugins, resourceName);
                writeBlobToDisk(blobClientResource.getBlob(resourceName), resource);
                return resource.getAbsolutePath();
            } else {
                // Drops the dot and the extension, using the stored path's extension length; for
                // example, job.jar with extension jar gives job.
                String resourceNamewithoutExtension = resourceName.substring(0, resourceName.length() - extension.length() - 1);
                String fileName = String.format(BLOB_NAME_PATTERN, resourceNamewithoutExtension, md5, extension);
                resource = resolveInPluginsDir(sparkJobPlugins, fileName);
                if (resource.exists()) {
                    return resource.getAbsolutePath();
                }
                writeBlobToDisk(blobClientResource.getBlob(resourceName), resource);
                return resource.getAbsolutePath();
            }
        } catch (RESTError restError) {
            throw new RuntimeException(restError.getMessage(), restError.getCause());
        }
    }

    /**
     * Normalizes both paths and rejects any name that resolves outside the plugins dir; for
     * example, ../x.jar normalizes to a sibling of the dir and throws.
     */
    private File resolveInPluginsDir(File pluginsDir, String name) {
        Path base = Paths.get(pluginsDir.getAbsolutePath()).normalize();
        Path target = Paths.get(base.toString(), name).normalize();
        if (!target.startsWith(base)) {
            throw new RuntimeException("Resource " + name + " resolves outside of " + base);
        }
        return target.toFile();
    }

    /**
     * Creates the plugins dir under the Spark var dir on first use, and throws when mkdirs reports
     * failure.
     */
    private String preparePluginsDir() {
        File sparkJobPlugins = Paths.get(getSparkVarDir(), "spark-job-plugins").toFile();
        if (!sparkJobPlugins.exists()) {
            if (!sparkJobPlugins.mkdirs()) {
                throw new RuntimeException("Failed to create dir at location " + sparkJobPlugins.getAbsolutePath());
            }
        }
        return sparkJobPlugins.getAbsolutePath();
    }

    /**
     * Streams the response entity to the file, creating parent directories and replacing any
     * existing content; IO errors are rethrown unchecked.
     */
    private void writeBlobToDisk(Response response, File fileName) {
        InputStream inputStream = (InputStream) response.getEntity();
        try {
            FileUtils.copyInputStreamToFile(inputStream, fileName);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
