package com.ixsadex.connectors.webdriver;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process and port helpers for the browser workers: finding the browser processes a worker
 * started (by markers on their command line), killing them and finding the ports they listen on.
 */
public final class OSUtils {

  private static final Logger LOG = LoggerFactory.getLogger(OSUtils.class);
  private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

  private OSUtils() {
  }

  public static boolean isWindows() {
    return OS.contains("win");
  }

  public static boolean isMac() {
    return OS.contains("mac");
  }

  /** The ids of the processes whose command line contains every one of the markers. */
  public static Set<Integer> getProcessIds(List<String> markers, boolean diagnosticMode) {
    Set<Integer> pids = new LinkedHashSet<>();
    ProcessHandle.allProcesses().forEach(p -> {
      String commandLine = commandLine(p);
      if (commandLine != null && markers.stream().allMatch(commandLine::contains)) {
        pids.add((int) p.pid());
      }
    });
    if (diagnosticMode) {
      LOG.info("Processes matching {}: {}", markers, pids);
    }
    return pids;
  }

  /** The command lines of the processes whose command line contains the marker. */
  public static List<String> getCommandLinesFor(String marker, boolean diagnosticMode) {
    List<String> commandLines = new ArrayList<>();
    ProcessHandle.allProcesses().forEach(p -> {
      String commandLine = commandLine(p);
      if (commandLine != null && commandLine.contains(marker)) {
        commandLines.add(commandLine);
      }
    });
    if (diagnosticMode) {
      LOG.info("Command lines matching '{}': {}", marker, commandLines);
    }
    return commandLines;
  }

  public static void killPid(Integer pid) {
    ProcessHandle.of(pid).ifPresent(p -> {
      if (!p.destroyForcibly()) {
        LOG.warn("Could not kill process {}", pid);
      }
    });
  }

  /** A port that is free right now on all interfaces. */
  public static int findRandomOpenPortOnAllLocalInterfaces() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      socket.setReuseAddress(true);
      return socket.getLocalPort();
    }
  }

  /**
   * The "host:port" addresses the matching processes listen on (TCP). Read from /proc, so only
   * Linux gives results; other systems get an empty set.
   */
  public static Set<String> getHostPortsListenedToByProcess(List<String> markers, boolean diagnosticMode) {
    Set<String> hostPorts = new LinkedHashSet<>();
    if (!Files.isDirectory(Paths.get("/proc/net"))) {
      LOG.warn("Listening ports can only be looked up on Linux");
      return hostPorts;
    }
    for (Integer pid : getProcessIds(markers, diagnosticMode)) {
      Set<String> inodes = socketInodes(pid);
      for (String table : new String[]{"tcp", "tcp6"}) {
        hostPorts.addAll(listeningAddresses(Paths.get("/proc", String.valueOf(pid), "net", table), inodes));
      }
    }
    if (diagnosticMode) {
      LOG.info("Ports listened to by processes matching {}: {}", markers, hostPorts);
    }
    return hostPorts;
  }

  /** The full command line; /proc is read first since the JDK may cut long ones short. */
  private static String commandLine(ProcessHandle p) {
    Path procCmdline = Paths.get("/proc", String.valueOf(p.pid()), "cmdline");
    try {
      if (Files.isReadable(procCmdline)) {
        String cmd = new String(Files.readAllBytes(procCmdline), StandardCharsets.UTF_8).replace('\0', ' ').trim();
        if (!cmd.isEmpty()) {
          return cmd;
        }
      }
    } catch (IOException e) {
      // the process has gone away, or /proc is not there
    }
    Optional<String> cmd = p.info().commandLine();
    return cmd.orElse(null);
  }

  private static Set<String> socketInodes(int pid) {
    Set<String> inodes = new HashSet<>();
    try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc", String.valueOf(pid), "fd"))) {
      for (Path fd : fds) {
        try {
          String target = Files.readSymbolicLink(fd).toString();
          if (target.startsWith("socket:[")) {
            inodes.add(target.substring("socket:[".length(), target.length() - 1));
          }
        } catch (IOException e) {
          // descriptor closed meanwhile
        }
      }
    } catch (IOException e) {
      LOG.debug("Cannot read the descriptors of process {}", pid, e);
    }
    return inodes;
  }

  /** Lines: "sl local_address rem_address st ... inode"; state 0A is LISTEN. */
  private static Set<String> listeningAddresses(Path table, Set<String> inodes) {
    Set<String> res = new LinkedHashSet<>();
    try {
      List<String> lines = Files.readAllLines(table, StandardCharsets.UTF_8);
      for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
        String[] cols = line.trim().split("\\s+");
        if (cols.length > 9 && "0A".equals(cols[3]) && inodes.contains(cols[9])) {
          String[] local = cols[1].split(":");
          int port = Integer.parseInt(local[1], 16);
          String host = local[0].length() == 8 ? ipv4(local[0]) : "[::1]";
          res.add(("0.0.0.0".equals(host) ? "127.0.0.1" : host) + ":" + port);
        }
      }
    } catch (IOException | RuntimeException e) {
      LOG.debug("Cannot read {}", table, e);
    }
    return res;
  }

  /** /proc/net/tcp keeps IPv4 addresses as little-endian hex. */
  private static String ipv4(String hex) {
    StringBuilder sb = new StringBuilder();
    for (int i = 6; i >= 0; i -= 2) {
      sb.append(Integer.parseInt(hex.substring(i, i + 2), 16));
      if (i > 0) {
        sb.append('.');
      }
    }
    return sb.toString();
  }
}
