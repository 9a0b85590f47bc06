/*
 * Waits until the application's ZooKeeper connection is available and started, then returns a
 * message naming the connect string and namespace. Each wait on the connection future lasts up to
 * 10 seconds, and a timeout logs and retries. Cancellation, a failed connection or an interruption
 * ends the command with a message, or with null when interrupted.
 */
package com.ixsadex.apollo.shell.commands;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.karaf.shell.api.action.Command;

@Command(scope = "zk", name = "connect", description = "Connect to ZooKeeper")
public class ZookeeperConnectCommand extends BaseCommand {

  @Override
  protected Object doExecute() throws Exception {
    // Example: connect string zk1:2181 and namespace apollo give "zk1:2181/apollo", which is used
    // only in the messages.
    String zkconnect = application.getZookeeperConnection().getZkConnectionConfig().getZkConnect()  + "/" +
        application.getZookeeperConnection().getZkConnectionConfig().getNamespace();

    log.info("Connecting to " + zkconnect);
    boolean connectd = false;
    while (!connectd) {
      try {
        CuratorFramework curator = application.getZookeeperConnection().getConnection().get(10, TimeUnit.SECONDS);
        // A client that is returned but not yet STARTED makes the loop wait again without logging.
        if (curator.getState().equals(CuratorFrameworkState.STARTED)) connectd = true;
      } catch (CancellationException e) {
        log.error("Zookeeper connection cancelled");
        return "Zookeeper connection cancelled";
      } catch (ExecutionException e) {
        log.error("Error while waiting for Zookeeper connection: ", e.getCause());
        // The failure's cause message becomes the command's result.
        return e.getCause().getMessage();
      } catch (TimeoutException e) {
        log.info("Still waiting...");
      } catch (InterruptedException e) {
        log.info("Interrupted while waiting for Zookeeper connection");
        return null;
      }
    }

    return "Connected to ZK: " + zkconnect;
  }
}
