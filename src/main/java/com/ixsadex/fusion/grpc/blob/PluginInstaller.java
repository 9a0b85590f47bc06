package com.ixsadex.fusion.grpc.blob;

import com.google.common.base.Preconditions;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.fusion.grpc.exceptions.PluginInstallerExceptions;
import com.ixsadex.fusion.proto.pluginmanager.service.BlobPluginProto;
import com.ixsadex.fusion.service.FusionBlobs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.pf4j.PluginManager;
import org.pf4j.PluginState;
import org.pf4j.PluginWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support the Installation, Update & Uninstall behaviours for blob plugins.
 *  The behaviours are defined according to if a plugin with a certain pluginId has been already installed on the machine.
 *
 *  The md5 of the installed plugin is kept locally and compared with the md5 of the newest blob of the plugin
 *  to decide whether to install, update or do nothing. Older duplicate blobs of a plugin are deleted.
 *
 * */
public class PluginInstaller {
  
  private static final Logger logger = LoggerFactory.getLogger(PluginInstaller.class);
  
  /**
   * The md5 is kept as the name of a directory under this folder, not as file content, e.g.
   * <pluginsRoot>/a/md5/<md5>/.
   */
  private static final String MD5_FILE = "md5";
  
  private final PluginManager pluginManager;
  private final FusionBlobs blobsClient;
  
  
  @Inject
  public PluginInstaller(final PluginManager pluginManager,
      final FusionBlobs blobsClient) {
    
    this.pluginManager = pluginManager;
    this.blobsClient = blobsClient;
  }
  
  /**
   * Explain the behaviour for installing the plugin.
   * If the same md5 file also exist on local noop. Else install the plugin on local device
   * and persist the md5 value locally for later comparison.
   *
   * @param blobName the blobName
   * @param pluginId the plugin ID
   *
   * @return a plugin install action
   */
  BlobPluginProto.BlobPluginRes.PluginInstallAction install(String blobName, String pluginId) {
    Preconditions.checkNotNull(pluginId);
    Preconditions.checkNotNull(blobName);
    return checkInstall(blobName, pluginId, blobsClient.getMd5(blobName));
  }
  
  /**
   * Explain the behaviour for uninstalling the plugin.
   * If the newest blob of the plugin has the same md5 as the local plugin then this is a noop.
   * Else log a warning and uninstall the plugin; it is also uninstalled when there is no local md5 or no blob.
   *
   * @param blobName the blobName
   * @param pluginId the plugin ID
   *
   * @return a plugin install action
   */
  BlobPluginProto.BlobPluginRes.PluginInstallAction uninstall(String blobName, String pluginId) {
    Preconditions.checkNotNull(pluginId);
    Preconditions.checkNotNull(blobName);
    
    // Order: no local md5 means uninstall. No blobs means uninstall. If the newest blob matches
    // the local md5, the plugin is kept and NOOP is thrown. Otherwise a warning is logged and the
    // plugin is uninstalled.
    Optional<String> localMD5 = getLocalMD5(pluginId);
    if (!localMD5.isPresent()) {
      return doUninstall(pluginId);
    }
    
    Collection<BlobPlugin> blobs = getPluginBlobManifests(pluginId);
    if (blobs.isEmpty()) {
      return doUninstall(pluginId);
    }
    String md5 = localMD5.get();
    // The newest blob is chosen by modified time.
    BlobPlugin blobPlugin = blobs.stream().max(Comparator.comparing(BlobPlugin::getModifiedTime)).get();
    if (blobPlugin.getMD5().equals(md5)) {
      throw PluginInstallerExceptions.pluginNoopError("Plugin already installed.");
    } else {
      logger.warn(String.format("Please delete the plugin %s from blobStore", blobPlugin.getId()));
      return doUninstall(pluginId);
    }
  }
  
  private BlobPluginProto.BlobPluginRes.PluginInstallAction doUninstall(String pluginId) {
    // A plugin that is not loaded counts as already uninstalled.
    if (pluginManager.getPlugin(pluginId) == null) {
      return BlobPluginProto.BlobPluginRes.PluginInstallAction.UNINSTALL;
    }
    
    if (pluginManager.deletePlugin(pluginId)) {
      return BlobPluginProto.BlobPluginRes.PluginInstallAction.UNINSTALL;
    }
    throw PluginInstallerExceptions.pluginStopError(String.format("Plugin with pluginId '%s' was unable to be uninstalled. Check the logs for errors.", pluginId));
  }
  
