package com.ixsadex.fusion.service.connectors.module;

import com.google.inject.AbstractModule;
import com.ixsadex.apollo.security.BaseKeyRingProvider;
import com.ixsadex.apollo.security.BaseKeyStoreProvider;
import com.ixsadex.apollo.security.DefaultStringDecryptorProvider;
import com.ixsadex.apollo.security.DefaultStringEncryptorProvider;
import com.ixsadex.apollo.security.crypto.KeyRing;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;

import java.security.KeyStore;

/**
 * Encryption of the secret values of connector configs: the platform's key store and key ring, and
 * the string encryptor and decryptor built on them.
 */
public class CryptoModule extends AbstractModule {

  @Override
  protected void configure() {
    bind(StringEncryptor.class).toProvider(DefaultStringEncryptorProvider.class);
    bind(StringDecryptor.class).toProvider(DefaultStringDecryptorProvider.class);
    bind(KeyRing.class).toProvider(BaseKeyRingProvider.class);
    bind(KeyStore.class).toProvider(BaseKeyStoreProvider.class);
  }
}
