/*
 * Hands out a new StringEncryptor built from the key ring that the injected provider returns, on
 * every get().
 */
package com.ixsadex.apollo.security;

import com.ixsadex.apollo.security.crypto.KeyRing;
import com.ixsadex.apollo.security.crypto.StringEncryptor;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Encryptor with the key ring's encryption key.
 */
public class DefaultStringEncryptorProvider implements Provider<StringEncryptor> {
  private final Provider<KeyRing> keyRingProvider;

  @Inject
  public DefaultStringEncryptorProvider(Provider<KeyRing> keyRingProvider) {
    this.keyRingProvider = keyRingProvider;
  }

  @Override
  public StringEncryptor get() {
    // The key ring is fetched on each call rather than held.
    return new StringEncryptor(keyRingProvider.get());
  }
}
