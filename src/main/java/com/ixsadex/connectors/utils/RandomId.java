/*
 * Builds a random identifier from a UUID string with its hyphens removed, leaving 32 hex
 * characters.
 */
package com.ixsadex.connectors.utils;

import java.util.UUID;

public class RandomId {
  public static String create() {
      return UUID.randomUUID().toString().replaceAll("-","");
  }
}
