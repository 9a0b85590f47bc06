/*
 * Reverses StringEncryptor.encrypt with the same AES key. It checks the prefix, Base64-decodes the
 * rest, takes the first IV_LENGTH bytes as the GCM IV and decrypts the remaining bytes, which end
 * with the authentication tag.
 */
package com.ixsadex.apollo.security.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Decrypts values made by {@link StringEncryptor} with the same key. A value without the
 * encryption prefix is refused, so plain text is never mistaken for a secret.
 */
public class KeyRingStringDecryptor implements StringDecryptor {
  private final SecretKey key;

  public KeyRingStringDecryptor(KeyRing keyRing) {
    this(keyRing.getEncryptionKey());
  }

  public KeyRingStringDecryptor(SecretKey key) {
    this.key = key;
  }

  @Override
  public String decrypt(String ciphertext) throws Exception {
    if (ciphertext == null) {
      return null;
    }
    if (!StringEncryptor.isEncrypted(ciphertext)) {
      throw new IllegalArgumentException("Value is not an encrypted secret");
    }
    // Malformed Base64 makes the decoder throw IllegalArgumentException.
    byte[] data = Base64.getDecoder().decode(ciphertext.substring(StringEncryptor.PREFIX.length()));
    // The value needs at least one byte beyond the 12-byte IV. Decoded data of exactly 12 bytes or
    // fewer is refused here, before any cipher work.
    if (data.length <= StringEncryptor.IV_LENGTH) {
      throw new IllegalArgumentException("Encrypted secret is too short");
    }
    Cipher cipher = Cipher.getInstance(StringEncryptor.TRANSFORMATION);
    cipher.init(Cipher.DECRYPT_MODE, key,
        new GCMParameterSpec(StringEncryptor.TAG_BITS, Arrays.copyOf(data, StringEncryptor.IV_LENGTH)));
    // A wrong key or altered bytes make doFinal throw when the tag does not match, instead of
    // returning wrong text.
    byte[] plain = cipher.doFinal(data, StringEncryptor.IV_LENGTH, data.length - StringEncryptor.IV_LENGTH);
    return new String(plain, StandardCharsets.UTF_8);
  }
}
