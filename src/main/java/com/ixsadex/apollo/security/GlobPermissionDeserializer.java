/*
 * Parses the text permission format back into GlobPermission objects. readFromString accepts blank
 * input, which gives an empty list, a single bare line, or a JSON array of lines. Each line goes
 * to readFromStringLine, which splits the methods off at the first ':' and then splits the rest at
 * the first ":{" into a path and a JSON map of parameter values.
 */
package com.ixsadex.apollo.security;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads permissions written by {@link GlobPermissionSerializer}. Methods may be "*" for all.
 */
public class GlobPermissionDeserializer {

  private GlobPermissionDeserializer() {
  }

  /** A JSON array of permission lines, or a single line. */
  public static List<GlobPermission> readFromString(String value) throws IOException {
    List<GlobPermission> res = new ArrayList<>();
    // value must not be null.
    String trimmed = value.trim();
    if (trimmed.isEmpty()) {
      return res;
    }
    if (!trimmed.startsWith("[")) {
      res.add(readFromStringLine(trimmed));
      return res;
    }
    // Malformed JSON raises a Jackson exception, which is an IOException.
    List<String> lines = GlobPermissionSerializer.MAPPER.readValue(trimmed, new TypeReference<List<String>>() { });
    for (String line : lines) {
      res.add(readFromStringLine(line));
    }
    return res;
  }

  public static GlobPermission readFromStringLine(String line) throws IOException {
    int methodsEnd = line.indexOf(':');
    if (methodsEnd < 0) {
      throw new IOException("Permission must look like METHODS:PATH, got: " + line);
    }
    Set<HttpMethod> methods = new LinkedHashSet<>();
    for (String method : line.substring(0, methodsEnd).split(",")) {
      // Matching is case-insensitive, so " get " becomes GET. Empty items, as in "GET,,", are
      // skipped, and ":/x" yields an empty method set.
      String m = method.trim().toUpperCase();
      if (m.isEmpty()) {
        continue;
      }
      if ("*".equals(m)) {
        // "*" adds every constant; the set drops repeats such as "*,GET".
        for (HttpMethod all : HttpMethod.values()) {
          methods.add(all);
        }
      } else {
        try {
          methods.add(HttpMethod.valueOf(m));
        } catch (IllegalArgumentException e) {
          throw new IOException("Unknown HTTP method '" + method + "' in permission: " + line);
        }
      }
    }
    String rest = line.substring(methodsEnd + 1);
    // "GET:/a:{\"id\":[\"x\"]}" gives the path "/a" and the params {id=[x]}.
    int paramsStart = rest.indexOf(":{");
    String path = paramsStart < 0 ? rest : rest.substring(0, paramsStart);
    GlobPermission.PermissionParams params = GlobPermission.EMPTY_PARAMS;
    if (paramsStart >= 0) {
      Map<String, List<String>> map = GlobPermissionSerializer.MAPPER.readValue(rest.substring(paramsStart + 1),
          new TypeReference<Map<String, List<String>>>() { });
      params = new GlobPermission.PermissionParams(map);
    }
    // The path is checked only after the params have been parsed, and it is stored trimmed.
    if (path.trim().isEmpty()) {
      throw new IOException("Permission has no path: " + line);
    }
    return new GlobPermission(methods, path.trim(), params);
  }
}
