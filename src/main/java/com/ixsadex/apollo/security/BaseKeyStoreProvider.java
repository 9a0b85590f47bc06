/*
 * Builds a new in-memory PKCS12 key store on every get(), holding a 256-bit HmacSHA256 signing key
 * and a 256-bit AES encryption key. Each key is read from its znode under KEYS_PATH. When the
 * znode is missing, the key is generated, stored and returned; when another node creates that
 * znode first, the code reads the stored value instead. Any failure reaches the caller as
 * IllegalStateException.
 */
package com.ixsadex.apollo.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.security.crypto.KeyRing;
import com.ixsadex.apollo.security.keys.KeyMetadata;

import java.security.KeyStore;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds an in-memory key store from the cluster's secret keys, kept as {@link KeyMetadata} JSON
 * under KEYS_PATH in ZooKeeper. A key that does not exist yet is generated and stored; when two
 * nodes race, the key stored first wins.
 */
public class BaseKeyStoreProvider implements Provider<KeyStore> {
  private static final Logger log = LoggerFactory.getLogger(BaseKeyStoreProvider.class);

  public static final String KEYS_PATH = "/security/keys";
  /** Protects the entries of the in-memory store only; nothing is written with it. */
  public static final char[] KEYSTORE_PASSWORD = "fusion-keyring".toCharArray();

  private final CuratorFramework curator;
  /**
   * A plain ObjectMapper with default settings writes and reads KeyMetadata, so both directions
   * agree.
   */
  private final ObjectMapper mapper = new ObjectMapper();

  @Inject
  public BaseKeyStoreProvider(CuratorFramework curator) {
    this.curator = curator;
  }

  @Override
  public KeyStore get() {
    try {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      // load(null, ...) initializes an empty store, and setEntry needs an initialized store.
      keyStore.load(null, KEYSTORE_PASSWORD);
      addKey(keyStore, KeyRing.SIGNING_KEY_ID, "HmacSHA256", 256);
      addKey(keyStore, KeyRing.ENCRYPTION_KEY_ID, "AES", 256);
      return keyStore;
    } catch (Exception e) {
      // Provider.get cannot throw checked exceptions, so ZooKeeper and crypto errors are wrapped
      // here.
      throw new IllegalStateException("Cannot load the cluster key store", e);
    }
  }

  private void addKey(KeyStore keyStore, String id, String algorithm, int size) throws Exception {
    KeyMetadata metadata = readOrCreate(id, algorithm, size);
    // The key is labelled with the algorithm that was stored, not the one requested.
    SecretKey key = new SecretKeySpec(metadata.getValue(), metadata.getAlgorithm());
    keyStore.setEntry(id, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(KEYSTORE_PASSWORD));
  }

  private KeyMetadata readOrCreate(String id, String algorithm, int size) throws Exception {
    String path = KEYS_PATH + "/" + id;
    // This check and the create below are not atomic; the NodeExistsException catch covers the
    // case where two nodes both see the key missing.
    if (curator.checkExists().forPath(path) == null) {
      KeyGenerator generator = KeyGenerator.getInstance(algorithm);
      generator.init(size);
      KeyMetadata created = new KeyMetadata(id, algorithm, size, KeyMetadata.KeyType.SECRET, new Date(),
          generator.generateKey().getEncoded());
      try {
        // creatingParentsIfNeeded also creates KEYS_PATH when it does not exist yet.
        curator.create().creatingParentsIfNeeded().forPath(path, mapper.writeValueAsBytes(created));
        log.info("Generated new {} key '{}'", algorithm, id);
        return created;
      } catch (KeeperException.NodeExistsException e) {
        // Execution falls through to the read below; any other KeeperException propagates.
        log.debug("Key '{}' was created concurrently, reading it", id);
      }
    }
    // The stored value wins, and a key generated locally but not stored is dropped.
    return mapper.readValue(curator.getData().forPath(path), KeyMetadata.class);
  }
}
