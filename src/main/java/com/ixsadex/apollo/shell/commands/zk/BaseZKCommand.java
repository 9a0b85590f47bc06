/*
 * Base for the zk shell commands: it holds the encoding, include/exclude and recursion options
 * that Karaf sets from the command line, folds the two recursion flags into one boolean, and
 * supplies a connected Curator client.
 */
package com.ixsadex.apollo.shell.commands.zk;

import com.ixsadex.apollo.shell.commands.BaseCommand;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.curator.framework.CuratorFramework;
import org.apache.karaf.shell.api.action.Option;

public abstract class BaseZKCommand extends BaseCommand {
  @Option(name = "-e", aliases = "--encoding",
        description = "Type of encoding for znodes. (Valid options: 'none', 'utf-8', 'base64')")
  String encoding;

  /**
   * This list and the exclude list below are compared with whole znode paths, so entries must be
   * full paths such as "/a/b".
   */
  @Option(name = "-ip", multiValued = true, aliases = "--include", description = "zk paths to include")
  List<String> includePaths;

  @Option(name = "-ep", multiValued = true, aliases = "--exclude", description = "zk paths to exclude")
  List<String> excludePaths;

  @Option(name = "-r", aliases = "--recursive",
        description = "Perform recursive operations on znodes")
  Boolean recursive;

  @Option(name = "-nr", aliases = "--non-recursive",
        description = "Do not perform recursive operations on znodes")
  Boolean nonrecursive;

  /**
   * Blocks for up to 10 seconds on the application's connection future and throws TimeoutException
   * if no client is ready by then.
   */
  protected CuratorFramework getCurator() throws InterruptedException, ExecutionException, TimeoutException {
    return application.getZookeeperConnection().getConnection().get(10, TimeUnit.SECONDS);
  }

  /**
   * Recursion is on unless it is turned off. With neither flag the result is true, with only -nr
   * it is false, and -r wins whenever it is given, even alongside -nr.
   */
  protected boolean isRecursive() {
    boolean recursive = false;
    if (this.recursive == null && nonrecursive == null) {
      recursive = true;
    } else if (this.recursive == null) {
      recursive = !nonrecursive;
    } else  {
      recursive = this.recursive;
    }
    return recursive;
  }
}
