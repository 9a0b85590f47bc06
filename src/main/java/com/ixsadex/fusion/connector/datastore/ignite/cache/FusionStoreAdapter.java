/*
 * Backs an Ignite cache of IgniteFetchItem values with one Fusion collection. FusionItemMapper
 * turns cache entries into map documents and back, and a FusionCacheClient bound to the collection
 * carries every read and write. All adapters share one lazily built FusionClient, which is created
 * under a Monitor from a Curator connection obtained through Guice. Each write or delete commits
 * on its own. If one fails and the collection no longer exists, the failure is swallowed and later
 * writes and deletes are skipped until create() runs; loads ignore that flag.
 */
package com.ixsadex.fusion.connector.datastore.ignite.cache;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Monitor;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.ServiceCache;
import com.ixsadex.fusion.connector.datastore.ignite.IgniteCacheConfigFactory;
import com.ixsadex.fusion.connector.datastore.ignite.cache.client.FusionCacheClient;
import com.ixsadex.fusion.connector.datastore.ignite.cache.client.NativeFusionCacheClient;
import com.ixsadex.fusion.connector.datastore.ignite.cache.mapping.FusionItemMapper;
import com.ixsadex.fusion.connector.datastore.ignite.model.IgniteFetchItem;
import com.ixsadex.fusion.connector.plugin.ext.store.ConnectorDataStore;
import com.ixsadex.fusion.service.CuratorBasedFusionClientProvider;
import com.ixsadex.fusion.service.FusionCollections;
import com.ixsadex.fusion.service.module.CuratorFrameworkModule;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.cache.Cache;
import javax.cache.configuration.Factory;
import javax.cache.integration.CacheLoaderException;
import javax.cache.integration.CacheWriterException;
import javax.inject.Inject;

