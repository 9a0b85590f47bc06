/*
 * Static helpers that prepare a Solr node before launch: they make sure the ZooKeeper chroot named
 * in the Solr connect string exists, and they seed the data directory from the install tree when
 * solr.xml is missing. For the chroot, ZooKeeper's ConnectStringParser splits the connect string,
 * the host list is rebuilt without the chroot suffix, and a short-lived Curator client connects at
 * the root to check for the path and create it. The only field is the logger, so no state is kept
 * between calls.
 */
package com.ixsadex.apollo.launcher;

import com.google.common.base.Throwables;
import com.ixsadex.apollo.launcher.model.JettyLaunchConfig;
import com.ixsadex.apollo.launcher.model.SolrLaunchConfig;
import com.ixsadex.apollo.launcher.model.ZKConnectionConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.client.ConnectStringParser;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrLauncherUtils {
  private static final Logger log = LoggerFactory.getLogger(SolrLauncherUtils.class);

  public static void createSolrChrootIfNotExists(JettyLaunchConfig launchConfig) {
    ZKConnectionConfig solrZkConnectionConfig = launchConfig.getSolrZkConnectionConfig();
    String solrConnectString = solrZkConnectionConfig.getZkConnect();
    ConnectStringParser connectStringParser = new ConnectStringParser(solrConnectString);
    // Null when the connect string carries no chroot suffix, and then nothing is created.
    String solrChRoot = connectStringParser.getChrootPath();
    // The client must connect without the chroot, because the chroot node itself may not exist
    // yet; for example "zk1:2181,zk2:2181/solr" gives "zk1:2181,zk2:2181" and the chroot "/solr".
    String zkServerString = formZKConnectString(connectStringParser);

    if (solrChRoot != null) {
      try {
        createZKPathIfNotExists(zkServerString, solrChRoot, solrZkConnectionConfig);
      } catch (Exception e) {
        log.info("Exception while creating chroot '{}' for ZK server '{}' ", solrChRoot, zkServerString);
        // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked ones in
        // a RuntimeException, so callers never see a checked exception.
        throw Throwables.propagate(e);
      }
    }
  }

  public static String formZKConnectString(ConnectStringParser connectStringParser) {
    String zkConnectString = "";
    List<InetSocketAddress> addresses = connectStringParser.getServerAddresses();
    for (int i = 0; i < addresses.size(); i++) {
      // Joins host and port for each parsed address, separated by commas with none after the last;
      // an empty address list yields "".
      zkConnectString += addresses.get(i).getHostName() + ":" + addresses.get(i).getPort();
      if (i != addresses.size() - 1) {
        zkConnectString += ",";
      }
    }
    return zkConnectString;
  }

  public static void createZKPathIfNotExists(String zkServerString, String chrootPath,
      ZKConnectionConfig connectionConfig) throws Exception {
    // RetryOneTime(1000) retries a failed operation once, after a one-second wait.
    CuratorFramework curator = newClient(zkServerString, connectionConfig.getSessionTimeout(),
        connectionConfig.getConnectionTimeout(), new RetryOneTime(1000));
    try {
    // newClient only builds the client, so start() must come before any ZooKeeper call.
    curator.start();

    Stat stat = curator.checkExists().forPath(chrootPath);

    if (stat == null) {
      log.info("Creating chroot '{}' in ZK server '{}'", chrootPath, zkServerString);

      // creatingParentsIfNeeded also creates missing ancestors, so "/a/b" works when "/a" is
      // absent.
      curator.create().creatingParentsIfNeeded().forPath(chrootPath);
    }

    } finally {
      // Runs whether the check or the create succeeded or threw.
      curator.close();
    }
  }


  public static CuratorFramework newClient(String connectString, int sessionTimeoutMs, int connectTimeoutMs,
      RetryPolicy retryPolicy) {
    CuratorFrameworkFactory.Builder cfb =
        CuratorFrameworkFactory.builder().connectString(connectString).sessionTimeoutMs(sessionTimeoutMs)
            .connectionTimeoutMs(connectTimeoutMs).retryPolicy(retryPolicy);
    // Returned unstarted; the caller owns the client and must start and close it.
    CuratorFramework cf = cfb.build();

    return cf;
  }

  public static void copySolrConfigIfNotExists(SolrLaunchConfig config) {
    Path solrXmlPath = Paths.get(config.getFusionDirectories().getDataDir(), "solr.xml");
    log.debug("Checking to see if " + solrXmlPath.toString() + " exists already");
    // solr.xml marks an initialized data directory. Files.notExists returns false when existence
    // cannot be determined, so the copy is skipped in that case too.
    if (Files.notExists(solrXmlPath)) {
      log.info(solrXmlPath.toString() + " does not exist. Extracting.");
      Path fromPath = Paths.get(config.getInstallDir(), "server", "solr");
      Path toPath = Paths.get(config.getFusionDirectories().getDataDir());
      log.debug("Copying " + fromPath.toString() + " to " + toPath.toString());
      try {
        // Copies the whole installDir/server/solr tree into dataDir, merging with any files
        // already there.
        FileUtils.copyDirectory(fromPath.toFile(), toPath.toFile());
      } catch (IOException e) {
        // A failed copy is only logged, and the method still returns normally.
        log.warn("Could not copy " + fromPath.toString() +
          " to " + toPath.toString() +
          ". Solr may not start. Error was: ", e);
      }
    } else {
      log.debug(solrXmlPath.toString() + " exists");
    }
  }
}
