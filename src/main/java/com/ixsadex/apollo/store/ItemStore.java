/*
 * Stores items of type T as ZooKeeper nodes through a Curator client, with each item id being a
 * child name under itemPath. Reads go from hasItem to getItemBytes to getItem, which returns the
 * bytes or the deserialized item together with a child flag and the node's data version. Writes
 * serialize the item with the writer and use ZooKeeper versions for optimistic concurrency:
 * createItem fails if the node exists, and replaceItem and deleteItem fail on a version mismatch.
 * ZooKeeper failures are wrapped in ItemStoreException subclasses, and get, put and list calls are
 * timed with inherited timers.
 */
package com.ixsadex.apollo.store;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.ACLBackgroundPathAndBytesable;
import org.apache.curator.framework.api.BackgroundPathAndBytesable;
import org.apache.curator.framework.api.BackgroundPathable;
import org.apache.curator.framework.api.WatchPathable;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * Apollo's Simple Item Store backed by ZooKeeper
 *
 * @param <T> The type of Item to be stored
 */
public class ItemStore<T> extends AbstractItemStore<T> {
  /**
   * Curator client for every ZooKeeper call; it is not final and is read only through getCurator,
   * which rejects null.
   */
  protected CuratorFramework curatorFramework;
  /**
   * Node mode for nodes made by createItem; the five-argument constructor passes PERSISTENT.
   */
  protected final CreateMode createMode;

  public ItemStore(CuratorFramework curator, MetricRegistry metricRegistry, String itemPath,
                   ItemReader<T> reader, ItemWriter<T> writer) {
    this(curator, metricRegistry, itemPath, reader, writer, CreateMode.PERSISTENT);
  }

  public ItemStore(CuratorFramework curator, MetricRegistry metricRegistry, String itemPath,
                   ItemReader<T> reader, ItemWriter<T> writer, CreateMode createMode) {
    super(itemPath, metricRegistry, reader, writer);
    this.curatorFramework = curator;
    this.createMode = createMode;
  }

  @Override
  public boolean hasItem(String id) throws ItemStoreException {
    String path = getPath(id);
    try {
      // checkExists returns a Stat for an existing node and null otherwise, so a missing node
      // gives false rather than an exception; any client failure becomes ItemStorageException.
      return (getCurator().checkExists().forPath(path) != null);
    } catch (Exception e) {
      throw new ItemStoreException.ItemStorageException("Could not check path '"+path+"' in ZooKeeper", e);
    }
  }

  /**
   * Central guard for the client: a null client surfaces here as IllegalStateException instead of
   * a NullPointerException inside a Curator call.
   */
  private CuratorFramework getCurator() {
    if (curatorFramework != null) {
      return curatorFramework;
    }
    throw new IllegalStateException("Zookeeper is not yet available");
  }

  public CreateMode getCreateMode() {
    return createMode;
  }

  @Override
  public ItemAndVersion<T> getItem(final String id) throws ItemStoreException {
    // Absent bytes map to an absent result without calling the reader, so a missing id never
    // produces a deserialization error.
    final ItemAndVersion<byte[]> itemWithVersion = getItemBytes(id);
    if (!itemWithVersion.isPresent()) return ItemAndVersion.absent();

    // read in the bytes so that we can deserialize
    final byte[] jsonBytes = itemWithVersion.get();

    try {
      final T item = convert(jsonBytes);
      // The child flag and version are carried over from the byte result, so a caller can pass the
      // version back to replaceItem or deleteItem.
      return ItemAndVersion.of(item, itemWithVersion.hasChildren(), itemWithVersion.version());
    } catch (ItemStoreException.ItemDeserializationException iex) {
      // With debug logging the full stack trace is logged; otherwise only the root cause message
      // is logged at warn. In both cases the failure is rethrown, wrapped with the id.
      if (LOG.isDebugEnabled())
        LOG.debug("Error deserializing item with id " + id, iex);
      else
        LOG.warn("Error deserializing item with id "+id+": "+ Throwables.getRootCause(iex).getMessage());
      throw new ItemStoreException.ItemDeserializationException("Error deserializing item with id "+id+": ", iex);
    }
  }

