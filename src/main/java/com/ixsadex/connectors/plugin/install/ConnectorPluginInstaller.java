package com.ixsadex.connectors.plugin.install;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.plugin.install.blobstore.RestartRequiredException;
import com.ixsadex.connectors.plugin.install.manager.ConnectorPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector Plugin Installer
 */
public class ConnectorPluginInstaller {

    /**
     * installState and connectorState carry results from uninstall into updateOrInstall within one
     * call. updateOrInstall resets both in its finally block.
     */
    private static Logger logger = LoggerFactory.getLogger(ConnectorPluginInstaller.class);
    /** The connector manager deals with actual loading and running connectors  */
    private final ConnectorPluginManager connectorManager;

    private final ObjectMapper om;

    /**
     * NEW means no plugin directory existed. NEED_UPDATE means the checksums differ. NO_CHANGE
     * means the checksums match, and it is also the reset value. ROLLED_BACK means the old plugin
     * was moved back after a failed install. BLOCKED means uninstall was refused because jobs are
     * running.
     */
    public enum InstallState  {
        NEW,
        NEED_UPDATE,
        NO_CHANGE,
        ROLLED_BACK,
        BLOCKED
    }

    /**
     * RUNNING is set only when uninstall is blocked. MOVED means the old plugin directory now sits
     * in a temporary directory. REMOVED means there was nothing to move and the plugin was removed
     * from the file system. IDLE is the reset value.
     */
    public enum ConnectorState {
        RUNNING,
        MOVED,
        REMOVED,
        IDLE
    }
    private InstallState installState = InstallState.NO_CHANGE;
    private ConnectorState connectorState  = ConnectorState.IDLE;
    /** Set when doConnectorUpdateOrInstall has already run uninstall before calling updateOrInstall. */
    private boolean uninstallAttempted = false;
    /** Temporary path returned by that earlier uninstall, or null when nothing was moved. */
    private Path uninstalledTmpPath = null;
    /** The install state recorded by updateOrInstall before it resets its states. */
    private InstallState lastInstallState = InstallState.NO_CHANGE;

    private Path pluginBaseDir;
    private Path pluginStagingDir;

    private InstalledPluginManifestUtil installedPluginManifestUtil;
    private PluginFileUtil pluginFileUtil;
    public ConnectorPluginInstaller(ConnectorPluginManager connectorManager) {
        this(connectorManager, connectorManager.getPluginsDir().toPath(), connectorManager.getPluginsStagingDir().toPath());
    }

    public ConnectorPluginInstaller(ConnectorPluginManager connectorManager, Path pluginBaseDir, Path pluginStagingDir) {
        this.connectorManager = connectorManager;
        this.pluginBaseDir = pluginBaseDir;
        this.pluginStagingDir = pluginStagingDir;
        this.om = new ObjectMapper();
        this.installedPluginManifestUtil = new InstalledPluginManifestUtil();
        this.pluginFileUtil = new PluginFileUtil();
    }

    void setInstalledPluginManifestUtil(InstalledPluginManifestUtil installedPluginManifestUtil) {
        this.installedPluginManifestUtil = installedPluginManifestUtil;
    }

    void setPluginFileUtil(PluginFileUtil pluginFileUtil) {
        this.pluginFileUtil = pluginFileUtil;
    }

    ObjectMapper getObjectMapper() {
        return om;
    }


    /**
     * Access the installer result state
     */
    public InstallState getInstallState() {
        return installState;
    }

    /**
     * Access the connector's state
     */
    public ConnectorState getConnectorState() {
        return connectorState;
    }

    /**
     * Indicates if the connector has already been installed
     */
    boolean isInstalled(String connectorName) {
        // Both files must exist. A directory holding only one of them counts as not installed.
        Path manifestJson = pluginBaseDir.resolve(connectorName).resolve("manifest.json");
        Path connectorsJson = pluginBaseDir.resolve(connectorName).resolve("connectors.json");
        return Files.exists(manifestJson) && Files.exists(connectorsJson);
    }


    /**
     * Validates if this plugin requires an update
     */
    boolean requiresUpdate(String connectorName, String sourceChecksum) {
        Path pluginDir = pluginBaseDir.resolve(connectorName);
        Path manifestFile = pluginDir.resolve("manifest.json");
        try {
            return isUpdateRequired(sourceChecksum, manifestFile);
        } catch (Exception e) {
            // a missing or unreadable manifest is treated as no update required
            return false;
        }
    }


