/*
 * Hands out a new KeyRingStringDecryptor over the key ring from the injected provider on every
 * get().
 */
package com.ixsadex.apollo.security;

import com.ixsadex.apollo.security.crypto.KeyRing;
import com.ixsadex.apollo.security.crypto.KeyRingStringDecryptor;
import com.ixsadex.apollo.security.crypto.StringDecryptor;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Decryptor with the key ring's encryption key.
 */
public class DefaultStringDecryptorProvider implements Provider<StringDecryptor> {
  private final Provider<KeyRing> keyRingProvider;

  @Inject
  public DefaultStringDecryptorProvider(Provider<KeyRing> keyRingProvider) {
    this.keyRingProvider = keyRingProvider;
  }

  @Override
  public StringDecryptor get() {
    // Whether the ring is reused depends on the key-ring provider that is bound.
    return new KeyRingStringDecryptor(keyRingProvider.get());
  }
}
