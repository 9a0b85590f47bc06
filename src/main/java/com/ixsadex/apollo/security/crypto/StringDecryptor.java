package com.ixsadex.apollo.security.crypto;

/**
 * Turns an encrypted secret back into its clear text.
 */
public interface StringDecryptor {

  String decrypt(String encrypted);
}