  /**
   * Check if the plugin blob has to be installed or updated locally.
   * Note:
   * - Same local md5 as the blob: clean duplicate blobs and throw 'pluginNoopError'.
   * - Different local md5 or plugin loaded without md5: delete the local plugin and update it.
   * - No blob of the plugin: throw 'pluginNoopError'.
   *
   */
  BlobPluginProto.BlobPluginRes.PluginInstallAction checkInstall(String blobName, String pluginId, String blobMd5) {
    
    // The action stays INSTALL only when neither a local md5 nor a loaded plugin exists; otherwise
    // it becomes UPDATE.
    BlobPluginProto.BlobPluginRes.PluginInstallAction action = BlobPluginProto.BlobPluginRes.PluginInstallAction.INSTALL;
    
    Optional<String> md5 = getLocalMD5(pluginId);
    if (md5.isPresent()) {
      action = BlobPluginProto.BlobPluginRes.PluginInstallAction.UPDATE;
      String localMd5 = md5.get();
      // The comparison uses the md5 of blobName. Duplicates are cleaned before the NOOP is thrown,
      // and their deletion completes asynchronously.
      if (localMd5.equals(blobMd5)) {
        //Already installed, only clean duplicate blobs.
        cleanBlobStore(pluginId);
        throw PluginInstallerExceptions.pluginNoopError("Plugin already installed.");
      }
      //md5 changed: remove the installed version before updating.
      if (!pluginManager.deletePlugin(pluginId)) {
        throw PluginInstallerExceptions.pluginStopError("Plugin 'update' failed, please delete blob manually '" + pluginId + "'");
      }
    }
    
    // This catches a plugin that is loaded but has no md5 marker, and it is replaced as an UPDATE.
    PluginWrapper pluginWrapper = pluginManager.getPlugin(pluginId);
    
    if (pluginWrapper != null) {
      action = BlobPluginProto.BlobPluginRes.PluginInstallAction.UPDATE;
      logger.warn("Deleting plugin no md5 was found.");
      if (!pluginManager.deletePlugin(pluginId)) {
        throw PluginInstallerExceptions.pluginStopError("Plugin 'update' failed, please delete blob manually '" + pluginId + "'");
      }
    }
    
    // What gets installed is the newest blob of the plugin, which may differ from blobName; older
    // blobs are scheduled for deletion.
    BlobPlugin blobPlugin = cleanBlobStore(pluginId).orElseThrow(() -> PluginInstallerExceptions.pluginNoopError("Plugin was not installed."));
    return doInstall(blobPlugin.getId(), pluginId, blobPlugin.getMD5(), action);
  }
  
  
  private Collection<BlobPlugin> getPluginBlobManifests(final String pluginId) {
    return blobsClient.getPluginBlobManifests(pluginId).stream().map(BlobPlugin::new).collect(Collectors.toList());
  }
  
  /**
   * Returns the newest blob, or empty when none exist. All other blobs with a different id are
   * deleted in the background.
   */
  Optional<BlobPlugin> cleanBlobStore(final String pluginId) {
    Collection<BlobPlugin> blobPlugins = getPluginBlobManifests(pluginId);
    if (blobPlugins.isEmpty()) {
      return Optional.empty();
    }
    BlobPlugin maxBlob = blobPlugins.stream().max(Comparator.comparing(BlobPlugin::getModifiedTime)).get();
    if (blobPlugins.size() > 1) {
      blobPlugins.stream().filter(blob -> !blob.sameId(maxBlob)).forEach(this::deleteBlobPlugin);
    }
    return Optional.of(maxBlob);
  }
  
