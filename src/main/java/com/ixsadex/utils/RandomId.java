package com.ixsadex.utils;

import java.util.UUID;

/** Random identifiers. */
public final class RandomId {

  private RandomId() {
  }

  /** A random 32-character hexadecimal id. */
  public static String create() {
    return UUID.randomUUID().toString().replace("-", "");
  }
}