  @Override
  public List<T> getItems() throws ItemStoreException {
    final List<String> ids = listItems();
    final List<T> items = new ArrayList<>(ids.size());
    for (String id : ids) {
      // Ids can vanish between listing and reading, and hasItem skips those. Any failure from
      // getItem, not only a deserialization error, is logged at trace and the item is left out, so
      // the result can be shorter than the id list.
      if (hasItem(id)) {
        try {
          ItemAndVersion<T> item = getItem(id);
          if (item.isPresent())
            items.add(item.get());
        } catch (Exception e) {
          LOG.trace("Error deserializing item with id " + id, e);
        }
      }
    }
    return items;
  }

  @Override
  public ItemAndVersion<byte[]> getItemBytes(String id) throws ItemStoreException.ItemStorageException {
    final Timer.Context timerContext = getItemTimer.time();
    try {
      // A missing node returns absent before any read is attempted.
      if (!hasItem(id)) return ItemAndVersion.absent();

      String path = getPath(id);
      // The read itself fills this Stat, so the version and child count come from the same
      // snapshot as the bytes.
      Stat stat = new Stat();
      final byte[] jsonBytes;
      try {
        jsonBytes = getCurator().getData().storingStatIn(stat).forPath(path);
      } catch (KeeperException.NoNodeException nne) {
        return ItemAndVersion.absent(); // item deleted out from under us between checking if it existed and reading it
      } catch (Exception e) {
        throw new ItemStoreException.ItemStorageException("Could not read bytes from ZooKeeper for path '" + path + "'", e);
      }
      // hasChildren is true when the node has at least one child; for example, a node with two
      // children and data version 3 yields hasChildren true and version 3.
      return ItemAndVersion.of(jsonBytes, stat.getNumChildren() > 0, stat.getVersion());
    } finally {
      timerContext.stop();
    }
  }

  @Override
  public int putItem(String id, T item, int version, boolean create) throws ItemStoreException {
    // Only adds timing around the inherited putItem; the finally block stops the timer whether the
    // write succeeds or throws.
    final Timer.Context timerContext = putItemTimer.time();
    try {
      return super.putItem(id, item, version, create);
    } finally {
      timerContext.stop();
    }
  }

  @Override
  public int putItem(String id, T item, int version) throws ItemStoreException {
    final Timer.Context timerContext = putItemTimer.time();
    try {
      return super.putItem(id, item, version);
    } finally {
      timerContext.stop();
    }
  }

  /**
   * Serializes before touching ZooKeeper, so a serialization failure leaves the store unchanged;
   * creatingParentsIfNeeded also creates missing ancestors of the path.
   */
  @Override
  public int createItem(String id, T item) throws ItemStoreException {
    final byte[] jsonBytes;
    try {
      jsonBytes = asBytes(item);
    } catch (Exception e) {
      throw new ItemStoreException.ItemSerializationException("Could not serialize item '"+item+"' with id '"+id, e);
    }
    final String path = getPath(id);
    try {
      getCurator().create().creatingParentsIfNeeded().withMode(createMode).forPath(path, jsonBytes);
      // A newly created ZooKeeper node starts at data version 0, which is returned as the item's
      // version.
      return 0;
    } catch (KeeperException.NodeExistsException nee) {
      throw new ItemStoreException.ItemAlreadyExistsException("Could not create path '"+path+"', already exists");
    } catch (Exception cexc) {
      // Before the generic wrap, a lost connection may be reported as an oversized payload
      // instead.
      checkDataLengthError(cexc, path, jsonBytes.length);
      throw new ItemStoreException.ItemStorageException("Could not create path '"+path+"'", cexc);
    }
  }

