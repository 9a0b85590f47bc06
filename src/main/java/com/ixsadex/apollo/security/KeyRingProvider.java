package com.ixsadex.apollo.security;

import com.ixsadex.apollo.security.crypto.KeyRing;

import java.security.KeyStore;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * The key ring of this process: built on first use and then kept, since the cluster keys do not
 * change while it runs.
 */
@Singleton
public class KeyRingProvider extends BaseKeyRingProvider {
  private volatile KeyRing keyRing;

  @Inject
  public KeyRingProvider(Provider<KeyStore> keyStoreProvider) {
    super(keyStoreProvider);
  }

  @Override
  public KeyRing get() {
    KeyRing ring = keyRing;
    if (ring == null) {
      synchronized (this) {
        if (keyRing == null) {
          keyRing = super.get();
        }
        ring = keyRing;
      }
    }
    return ring;
  }
}
