package com.ixsadex.apollo.store;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for the stores that keep one serialized item per id under a common item path. It holds the
 * reader and writer, the metrics, and the create-or-replace logic of putItem; subclasses supply
 * the storage calls.
 *
 * @param <T> The type of Item to be stored
 */
public abstract class AbstractItemStore<T> implements ItemReadWriteStore<T> {
  protected final Logger LOG = LoggerFactory.getLogger(getClass());

  protected final String itemPath;
  protected final MetricRegistry metricRegistry;
  protected final ItemReader<T> itemReader;
  protected final ItemWriter<T> itemWriter;

  protected final Timer getItemTimer;
  protected final Timer putItemTimer;
  protected final Timer listItemsTimer;
  protected final Timer serializeTimer;
  protected final Timer deserializeTimer;

  protected AbstractItemStore(String itemPath, MetricRegistry metricRegistry, ItemReader<T> itemReader, ItemWriter<T> itemWriter) {
    // A trailing slash is dropped so getPath never produces "//".
    this.itemPath = itemPath.endsWith("/") && itemPath.length() > 1 ? itemPath.substring(0, itemPath.length() - 1) : itemPath;
    this.metricRegistry = metricRegistry;
    this.itemReader = itemReader;
    this.itemWriter = itemWriter;
    // Metric names come from the concrete class and the item path, so two stores of one class
    // at different paths keep separate timers.
    getItemTimer = metricRegistry.timer(MetricRegistry.name(getClass(), this.itemPath, "getItem"));
    putItemTimer = metricRegistry.timer(MetricRegistry.name(getClass(), this.itemPath, "putItem"));
    listItemsTimer = metricRegistry.timer(MetricRegistry.name(getClass(), this.itemPath, "listItems"));
    serializeTimer = metricRegistry.timer(MetricRegistry.name(getClass(), this.itemPath, "serialize"));
    deserializeTimer = metricRegistry.timer(MetricRegistry.name(getClass(), this.itemPath, "deserialize"));
  }

  public String getItemPath() {
    return itemPath;
  }

  /**
   * The storage path of one item: the item path, a slash, then the id.
   */
  protected String getPath(String id) {
    return itemPath + "/" + id;
  }

  protected byte[] asBytes(T item) throws ItemStoreException.ItemSerializationException {
    final Timer.Context timer = serializeTimer.time();
    try {
      return itemWriter.write(item);
    } catch (Exception e) {
      throw new ItemStoreException.ItemSerializationException("Could not serialize item '" + item + "'", e);
    } finally {
      timer.stop();
    }
  }

  protected T convert(byte[] bytes) throws ItemStoreException.ItemDeserializationException {
    final Timer.Context timer = deserializeTimer.time();
    try {
      return itemReader.read(bytes);
    } catch (Exception e) {
      throw new ItemStoreException.ItemDeserializationException("Could not deserialize item at " + itemPath, e);
    } finally {
      timer.stop();
    }
  }

  @Override
  public int putItem(String id, T item, int updateVersion) throws ItemStoreException {
    return putItem(id, item, updateVersion, true);
  }

  /**
   * With create set, a missing item is created (the version is not checked then) and an existing
   * one is replaced at the given version. Without it, only an existing item can be written.
   */
  @Override
  public int putItem(String id, T item, int updateVersion, boolean create) throws ItemStoreException {
    if (create) {
      try {
        return createItem(id, item);
      } catch (ItemStoreException.ItemAlreadyExistsException e) {
        // Item already exists - replace it
        return replaceItem(id, item, updateVersion);
      }
    }
    if (!hasItem(id)) {
      throw new ItemStoreException.ItemStorageException("Item '" + id + "' does not exist at " + itemPath);
    }
    return replaceItem(id, item, updateVersion);
  }
}
