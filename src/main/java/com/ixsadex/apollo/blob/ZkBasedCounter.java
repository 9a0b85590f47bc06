/*
 * Keeps a named long counter in ZooKeeper through Curator, stored as decimal UTF-8 text at
 * /counters/<name>. The constructor creates the node with "0" if it does not exist yet. get parses
 * the current text, and set overwrites it without a version check, so the last writer wins. Every
 * Curator or parse failure is rethrown as a RuntimeException carrying the counter name.
 */
package com.ixsadex.apollo.blob;

import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.data.Stat;

public class ZkBasedCounter {
  
  private static final String PATH = "/counters";

  private final CuratorFramework curator;
  private final String name;
  private final String path;

  public ZkBasedCounter(CuratorFramework curator, String name) {
    this.curator = curator;
    this.name = name;
    this.path = PATH + "/" + name;
    init();
  }

  private void init () {
    try {
      // The existence check also creates the /counters parent container if missing, so the create
      // below needs only the leaf node.
      Stat stat = curator.checkExists().creatingParentContainersIfNeeded().forPath(this.path);
      if (stat != null) { // counter already exists
        return;
      }
      // If another process creates the node between the check and this call, create fails and the
      // constructor throws.
      this.curator.create().forPath(path, "0".getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize zk based counter "+this.name, e);
    }
  }
  
  public long get () {
    try {
      byte[] ba = this.curator.getData().forPath(this.path);
      String str = new String(ba, StandardCharsets.UTF_8);
      // Non-numeric node content raises NumberFormatException, which is wrapped like any other
      // read failure.
      return Long.parseLong(str);
    } catch (Exception e) {
      throw new RuntimeException("Could not read zk based counter "+this.name, e);
    }
  }

  public void set (long val) {
    try {
      this.curator.setData().forPath(path, Long.toString(val).getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      throw new RuntimeException("Could not set zk based counter "+this.name, e);
    }
  }
}