import org.apache.curator.framework.CuratorFramework;
import org.apache.ignite.cache.store.CacheStoreAdapter;
import org.apache.ignite.lang.IgniteBiInClosure;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FusionStoreAdapter extends CacheStoreAdapter<String, IgniteFetchItem>
        implements ConnectorDataStore.StoreBackend {
  private static final Logger logger = LogManager.getLogger(FusionStoreAdapter.class);
  /**
   * Filled on first use by getFusionClient and then handed to each later caller instead of
   * building another client.
   */
  static FusionClient fusionClient;
  /**
   * Serialises the null check and the creation in getFusionClient, so concurrent first callers
   * build at most one client.
   */
  static Monitor monitor = new Monitor();
  private final FusionCacheClient client;
  private final FusionItemMapper mapper;
  private final FusionCollections fusionCollections;
  private final String collectionName;
  /**
   * Starts true and is set false only when a write or delete fails after the collection has
   * disappeared. Until create() sets it true again, this instance skips all later writes and deletes.
   */
  private final AtomicBoolean collectionAvailable;

  /**
   * Calls getFusionClient, so the first adapter built can block on creating the client or throw if
   * no Curator connection is available; the cache client and the collection helper share that one
   * FusionClient.
   */
  public FusionStoreAdapter(String collectionName, FusionItemMapper mapper) {
    this.collectionName = collectionName;
    this.mapper = Preconditions.checkNotNull(mapper);
    final FusionClient fusionClientInstance = getFusionClient();
    client = new NativeFusionCacheClient(collectionName, fusionClientInstance);
    fusionCollections = new FusionCollections(fusionClientInstance);
    collectionAvailable = new AtomicBoolean(true);
  }

  /**
   * The monitor is left in finally, so a failed creation leaves fusionClient null and the next
   * call tries again from scratch.
   */
  public static FusionClient getFusionClient() {
    monitor.enter();
    try {
      if (fusionClient == null) {
        Injector injector = Guice.createInjector(new CuratorFrameworkModule());
        Optional<CuratorFramework> curatorFramework =
                injector.getInstance(Key.get(new TypeLiteral<Optional<CuratorFramework>>() {}));
        // An empty Optional from the injector means no Curator connection was configured, and no
        // client can be built without one.
        if (!curatorFramework.isPresent()) {
          throw new RuntimeException("Could not create fusion client");
        }
        ServiceCache serviceCache = new ServiceCache(curatorFramework.get(), "/services");
        final CuratorBasedFusionClientProvider provider = new CuratorBasedFusionClientProvider(serviceCache);
        fusionClient = provider.get();
      }
      return fusionClient;
    } finally {
      monitor.leave();
    }
  }

  /**
   * Holds only the collection name, so each create() builds a fresh adapter with its own mapper.
   */
  public static class FusionCacheStoreFactory implements Factory<FusionStoreAdapter> {
    private final String collectionName;

    @Inject
    public FusionCacheStoreFactory(String collectionName) {
      this.collectionName = Preconditions.checkNotNull(collectionName);
    }

    @Override
    public FusionStoreAdapter create() {
      return new FusionStoreAdapter(collectionName, new FusionItemMapper());
    }
  }

  private FusionCacheClient getCacheClient() {
    return client;
  }

  /**
   * Creates the collection only when it is missing, then turns writes and deletes back on after a
   * vanished collection switched them off.
   */
  @Override
  public void create() {
    if (!fusionCollections.collectionExists(collectionName)) {
      fusionCollections.createCollection(collectionName);
    }
    collectionAvailable.set(true);
  }

  /**
   * Leaves collectionAvailable unchanged, so a later write still tries and only switches the flag
   * off after it fails against the missing collection.
   */
  @Override
  public void destroy() {
    if (fusionCollections.collectionExists(collectionName)) {
      fusionCollections.deleteCollection(collectionName);
    }
  }

  @Override
  public void loadCache(IgniteBiInClosure<String, IgniteFetchItem> closure, Object... args) {
    // Streams every document in the collection; the mapper derives each document's cache key and
    // item before they go to Ignite's closure, and args are not used.
    getCacheClient().loadAll(doc -> closure.apply(mapper.getCacheKey(doc), mapper.fromMapDocument(doc)));
  }

  @Override
  public Map<String, IgniteFetchItem> loadAll(Iterable<? extends String> keys) {
    // Each key is passed through String.valueOf before the lookup.
    final List<String> keyStrings = Lists.newArrayList(keys).stream().map(String::valueOf).collect(Collectors.toList());
    final Map<Object, Map<String, Object>> all = getCacheClient().getAllAsMap(keyStrings);
    // The result is keyed by the cache key the mapper reads from each returned document, not by
    // the requested ids, so ids with no document are absent; two documents with the same cache key
    // make Collectors.toMap throw IllegalStateException.
    return all.entrySet().stream().collect(Collectors
            .toMap(entry -> mapper.getCacheKey(entry.getValue()),
                    entry -> mapper.fromMapDocument(entry.getValue())));
  }

  @Override
  public void writeAll(Collection<Cache.Entry<? extends String, ? extends IgniteFetchItem>> entries) {
    if (!collectionAvailable.get()) {
      logger.info("Aborting writeAll because collection={} is no longer available.", collectionName);
      return;
    }
    try {
      // The whole batch goes out in one add followed by one commit; for example, three entries
      // become three map documents sent in a single call.
      getCacheClient().add(entries.stream().map(entry -> mapper.toMapDocument(entry.getKey(), entry.getValue()))
              .collect(Collectors.toList()));
      getCacheClient().commit();
    } catch (Exception e) {
      // The existence check decides the outcome: the exception is rethrown while the collection
      // exists; otherwise the batch is dropped unwritten and the flag is cleared.
      if (fusionCollections.collectionExists(collectionName)) {
        // write failed although the collection still exists
        throw e;
      } else {
        // the collection is gone, so further writes are skipped
        collectionAvailable.set(false);
        logger.info("Aborting writeAll because collection={} is no longer available.", collectionName);
      }
    }
  }

  @Override
  public void deleteAll(Collection<?> keys) {
    if (!collectionAvailable.get()) {
      logger.info("Aborting deleteAll because collection={} is no longer available.", collectionName);
      return;
    }
    try {
      // Compared by reference, so only the exact ALL instance clears the collection; an equal
      // collection of keys deletes just those keys.
      if (keys == IgniteCacheConfigFactory.ALL) {
        getCacheClient().deleteAll();
      } else {
        getCacheClient().delete(keys.stream().map(String::valueOf).collect(Collectors.toList()));
      }
      getCacheClient().commit();
    } catch (Exception e) {
      if (fusionCollections.collectionExists(collectionName)) {
        // delete failed although the collection still exists
        throw e;
      } else {
        // the collection is gone, so further deletes are skipped
        collectionAvailable.set(false);
        logger.info("Aborting deleteAll because collection={} is no longer available.", collectionName);
      }
    }
  }

  /**
   * Does nothing; each write and delete has already committed, so the commit flag has no effect.
   */
  @Override
  public void sessionEnd(boolean commit) {

  }

  @Override
  public IgniteFetchItem load(String key) throws CacheLoaderException {
    try {
      // Any failure, whether from the lookup or the mapper, reaches Ignite as a
      // CacheLoaderException.
      return mapper.fromMapDocument(getCacheClient().getById(String.valueOf(key)));
    } catch (Exception e) {
      throw new CacheLoaderException(e);
    }
  }

  @Override
  public void write(Cache.Entry<? extends String, ? extends IgniteFetchItem> entry) throws CacheWriterException {
    if (!collectionAvailable.get()) {
      logger.info("Aborting write because collection={} is no longer available.", collectionName);
      return;
    }
    try {
      // A single entry takes the same add-then-commit path as a batch, just with one document.
      getCacheClient().add(mapper.toMapDocument(entry.getKey(), entry.getValue()));
      getCacheClient().commit();
    } catch (Exception e) {
      if (fusionCollections.collectionExists(collectionName)) {
        // write failed although the collection still exists
        throw e;
      } else {
        // the collection is gone, so further writes are skipped
        collectionAvailable.set(false);
        logger.info("Aborting write because collection={} is no longer available.", collectionName);
      }
    }
  }

  @Override
  public void delete(Object key) throws CacheWriterException {
    if (!collectionAvailable.get()) {
      logger.info("Aborting a delete because collection={} is no longer available.", collectionName);
      return;
    }
    try {
      // A non-String key throws ClassCastException inside the try, so it goes through the same
      // existence check as any other failure.
      getCacheClient().delete((String) key);
      getCacheClient().commit();
    } catch (Exception e) {
      if (fusionCollections.collectionExists(collectionName)) {
        // delete failed although the collection still exists
        throw e;
      } else {
        // the collection is gone, so further deletes are skipped
        collectionAvailable.set(false);
        logger.info("Aborting delete on because collection={} is no longer available.", collectionName);
      }
    }
  }
}
