/*
 * Launcher marked with type "zookeeper" that builds a JVMExecutor for ZooKeeper's QuorumPeerMain,
 * with zoo.cfg from the configured conf directory as its only argument. It adds no extra system
 * properties and accepts any config without validation. It also supplies a ZkLivenessDetector
 * built from the supervision settings, the address from getAddress and the configured port.
 */
package com.ixsadex.apollo.launcher;

import com.ixsadex.apollo.exec.JVMExecutor;
import com.ixsadex.apollo.launcher.model.ZookeeperLaunchConfig;
import com.ixsadex.apollo.supervisor.LivenessDetector;
import com.ixsadex.apollo.supervisor.ZkLivenessDetector;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LauncherType("zookeeper")
public class ZookeeperLauncher extends AbstractJavaLauncher<ZookeeperLaunchConfig> {
  private static final Logger log = LoggerFactory.getLogger(JavaLauncher.class);

  @Override
  public Class<ZookeeperLaunchConfig> getConfigType() {
    return ZookeeperLaunchConfig.class;
  }

  @Override protected JVMExecutor createJvmExecutor(ZookeeperLaunchConfig config) {
    JVMExecutor executor = new JVMExecutor("org.apache.zookeeper.server.quorum.QuorumPeerMain");

    String libDir = config.getFusionDirectories().getLibDir();
    // Class path setup is skipped when no lib directory is configured.
    if (libDir != null) {
      this.setClassPathFromLibDir(executor, libDir);
    }
    // confDir must be set, because Paths.get throws NullPointerException on a null first element.
    Path path = Paths.get(config.getFusionDirectories().getConfDir(), "zoo.cfg");
    executor.addArg(path.toString());
    return executor;
  }

  @Override protected Map<String, String> getFusionSystemProperties(ZookeeperLaunchConfig config) {
    return Collections.emptyMap();
  }

  @Override protected void validateInput(ZookeeperLaunchConfig config) {

  }

  @Override
  protected LivenessDetector getLivenessDetector(ZookeeperLaunchConfig config) {
    int livenessCheckInterval = config.getSupervisionConfig().getPollingIntervalMillis();
    // Non-positive settings fall back to defaults, so an interval of 0 becomes 1000 ms and a
    // failure threshold of -2 becomes 1.
    if (livenessCheckInterval <= 0) {
      livenessCheckInterval = 1000;
    }

    int pollingFailureThreshold = config.getSupervisionConfig().getPollingFailureCountThreshold();
    if (pollingFailureThreshold <= 0) {
      pollingFailureThreshold = 1;
    }

    String address = getAddress(config);

    return new ZkLivenessDetector(livenessCheckInterval, pollingFailureThreshold, address, config.getPort(),
        livenessCheckInterval);
  }
}
