/*
 * Resolves the Fusion version once per JVM and returns it from getFusionVersion. The Reader enum
 * singleton works it out when first touched. It tries the fusion.build properties file under
 * apollo.home, then the second segment of the curator.namespace system property, then the
 * FUSION_VERSION environment variable. If all three yield nothing, the RuntimeException is raised
 * during class initialization, so Java wraps it in ExceptionInInitializerError and later accesses
 * fail as well.
 */
package com.ixsadex.fusion.plugin;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FusionBuildReader {

  private static final Logger logger = LogManager.getLogger(FusionBuildReader.class);

  private final static String APOLLO_HOME = System.getProperty("apollo.home");
  private final static String FUSION_BUILD_FILE = APOLLO_HOME + File.separator + "fusion.build";

  // Expected Property Name
  private final static String VERSION_PROPERTY = "fusion.version";
  private final static String VERSION_ENV_NAME = "FUSION_VERSION";
  private final static String CURATOR_NAMESPACE = System.getProperty("curator.namespace");

  private enum Reader {

    INSTANCE;

    /**
     * Each source returns an Optional, and the orElseGet lambdas run the next lookup only when the
     * previous one came back empty.
     */
    private String version = getVersionFromBuildFile()
      .orElseGet(
        () -> getVersionFromCuratorNamespace()
            .orElseGet(
              () -> getVersionFromEnv()
                  .orElseThrow(() -> new RuntimeException(
                    "Unable to resolve Fusion version; " +
                      "fallback env variable " + VERSION_ENV_NAME + " not set."
                  ))
            )
      );

    {
      // Output to logs what we've found
        logger.info("Resolved Fusion version: {}", this.version);
    }

    private Optional<String> getVersionFromEnv() {
      return Optional.ofNullable(Strings.emptyToNull(System.getenv("FUSION_VERSION")));
    }

    private Optional<String> getVersionFromCuratorNamespace() {
      if (Strings.isNullOrEmpty(CURATOR_NAMESPACE)) {
        logger.warn("curator.namespace is empty/null");
        return Optional.empty();
      }

      logger.debug("Trying curator.namespace to find Fusion version: {}", CURATOR_NAMESPACE);

      // A namespace "a/b/c" splits into three sections and gives "b". A namespace with no "/" has
      // one section and is rejected.
      final String[] curatorSections = CURATOR_NAMESPACE.split("/");
      if (curatorSections.length < 2) {
        logger.warn("curator.namespace does not appear to be a standard Fusion build namespace");
        return Optional.empty();
      }

      final String v = curatorSections[1];
      logger.debug("Fusion's version from zk namespace: {}", v);
      return Optional.of(v);
    }

    private Optional<String> getVersionFromBuildFile() {
      final Path buildFilePath = Paths.get(FUSION_BUILD_FILE);

      // Returns empty without a warning when the file is absent, so the curator namespace is tried
      // next.
      if (!Files.exists(buildFilePath)) {
        return Optional.empty();
      }

      try (
        InputStream fusionBuild =
          new FileInputStream(FUSION_BUILD_FILE);
      ) {
        final Properties fusionProperties = new Properties();
        fusionProperties.load(fusionBuild);

        // A file with no fusion.version entry also yields empty, so resolution moves on to the
        // namespace.
        final String v = fusionProperties.getProperty(VERSION_PROPERTY);
        return Optional.ofNullable(v);

      } catch (FileNotFoundException e) {
        logger.warn("Could not find fusion.build File.");
      } catch (IOException e) {
        logger.warn("Could not load fusion.build file: {}", FUSION_BUILD_FILE);
      }

      return Optional.empty();
    }

  }

  public static String getFusionVersion() {
    // The first call triggers Reader initialization and with it the whole lookup, and later calls
    // read the stored value.
    return Reader.INSTANCE.version;
  }
}
