/*
 * Decides whether a class name belongs to the host application rather than a plugin by matching it
 * against package prefixes read from a text file. The file is taken from the path in a system
 * property, falling back to a classpath resource. Lines starting with # are dropped and one
 * trailing * is trimmed. The resulting prefix set is cached in the instance on the first
 * readClasses call and reused afterwards.
 */
package com.ixsadex.fusion.plugin.helper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassloaderPropertyReader {

  private static final Logger logger = LoggerFactory.getLogger(ClassloaderPropertyReader.class);

  private static String CLASSLOADER_FILE_PROP = "fusion.plugin.classloader.file";
  private static String CLASSLOADER_RESOURCE_FILE = "/plugin_classloader.txt";

  /**
   * Null means not yet read; once assigned, the set is never reloaded.
   */
  private Set<String> classesToLoaderFromHost = null;

  public ClassloaderPropertyReader() {
  }

  public boolean startWith(String key) {

    Set<String> classes = readClasses();

    // A key matches when it begins with any prefix, e.g. the line "org.slf4j.*" gives "org.slf4j."
    // which matches "org.slf4j.Logger"; a blank line gives the prefix "" which matches every key.
    Optional<String> first = classes.stream().filter(key::startsWith).findFirst();

    logger.debug("Class: " + key + " present in property file: " + first.isPresent());

    return first.isPresent();
  }

  Set<String> readClasses() {
    if (classesToLoaderFromHost == null) {
      try {
        // The resource is only tried when the property is unset or its file is missing; if both
        // fail the RuntimeException is not caught here, so the cache stays null and the next call
        // tries again.
        InputStream resource = getPathFromSystemProperty().orElseGet(() -> getPathFromResource().orElseThrow(() -> new RuntimeException("Could not load classpath property file.")));
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(resource, StandardCharsets.UTF_8))) {
          classesToLoaderFromHost = bufferedReader.lines()
              .map(ClassloaderPropertyReader::getPackageName)
              .filter(Objects::nonNull)
              .collect(Collectors.toSet());
          logger.info("Package prefixes to load from application (not plugins): " + classesToLoaderFromHost);
        }
      } catch (IOException e) {
        logger.error("Error while loading application package prefixes", e);
        // After a read error the empty set is cached, so startWith returns false for every key
        // from then on.
        classesToLoaderFromHost = Collections.emptySet();
      }
    }
    return classesToLoaderFromHost;
  }

  /**
   * Strips a trailing * from the classes line; comment lines starting with # are skipped
   * @param line The line to clean up
   * @return The package prefix, or null for a comment line
   */
  private static String getPackageName(String line) {
    if (line.startsWith("#")) {
      return null;
    }
    if (line.endsWith("*")) {
      return line.substring(0, line.length()-1);
    }
    return line;
  }

  Optional<InputStream> getPathFromSystemProperty() {
    String classLoaderFile = System.getProperty(CLASSLOADER_FILE_PROP);

    if (classLoaderFile != null) {
      try {
        return Optional.of(new FileInputStream(classLoaderFile));
      } catch (FileNotFoundException e) {
        logger.warn("File {} was not found, continuing from resource.", classLoaderFile);
      }
    }
    return  Optional.empty();
  }

  Optional<InputStream> getPathFromResource() {
    try {
      // getResourceAsStream returns null for a missing resource, which makes Optional.of throw;
      // the catch turns that into an empty Optional.
      return  Optional.of(ClassloaderPropertyReader.class.getResourceAsStream(CLASSLOADER_RESOURCE_FILE));
    } catch (NullPointerException e) {
      logger.warn("Problem getting plugin classloader from resources, {}", e);
      return Optional.empty();
    }
  }
}
