/*
 * Static helpers for per-service bookkeeping files. The pid file holds a process id as plain
 * decimal text. The process-properties file is the launch config serialized as JSON under varDir,
 * named "<id>.config.json", or "<id>-<yyyyMMdd_HHmmss>.config.json" when a timestamp is given.
 * isRunning combines readPid with a live-process check, and deletePid avoids removing a pid file
 * that now holds another process's id.
 */
package com.ixsadex.apollo.launcher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.ixsadex.apollo.launcher.model.LaunchConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.process.PidProcess;
import org.zeroturnaround.process.Processes;

public class PidFileUtils {
  private static final Logger log = LoggerFactory.getLogger(PidFileUtils.class);

  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
   */
  private static ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
    @Override
    protected DateFormat initialValue() {
      return new SimpleDateFormat("yyyyMMdd_HHmmss");
    }
  };

  /**
   * Reads the PID from a pid file or null if the file is missing or doesn't hold a number.
   *
   * @param pidFileString The path to the PID file to read.
   */
  public static Integer readPid(String pidFileString) throws IOException {
    File pidFile = new File(pidFileString);
    if (pidFile.exists()) {
      String pidString = FileUtils.readFileToString(pidFile, StandardCharsets.UTF_8);
      try {
        // The whole file content must parse, so a trailing newline or space gives null; read
        // errors are thrown as IOException.
        return Integer.parseInt(pidString);
      } catch (NumberFormatException e) {
        return null;
      }
    }

    return null;
  }

  public static <T extends LaunchConfig> T readProcessPropertiesFile(
          String id,
          String varDir,
          ObjectMapper objectMapper,
          Class<T> configType
  ) throws IOException {
    // Reads "<id>.config.json" under varDir as the given config type.
    return objectMapper.readValue(getProcessPropertiesFile(id, varDir), configType);
  }

  /**
   * Tests whether the PID file of the given config holds the PID of a live process.
   * If the PID file exists, but the PID isn't associated with a live process, then this returns false.
   *
   * @return True if the PID is associated with a live process, false otherwise.
   */
  public static boolean isRunning(LaunchConfig config) {
    String pidFile = config.getFusionDirectories().getPidFile();
    try {
      Integer pid = readPid(pidFile);
      // A missing or unparsable pid file, an I/O error and an interruption all count as not
      // running.
      if (pid == null) {
        return false;
      }

      PidProcess pidProcess = Processes.newPidProcess(pid);
      return pidProcess.isAlive();
    } catch (IOException e) {
      return false;
    } catch (InterruptedException e) {
      return false;
    }
  }

  public static boolean writePid(String pidFile, int pid) {
    try {
      File pidF = new File(pidFile);
      // Parent directories are created first; if the write fails, it is logged and false is
      // returned instead of throwing.
      pidF.getParentFile().mkdirs();
      FileUtils.write(pidF, Integer.toString(pid), Charsets.UTF_8);
    } catch (IOException e) {
      log.error("Could not write PID file to '" + pidFile + "': " + e.getMessage());
      return false;
    }
    return true;
  }

  public static File writeProcessProperties(String varDir, LaunchConfig config, ObjectMapper mapper) throws IOException {
    return writeProcessProperties(getProcessPropertiesFile(config.getId(), varDir), config, mapper);
  }

  public static File writeProcessProperties(File destinationFile, LaunchConfig config, ObjectMapper mapper) throws IOException {
    destinationFile.getParentFile().mkdirs();
    mapper.writeValue(destinationFile, config);

    // With ownerOnly set to true, each call sets the permission for the owner. A false return
    // means the file system does not support it, and it only logs a warning; the file is still
    // returned.
    boolean readPerms = destinationFile.setReadable(true, true);
    boolean writePerms = destinationFile.setWritable(true, true);
    if (!readPerms || !writePerms) {
      log.warn("Unable to set permissions to read-only by owner for " + destinationFile.getAbsolutePath()
              + "; unsupported by the underlying file system.");
    }

    return destinationFile;
  }

  public static boolean deletePid(String pidFile, @Nullable Integer currentPid, String serviceName) {
    // With a current pid, the file is kept only when it holds a different parsable pid. For
    // example, a file holding 4321 with currentPid 1234 returns false. With null, the file is
    // deleted without checking.
    if (currentPid != null) {
      try {
        Integer pid = readPid(pidFile);
        if (pid != null && !Objects.equals(pid, currentPid)) {
          // PID file was updated by another process, don't delete it
          return false;
        }
      } catch (IOException e) {
        // not important
      }
    }

    try {
      // forceDelete also throws when the file does not exist, so a missing pid file returns false.
      FileUtils.forceDelete(new File(pidFile));
    } catch (IOException e) {
      log.debug("Could not delete PID file for service " + serviceName + " at location '" + pidFile + ": "
              + e.getMessage());
      return false;
    }

    return true;
  }

  public static void deleteProcessProperties(String id, String varDir) {
    File file = getProcessPropertiesFile(id, varDir);
    try {
      // A failed delete is only logged; callers get no result.
      FileUtils.forceDelete(file);
    } catch (IOException e) {
      log.error("Could not delete process properties file for service " + id + " at location '"
              + file.getAbsolutePath() + ": " + e.getMessage());
    }
  }

  public static File getProcessPropertiesFile(String id, String varDir) {
    return new File(varDir, id + ".config.json");
  }

  /**
   * The timestamp is formatted in the JVM's default time zone, for example
   * "solr-<yyyyMMdd_HHmmss>.config.json".
   */
  public static File getProcessPropertiesFile(String id, long timestamp, String varDir) { return new File(varDir, id + "-" + format(timestamp) + ".config.json"); }

  private static String format(long timestamp) {
    return dateFormat.get().format(new Date(timestamp));
  }
}
