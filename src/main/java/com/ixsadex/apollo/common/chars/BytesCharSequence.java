package com.ixsadex.apollo.common.chars;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An immutable character sequence stored as UTF-8 bytes, which takes about half the memory of a
 * String for mostly-ASCII text. It equals any CharSequence with the same characters, hashes like
 * the equal String and orders like String.
 */
public final class BytesCharSequence implements CharSequence, Comparable<BytesCharSequence>, Serializable {
  private static final long serialVersionUID = 1L;

  private final byte[] bytes;
  private transient String string;

  private BytesCharSequence(byte[] bytes) {
    this.bytes = bytes;
  }

  /** The sequence of the value's string form; a BytesCharSequence is returned as is. */
  public static BytesCharSequence of(Object value) {
    if (value instanceof BytesCharSequence) {
      return (BytesCharSequence) value;
    }
    return new BytesCharSequence(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
  }

  /** The concatenation of the parts. */
  public static BytesCharSequence of(BytesCharSequence... parts) {
    int length = 0;
    for (BytesCharSequence part : parts) {
      length += part.bytes.length;
    }
    byte[] joined = new byte[length];
    int at = 0;
    for (BytesCharSequence part : parts) {
      System.arraycopy(part.bytes, 0, joined, at, part.bytes.length);
      at += part.bytes.length;
    }
    return new BytesCharSequence(joined);
  }

  public byte[] getBytes() {
    return bytes.clone();
  }

  @Override
  public int length() {
    return toString().length();
  }

  @Override
  public char charAt(int index) {
    return toString().charAt(index);
  }

  @Override
  public CharSequence subSequence(int start, int end) {
    return of(toString().substring(start, end));
  }

  @Override
  public String toString() {
    String s = string;
    if (s == null) {
      s = new String(bytes, StandardCharsets.UTF_8);
      string = s;
    }
    return s;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o instanceof BytesCharSequence) {
      return Arrays.equals(bytes, ((BytesCharSequence) o).bytes);
    }
    return o instanceof CharSequence && toString().contentEquals((CharSequence) o);
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  @Override
  public int compareTo(BytesCharSequence other) {
    return toString().compareTo(other.toString());
  }
}