    /**
     * Installs the connector, or updates it when the installed checksum differs from the source checksum
     *
     * @param config
     * @param sourceChecksum
     * @param inputStreamSupplier supplies the plugin zip stream
     * @throws Exception
     */
    public InstallState doConnectorUpdateOrInstall(ConnectorConfig config, String sourceChecksum, Supplier<InputStream> inputStreamSupplier) throws Exception {
        String pluginName = config.getName();

        RestartRequiredException restartRequiredException = null;
        lastInstallState = InstallState.NO_CHANGE;
        // An installed plugin with an identical checksum is left untouched. An installed one with
        // a different checksum is uninstalled first, then installed again.
        if (isInstalled(pluginName)) {
            if (requiresUpdate(pluginName, sourceChecksum)) {
                logger.info("Found newer version of {} in the blob store. Attempting to uninstall then install.", pluginName);
                try {
                    // A failed move is deferred so the new version is still written before the
                    // exception surfaces.
                    uninstalledTmpPath = uninstall(pluginName).orElse(null);
                } catch (RestartRequiredException e) {
                    restartRequiredException = e;
                }
                uninstallAttempted = true;
                updateOrInstall(config, sourceChecksum, inputStreamSupplier);
            }
        } else {
            updateOrInstall(config, sourceChecksum, inputStreamSupplier);
        }

        //Throw the restart required exception after the install has been attempted
        if(restartRequiredException != null) {
            throw restartRequiredException;
        }
        //return the final state for any potential callers
        return lastInstallState;
    }


    /**
     * Updates or install the plugin
     *
     * @param initialConfig
     * @param sourceChecksum
     * @param inputStreamSupplier
     * @throws Exception
     */
    void updateOrInstall(ConnectorConfig initialConfig, String sourceChecksum, Supplier<InputStream> inputStreamSupplier) throws Exception {
        // Installs through a staging directory. Once an install has produced a directory, the
        // connector registry is initialized from that directory.
        Path pluginDirToInstall = null;
        String connectorName = initialConfig.getName();

        logger.info("Updating/installing connector {} with checksum {} if needed.", connectorName, sourceChecksum);

        Path pluginDir = pluginBaseDir.resolve(connectorName);
        Path manifestFile = pluginDir.resolve("manifest.json");
        try {
            //New install if the plugin directory doesn't exist
            if(!Files.exists(pluginDir)) {
                installState = InstallState.NEW;
                createPluginDirectory(pluginDir);
            } else {
                //Determine if an upgrade is required
                try {
                    // An existing directory without manifest.json cannot be compared, so the whole
                    // install is aborted with a RuntimeException.
                    boolean needUpdate = isUpdateRequired(sourceChecksum, manifestFile);
                    installState = needUpdate? InstallState.NEED_UPDATE: InstallState.NO_CHANGE;
                } catch (InvalidInstallationException e) {
                    String msg = String.format("Invalid installation manifest file %s is missing. Please manually remove & reinstall the connector %s ", manifestFile, connectorName);
                    logger.error(msg);
                    throw new RuntimeException(msg, e);
                }

            }

            if (installState == InstallState.NO_CHANGE) {
                //nothing to do
                resetStates();
                // resetStates runs again in the finally block. Either way nothing is loaded.
                return;
            }

            // Active unloading of current install
            Path tmpPath = uninstalledTmpPath;
            if (installState == InstallState.NEED_UPDATE && !uninstallAttempted) {
                // This may instead set BLOCKED/RUNNING, which stops the install just below.
                Optional<Path> temporaryPath = uninstall(connectorName);
                if (temporaryPath.isPresent()) {
                    tmpPath = temporaryPath.get();
                }
            }

            //Pre requirement validation
            if(connectorState == ConnectorState.RUNNING) {
                //reset
                resetStates();
                return;
            }

            // For NEED_UPDATE, uninstall moved or removed the directory, so it is recreated. For
            // NEW it was created above.
            if(installState != InstallState.NEW){
                createPluginDirectory(pluginDir);
            }

            pluginDirToInstall = doTranactionalInstall(inputStreamSupplier, pluginDir, manifestFile, sourceChecksum, tmpPath, connectorName);

        } finally {
            //Load the correct connector implementation through the appropriate class loaders
            if (installState != InstallState.NO_CHANGE && installState != InstallState.BLOCKED && pluginDirToInstall != null) {
                // pluginDirToInstall is the staging directory returned by doTranactionalInstall,
                // not pluginDir.
                connectorManager.initRegistryForPluginDir(connectorName, pluginDirToInstall.toFile(), connectorManager.getConnectorsResourceDir());
            }
            // Also runs when an exception is thrown, so the next call always starts from
            // NO_CHANGE/IDLE.
            lastInstallState = installState;
            resetStates();
        }
    }

