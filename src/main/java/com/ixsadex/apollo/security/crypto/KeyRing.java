package com.ixsadex.apollo.security.crypto;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.SecretKey;

/**
 * The secret keys of the cluster, read from a key store: one to sign tokens and one to encrypt
 * stored secrets.
 */
public class KeyRing {
  public static final String SIGNING_KEY_ID = "signing";
  public static final String ENCRYPTION_KEY_ID = "encryption";

  private final KeyStore keyStore;
  private final char[] password;

  public KeyRing(KeyStore keyStore, char[] password) {
    this.keyStore = keyStore;
    this.password = password.clone();
  }

  /** A key of the store, or an IllegalStateException when it is missing. */
  public SecretKey getKey(String id) {
    try {
      Key key = keyStore.getKey(id, password);
      if (!(key instanceof SecretKey)) {
        throw new IllegalStateException("No secret key '" + id + "' in the key store");
      }
      return (SecretKey) key;
    } catch (IllegalStateException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read key '" + id + "' from the key store", e);
    }
  }

  /** Raw bytes of the token signing (HMAC) key. */
  public byte[] getEncodedSigningKey() {
    return getKey(SIGNING_KEY_ID).getEncoded();
  }

  /** The AES key that stored secrets are encrypted with. */
  public SecretKey getEncryptionKey() {
    return getKey(ENCRYPTION_KEY_ID);
  }
}