  @Override
  public int replaceItem(String id, T item, int version) throws ItemStoreException {
    final byte[] jsonBytes;
    try {
      jsonBytes = asBytes(item);
    } catch (Exception e) {
      throw new ItemStoreException.ItemSerializationException("Could not serialize item '"+item+"' with id '"+id, e);
    }

    final String path = getPath(id);
    Stat newStat;
    try {
      // setData succeeds only when the stored version matches the given one, and in ZooKeeper a
      // version of -1 matches any version.
      newStat = getCurator().setData().withVersion(version).forPath(path, jsonBytes);
    } catch (KeeperException.BadVersionException nsn) {
      throw new ItemStoreException.ItemVersionException("Could not update path '"+path+"', wrong version");
    } catch (Exception cexc) {
      checkDataLengthError(cexc, path, jsonBytes.length);
      throw new ItemStoreException.ItemStorageException("Could not update path '"+path+"'", cexc);
    }
    // ZooKeeper raises the data version by one on each write, so this is the prior stored version
    // plus one.
    return newStat.getVersion();
  }

  /**
   * Only a ConnectionLossException is examined, and it is reported as a size failure when the
   * payload exceeds the jute.maxbuffer system property. With the property unset, the limit is
   * 0xfffff, which is 1048575 bytes. A 2000000-byte item throws here, while a 500000-byte item
   * returns, and the caller then throws its generic error.
   */
  protected void checkDataLengthError(Exception e, String path, int dataLen) throws ItemStoreException.ItemStorageException {
    if (!(e instanceof KeeperException.ConnectionLossException)) return;

    String juteMaxbufferProp = System.getProperty("jute.maxbuffer");
    int juteMaxbuffer = juteMaxbufferProp != null ? Integer.parseInt(juteMaxbufferProp) : 0xfffff; // default to ~1M
    if (dataLen > juteMaxbuffer) {
      throw new ItemStoreException.ItemStorageException("Length of data for path '" + path + "' (" + dataLen +
          ") exceeds the jute.maxbuffer setting " + juteMaxbuffer + " and cannot be saved!", e);
    }
  }

  @Override
  public boolean deleteItem(String id, int version) throws ItemStoreException {
    // The pre-check makes a missing id return false; the later NoNodeException covers a node
    // deleted by someone else in between.
    if (!hasItem(id)) {
      return false;
    }

    String path = getPath(id);
    try {
      // deletingChildrenIfNeeded removes the whole subtree under the item before deleting the item
      // node itself.
      getCurator().delete().deletingChildrenIfNeeded().withVersion(version).forPath(path);
      return true;
    } catch (KeeperException.NoNodeException nne) {
      return false;
    } catch (KeeperException.BadVersionException nsn) {
      throw new ItemStoreException.ItemVersionException("Could not delete path '" + path + "', wrong version", nsn);
    } catch (Exception cexc) {
      throw new ItemStoreException.ItemStorageException("Could not delete path '" + path + "'", cexc);
    }
  }

  @Override
  public List<String> deleteAllItems() throws ItemStoreException {
    // Each id goes through the one-argument deleteItem, which passes -1 so any version matches.
    // Ids already gone are left out of the result, and a failure on one id ends the loop with
    // later ids untouched.
    List<String> ids = listItems();
    List<String> deleted = new ArrayList<>(ids.size());
    for (String id : ids) {
      boolean del = deleteItem(id);
      if (del) {
        deleted.add(id);
      }
    }
    return deleted;
  }

  @Override
  public List<String> listItems() throws ItemStoreException {
    final Timer.Context timerContext = listItemsTimer.time();
    try {
      List<String> ids;
      // The ids are the child names of this parent node.
      String path = itemPath;
      try {
        ids = getCurator().getChildren().forPath(path);
      } catch (KeeperException.NoNodeException nne) {
        // A missing parent node means there are no items, so the result is an empty list rather
        // than an error.
        ids = Collections.emptyList();
      } catch (Exception cexc) {
        LOG.debug("Could not list items in ZooKeeper path " + path, cexc);
        throw new ItemStoreException.ItemStorageException("Could not list items at ZooKeeper path " + path, cexc);
      }
      return ids;
    } finally {
      // close stops the timer, just as stop does in the other timed methods.
      timerContext.close();
    }
  }
}