  private void deleteBlobPlugin(BlobPlugin blob) {
    // Fire-and-forget on the common ForkJoinPool; callers return before the deletion finishes, and
    // a RESTError is only logged.
    CompletableFuture.runAsync(() -> {
      try {
        blobsClient.deleteBlob(blob.getId());
        logger.info("ok! blob '{}' deleted", blob.getId());
      } catch (RESTError e) {
        logger.warn("Could not delete duplicate plugin blob {} of connector {}, please delete blobs manually", blob.getId(), blob.getConnectorName(), e);
      }
    });
  }
  
  BlobPluginProto.BlobPluginRes.PluginInstallAction doInstall(final String blobName, final String pluginId, final String blobMd5, final BlobPluginProto.BlobPluginRes.PluginInstallAction action) {
    final Path pluginZipPath = Paths.get(getPluginZipName(pluginId));
    try (InputStream inputstream = blobsClient.getBlobInputStream(blobName, "application/zip")) {
      // An existing zip at this path, e.g. left by an earlier failed load, is replaced.
      Files.copy(inputstream, pluginZipPath, StandardCopyOption.REPLACE_EXISTING);
    } catch (NullPointerException | IOException e) {
      throw PluginInstallerExceptions.copyError("Error coping plugin zip to local file system", e);
    }
    
    // loadPlugin returns null when loading fails. The md5 is stored under the requested pluginId,
    // whatever id was loaded.
    String newPluginId = pluginManager.loadPlugin(pluginZipPath);
    if (newPluginId != null) {
      PluginState state = pluginManager.startPlugin(newPluginId);
      
      if (PluginState.STARTED != state) {
        throw PluginInstallerExceptions.pluginStartError("blobs/" + blobName + " was downloaded but blob plugin manager failed to install the plugin '");
      }
      
      // If the marker is missing, the next install finds the loaded plugin with no md5 and
      // reinstalls it as an UPDATE.
      if (!putLocalMD5(pluginId, blobMd5)) {
        logger.warn("The md5 value was not added!");
      }
      return action;
    }
    
    throw PluginInstallerExceptions.pluginStartError("Error when trying to install/update plugin " + pluginId);
  }
  
  Optional<String> getLocalMD5(String id) {
    
    File pluginFolder = new File(getMd5Folder(id));
    if (!pluginFolder.exists()) {
      return Optional.empty();
    }
    File[] md5Files = pluginFolder.listFiles();
    // listFiles returns null when the folder is not a directory or cannot be read.
    if (md5Files == null || md5Files.length == 0) {
      return Optional.empty();
    }
    // Only the first entry is read, and listing order is unspecified, so with several entries the
    // chosen md5 is arbitrary.
    File md5 = md5Files[0];
    if (md5 == null) {
      return Optional.empty();
    } else {
      logger.debug("Plugin '{}' with md5 '{}'", id, md5.getName());
      return Optional.of(md5.getName());
    }
  }
  
  private boolean putLocalMD5(String id, String md5) {
    // mkdirs also returns false when the directory already exists.
    return new File(getMd5Folder(id) + File.separator + md5).mkdirs();
  }
  
  private String getMd5Folder(String pluginId) {
    return getPluginLocalFolder(pluginId) + File.separator + MD5_FILE;
  }
  
  private String getPluginZipName(String id) {
    // The id is joined into a path, e.g. root "plugins" and id "a" give plugins/a.zip and the
    // local folder plugins/a.
    String zipName = pluginManager.getPluginsRoot() + File.separator + id + ".zip";
    checkInsidePluginsRoot(zipName, id);
    // Both the zip and its extracted folder must resolve strictly inside the root. An id such as
    // "../other" normalizes outside the root and is rejected.
    checkInsidePluginsRoot(FilenameUtils.removeExtension(zipName), id);
    return zipName;
  }
  
  private void checkInsidePluginsRoot(String name, String id) {
    Path root = Paths.get(String.valueOf(pluginManager.getPluginsRoot())).toAbsolutePath().normalize();
    Path path = Paths.get(name).toAbsolutePath().normalize();
    // The path must lie under the normalized root and must not be the root itself.
    if (!path.startsWith(root) || path.equals(root)) {
      throw PluginInstallerExceptions.pluginStartError("Invalid pluginId '" + id + "'");
    }
  }
  
  private String getPluginLocalFolder(String id) {
    return FilenameUtils.removeExtension(getPluginZipName(id));
  }
}
