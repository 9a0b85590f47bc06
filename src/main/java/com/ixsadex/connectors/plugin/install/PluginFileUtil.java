/*
 * Filesystem helpers for plugin installs: moving an installed plugin directory aside, deleting a
 * plugin directory together with every staging directory of the same connector, and creating
 * temporary directories.
 */
package com.ixsadex.connectors.plugin.install;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginFileUtil {

  private static Logger logger = LoggerFactory.getLogger(PluginFileUtil.class);

  /**
   * The asserts run only when assertions are enabled. The target is cleared first so that
   * Files.move does not fail on an existing path, and the method returns true whenever it does not
   * throw.
   */
  boolean moveInstalledPlugin(Path source, Path tmpTarget, String connectorName) throws IOException {

    logger.info("Inspecting plugin: {}", source);
    assert Files.isDirectory(source);
    assert Files.exists(source.resolve("connectors.json"));

    logger.info("Moving existing plugin from {} to {}", source, tmpTarget);

    Files.deleteIfExists(tmpTarget);
    Files.move(source, tmpTarget);

    return true;
  }

  void removePluginFromFS(Path pluginDir, Path pluginStagingDir, final String connectorName) throws IOException {
    try (Stream<Path> walk = Files.walk(pluginDir, FileVisitOption.FOLLOW_LINKS)) {
      // Reverse path order lists children before their parents, so each directory is already empty
      // when File.delete reaches it; a failed delete is not reported.
      walk.sorted(Comparator.reverseOrder())
        .map(Path::toFile)
        .forEach(File::delete);
    }

    // Try to remove all staging directories of this connector, even those that might still be in use
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(pluginStagingDir, connectorName + ".*")) {
      // The glob matches entries named after the connector followed by a dot, e.g. for connector
      // foo it matches foo.1234.
      for (Path path : stream) {
        try (Stream<Path> walk = Files.walk(path, FileVisitOption.FOLLOW_LINKS)) {
          walk.sorted(Comparator.reverseOrder())
            .map(Path::toFile)
            .forEach(File::delete);
        } catch (IOException e) {
          // Staging directories still in use cannot be deleted yet
          logger.debug("Could not yet delete staging directory {} because it is still in use.", path.toAbsolutePath().toString());
        }
      }
    } catch (IOException e) {
      logger.error("Error while trying to iterate through all staging dirs for {}", connectorName, e);
    }
  }

  Path createTemporaryPluginDirectory(final String pluginDirFileName) throws IOException {
    return Files.createTempDirectory(pluginDirFileName);
  }
}