    private void resetStates() {
        connectorState = ConnectorState.IDLE;
        installState = InstallState.NO_CHANGE;
        uninstallAttempted = false;
        uninstalledTmpPath = null;
    }

    /**
     * createDirectories does not fail if the directory already exists. Other IO errors are logged
     * and rethrown.
     */
    private void createPluginDirectory(Path pluginDir) throws IOException {
        try {
            Files.createDirectories(pluginDir);
        } catch (IOException e) {
            logger.error("Could not create the plugin directory {}", pluginDir.toAbsolutePath());
            throw e;
        }
    }

    /**
     * The order is: create the staging directory, write manifest.json into pluginDir, unzip into
     * staging, copy staging over pluginDir. If the manifest write or the unzip fails while the old
     * plugin is MOVED, it is moved back from tmpPath and the state becomes ROLLED_BACK.
     */
    Path doTranactionalInstall(Supplier<? extends InputStream> inputStreamSupplier, Path pluginDir, Path manifestFile, String sourceChecksum, Path tmpPath, String connectorName) throws IOException {

        Path pluginDirToInstallTo = pluginDir;
        // The suffix is "." followed by a 14-digit timestamp at one-second resolution, appended to
        // the plugin directory name.
        String stagingUniqueName = "."+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());


        final Path stagingPluginDir = Paths.get(pluginStagingDir.toString(), pluginDir.getFileName().toString()+stagingUniqueName);

        //Generate into the staging folder
        createPluginDirectory(stagingPluginDir);
        logger.info("Created the plugin staging directory {}", stagingPluginDir.toAbsolutePath());

        pluginDirToInstallTo = stagingPluginDir;

        //Setup the plugin manifest.json
        logger.info("Installing plugin manifest.json");
        Map<String, Object> manifestMetadata = new HashMap<>();
        // Records the source checksum, the install time and the temporary path of the previous
        // plugin, which is null when nothing was moved. The metadata map starts empty.
        InstalledPluginManifest manfiest = new InstalledPluginManifest(sourceChecksum, new Date(), tmpPath ==null? null : tmpPath.toString(), manifestMetadata);

        try {
            //Save the plugin installation manifest file
            Files.write(manifestFile, installedPluginManifestUtil.serialize(om, manfiest).getBytes());
        } catch (IOException ioe) {
            logger.error(" Unable to write the connector installation manifest file {} aborting installation of {} ", manifestFile, connectorName);
            // Fall back strategy to revert the changes.
            if (connectorState == ConnectorState.MOVED) {
                pluginFileUtil.moveInstalledPlugin(tmpPath, pluginDir, connectorName);
                installState = InstallState.ROLLED_BACK;
            }
            throw ioe;
        }

        logger.info("Unzipping the source zip file into the staging pluginDir: {}", pluginDirToInstallTo.toFile().getAbsolutePath());
        try (InputStream inputStream = inputStreamSupplier.get()) {
            UnzipUtility.unzip(inputStream, pluginDirToInstallTo);
        } catch (IOException ioe) {
            // Deleting the manifest keeps its checksum from marking this failed install as
            // installed. The staging directory is left in place.
            manifestFile.toFile().delete();
            // Fall back strategy to revert the changes.
            if (connectorState == ConnectorState.MOVED) {
                pluginFileUtil.moveInstalledPlugin(tmpPath, pluginDir, connectorName);
                installState = InstallState.ROLLED_BACK;
            }
            logger.error(" Unable to unzip the connector installation. Aborting installation of connectorName={}, manifestFile={}", connectorName, manifestFile);
            throw ioe;
        }

