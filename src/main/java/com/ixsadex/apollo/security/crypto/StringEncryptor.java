package com.ixsadex.apollo.security.crypto;

/**
 * Encrypts a clear-text secret before it is stored.
 */
public interface StringEncryptor {

  String encrypt(String clearText);
}
