/*
 * Checks plugin version strings against another version with the semver library, either by major
 * version only, by exact major.minor.patch, or by strict ordering. Each input is first reduced to
 * its normal major.minor.patch part, and a string that cannot be parsed is treated as 0.0.0
 * instead of raising an error.
 */
package com.ixsadex.fusion.plugin.helper;

import com.github.zafarkhaja.semver.ParseException;
import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginVersion {

  private static final Logger logger = LoggerFactory.getLogger(PluginVersion.class);
  public static final String VERSION_SEPARATOR = "_";
  private static final Version DEFAULT_VERSION = Version.valueOf("0.0.0");

  /**
   * Validate that a plugin version satisfies or not the passed Fusion version
   */
  public static boolean validateMajorVersion(String version, String target) {

    // With no target version to compare against, every plugin is accepted.
    if (Strings.isNullOrEmpty(target)) {
      logger.warn("Can't validate null or empty Fusion version");
      return true;
    } else {
      Version pluginVersion = parseVersion(version);

      Version targetVersion = parseVersion(target);
      // A target of "2.3.1" yields the constraint "2.*", which "2.9.0" satisfies and "3.0.0" does
      // not.
      String constraint = String.format("%s.*", targetVersion.getMajorVersion());

      logger.debug(String.format("Checking plugin version '%s' and Fusion version '%s'", version, constraint));

      boolean satisfies = pluginVersion.satisfies(constraint);

      return satisfies;
    }
  }

  /**
   * Validate that a plugin version matches or not the passed controller version
   */
  public static boolean validateEqualVersion(String version, String target) {

    if (Strings.isNullOrEmpty(target)) {
      logger.warn("Can't validate null or empty Fusion version");
      return true;
    } else {
      Version pluginVersion = parseVersion(version);

      Version targetVersion = parseVersion(target);
      // A target of "2.3.1-beta" is reduced to 2.3.1, and a plugin "2.3.1-rc1" is reduced the same
      // way, so the two match.
      String constraint = String.format("%s.%s.%s", targetVersion.getMajorVersion(),
          targetVersion.getMinorVersion(), targetVersion.getPatchVersion());

      logger.debug(String.format("Checking plugin version '%s' and Fusion version '%s'", version, constraint));

      boolean satisfies = pluginVersion.satisfies(constraint);

      return satisfies;
    }
  }

  /**
   * Validate that a plugin version is greater than another version
   */
  public static boolean greaterThan(String version, String other) {

    // Unlike the other checks there is no empty-input shortcut; an unparseable value becomes
    // 0.0.0, so "1.0.0" compared with "junk" returns true.
    Version pluginVersion = parseVersion(version);

    Version otherVersion = parseVersion(other);

    boolean satisfies = pluginVersion.greaterThan(otherVersion);

    return satisfies;
  }

  private static Version parseVersion(String version) {
    try {
      // For example "1.2.3-rc.1+build.5" parses, then only "1.2.3" is kept.
      Version real = Version.valueOf(version);
      // Only keep the normal part of the version, not including the pre-release or build metadata
      return Version.valueOf(real.getNormalVersion());
    } catch (IllegalArgumentException | ParseException ex) {
      logger.warn("Can't parse the version '{}', defaulting to '{}'", version, DEFAULT_VERSION);
      return DEFAULT_VERSION;
    }
  }
}
