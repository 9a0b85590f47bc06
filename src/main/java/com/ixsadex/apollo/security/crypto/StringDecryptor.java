package com.ixsadex.apollo.security.crypto;

/**
 * Turns a secret produced by {@link StringEncryptor} back into its plain text.
 */
public interface StringDecryptor {
  String decrypt(String ciphertext) throws Exception;
}
