/*
 * Builds a new KeyRing on every get(), over a key store freshly taken from the injected provider.
 */
package com.ixsadex.apollo.security;

import com.ixsadex.apollo.security.crypto.KeyRing;

import java.security.KeyStore;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * A key ring over the injected key store.
 */
public class BaseKeyRingProvider implements Provider<KeyRing> {
  private final Provider<KeyStore> keyStoreProvider;

  @Inject
  public BaseKeyRingProvider(Provider<KeyStore> keyStoreProvider) {
    this.keyStoreProvider = keyStoreProvider;
  }

  @Override
  public KeyRing get() {
    // The entries must be opened with the same password BaseKeyStoreProvider stored them under.
    return new KeyRing(keyStoreProvider.get(), BaseKeyStoreProvider.KEYSTORE_PASSWORD);
  }
}
