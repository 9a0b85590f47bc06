/*
 * Base for stores that both read and write items of type T, adding serialization timing and
 * write-side overloads to the read store it extends. Each shorter putItem, deleteItem and
 * deleteAllItems overload fills in an empty uriParams map and, where none is given, a version of
 * -1, then forwards to a fuller overload. createItem, replaceItem and the fullest put and delete
 * variants are left to concrete subclasses. Metrics are registered once, in the constructor.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemWriter;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractItemStore<T> extends AbstractItemReadStore<T> implements ItemReadWriteStore<T> {

  protected String storePath;
  protected final Timer putItemTimer;
  protected final Meter notFound;
  protected final Timer serializeTimer;

  protected final ItemWriter<T> itemWriter;

  public AbstractItemStore(String storePath,
                           MetricRegistry metricRegistry,
                           ItemReader<T> itemReader,
                           ItemWriter<T> itemWriter) {
    super(metricRegistry, storePath, itemReader);
    this.storePath = storePath;
    // MetricRegistry.name(getClass(), ...) uses the runtime subclass, so each concrete store gets
    // its own putItem, notFound and serialize metrics instead of sharing one set.
    putItemTimer = this.metricRegistry.timer(MetricRegistry.name(getClass(), "putItem"));
    notFound = this.metricRegistry.meter(MetricRegistry.name(getClass(), "notFound"));
    serializeTimer = this.metricRegistry.timer(MetricRegistry.name(getClass(), "serialize"));
    this.itemWriter = itemWriter;
  }

  /**
   * Serializes through the injected writer and times each call. Any exception from the writer,
   * checked or unchecked, is wrapped in ItemSerializationException, with the item's toString in
   * the message.
   */
  protected byte[] asBytes(T item) throws ItemStoreException.ItemSerializationException {
    Timer.Context timer = serializeTimer.time();
    try {
      return itemWriter.write(item);
    } catch (Exception e) {
      throw new ItemStoreException.ItemSerializationException("Could not serialize item '" + item + "'", e);
    } finally {
      // Stopping in finally records failed serializations in the timer as well.
      timer.stop();
    }
  }

  @Override
  public int putItem(String id, T item) throws ItemStoreException {
    return putItem(id, new HashMap<>(), item, -1);
  }

  @Override
  public int putItem(String id, T item, int version) throws ItemStoreException {
    return putItem(id, new HashMap<>(), item, version);
  }

  @Override
  public int putItem(String id, Map<String, Object> uriParams, T item) throws ItemStoreException {
    return putItem(id, uriParams, item, -1);
  }

  @Override
  public int putItem(String id, Map<String, Object> uriParams, T item, int version) throws ItemStoreException {
    // Create is tried first, without the version. Only when the item already exists does the call
    // fall back to replaceItem with the given version, so for a new id the version argument has no
    // effect.
    try {
      return createItem(id, uriParams, item);
    } catch (ItemStoreException.ItemAlreadyExistsException e) {
      // Item already exists - replace it
      return replaceItem(id, uriParams, item, version);
    }
  }

  @Override
  public int putItem(String id, T item, int version, boolean create) throws ItemStoreException {
    return putItem(id, new HashMap<>(), item, version, create);
  }

  @Override
  public boolean deleteItem(String id) throws ItemStoreException {
    return deleteItem(id, new HashMap<>());
  }

  @Override
  public boolean deleteItem(String id, int version) throws ItemStoreException {
    return deleteItem(id, new HashMap<>(), version);
  }

  @Override
  public boolean deleteItem(String id, Map<String, Object> uriParams) throws ItemStoreException {
    return deleteItem(id, uriParams, -1);
  }

  @Override
  public void deleteAllItems() throws ItemStoreException {
    deleteAllItems(new HashMap<>());
  }
}