        logger.info("Copying the latest pluginDir to the deploy folder: {}", pluginDir.toFile().getAbsolutePath());
        // Copies into pluginDir without deleting the staging copy, and keeps manifest.json written
        // above.
        FileUtils.copyDirectory(pluginDirToInstallTo.toFile(), pluginDir.toFile());

        return pluginDirToInstallTo;
    }

    /**
     * Removes/Uninstalls the plugin with the connector manager.
     * Returns a optional path to the temporary directory where the plugin now resides
     *
     * Returns an empty optional if the plugin directory doesn't exist or the uninstall is blocked.
     * @param connectorName
     * @throws Exception
     */
    public Optional<Path> uninstall(String connectorName) throws Exception {

        // The order matters: check for running jobs, close the connector and remove it from the
        // manager, then move its directory aside. If nothing was moved, remove the plugin from the
        // file system instead.
        Path pluginDir = pluginBaseDir.resolve(connectorName);
        //Let's close the connector instance out properly if it exists, otherwise something may not be shutdown properly.
        Connector connector = connectorManager.getConnector(connectorName);
        // When blocked, nothing is closed or moved and the result is empty.
        if(!canInstallProceed(connector)) {
            this.installState = InstallState.BLOCKED;
            this.connectorState = ConnectorState.RUNNING;
            return Optional.empty();
        }
        //Stop connector, cancel related timer tasks
        if(connector != null) {
            logger.info("Closing connector: {}", connectorName);
            connector.close();
            connectorManager.remove(connectorName);
        }

        Path tmpPath = null;
        if(Files.exists(pluginDir)) {

            logger.info("Creating temporary directory to install plugin: {}", pluginDir.getFileName().toString());
            //Move the old plugin into a temporary directory
            tmpPath = pluginFileUtil.createTemporaryPluginDirectory(pluginDir.getFileName().toString());

            // If the move fails, the connector has already been closed and removed from the
            // manager.
            if(!pluginFileUtil.moveInstalledPlugin(pluginDir, tmpPath, connectorName)) {
                throw new RestartRequiredException("Connectors must be restarted to complete the uninstall of this plugin "+connectorName +
                        ". If you are updating this plugin with a newer version, you will need to re-upload the plugin after the restart is completed.");
            } else {
                //Move successful register the connector state
                connectorState = ConnectorState.MOVED;
            }

        }

        // After a successful move the state is MOVED, so this is skipped and the old copy stays in
        // tmpPath for rollback.
        if (connectorState == ConnectorState.IDLE) {
            connectorState = ConnectorState.REMOVED;
            //Nothing was moved: remove the plugin from the file system
            pluginFileUtil.removePluginFromFS(pluginDir, pluginStagingDir,connectorName);
        }
        return tmpPath == null ? Optional.empty():Optional.of(tmpPath);
    }

    /**
     * A connector that is not loaded never blocks the uninstall.
     */
    private boolean canInstallProceed(Connector connector) throws Exception {
        if (connector != null) {
            if (connector.listJobs().stream().anyMatch(JobStatus::isRunning)) {
                logger.warn("Connector plugin {} has one or more jobs still running - cannot uninstall.", connector.getConfig().getName());
                return false;
            }
        }
        return true;
    }

    /**
     * Compares checksums by exact string equality. A missing manifest raises
     * InvalidInstallationException instead of returning a value.
     */
    private boolean isUpdateRequired(String newChecksumValue, Path manifestFile) throws Exception {
        if (Files.exists(manifestFile)) {
            InstalledPluginManifest existingManifest = installedPluginManifestUtil.deserialize(om,Files.newInputStream(manifestFile));

            if (existingManifest.getChecksum().equals(newChecksumValue)) {
                // skip installation
                logger.info("Skipping connector plugin installation - checksum identical");
                return false;
            } else {
                logger.info("Detected plugin needs updated - checksums don't match: NewChecksum {} does not match existing checksum {}", newChecksumValue, existingManifest.getChecksum());
                return true;
            }
        } else {
            throw new InvalidInstallationException("Abnormal installation state, the manifest file is missing - "+manifestFile.toString());
        }
    }

}
