package com.ixsadex.apollo.security.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts secrets (passwords, tokens) with the key ring's AES key in GCM mode. The result is
 * PREFIX followed by Base64 of the 12-byte IV and the ciphertext with its tag; a fresh IV is used
 * for each call, so one plain text gives a different result each time.
 */
public class StringEncryptor {
  public static final String PREFIX = "{aes-gcm}";
  static final String TRANSFORMATION = "AES/GCM/NoPadding";
  static final int IV_LENGTH = 12;
  static final int TAG_BITS = 128;

  private static final SecureRandom RANDOM = new SecureRandom();

  private final SecretKey key;

  public StringEncryptor(KeyRing keyRing) {
    this(keyRing.getEncryptionKey());
  }

  public StringEncryptor(SecretKey key) {
    this.key = key;
  }

  public String encrypt(String plaintext) throws Exception {
    if (plaintext == null) {
      return null;
    }
    byte[] iv = new byte[IV_LENGTH];
    RANDOM.nextBytes(iv);
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
    byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
    ByteBuffer out = ByteBuffer.allocate(iv.length + encrypted.length);
    out.put(iv).put(encrypted);
    return PREFIX + Base64.getEncoder().encodeToString(out.array());
  }

  /** True when a value looks like the output of encrypt. */
  public static boolean isEncrypted(String value) {
    return value != null && value.startsWith(PREFIX);
  }
}
