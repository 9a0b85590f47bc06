package com.ixsadex.apollo.security;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Writes permissions in the compact text form that {@link GlobPermissionDeserializer} reads.
 * One permission is a line "METHODS:PATH", e.g. "GET,POST:/apps/**", followed by ":" and a JSON
 * object of its parameters when it has any. A list is a JSON array of such lines, so it fits in
 * one HTTP header.
 */
public class GlobPermissionSerializer {
  static final ObjectMapper MAPPER = new ObjectMapper();

  private GlobPermissionSerializer() {
  }

  public static String writeToString(GlobPermission permission) {
    StringBuilder sb = new StringBuilder();
    for (HttpMethod method : new TreeSet<>(permission.getMethods())) {
      if (sb.length() > 0) {
        sb.append(',');
      }
      sb.append(method.name());
    }
    sb.append(':').append(permission.getPath());
    GlobPermission.PermissionParams params = permission.getParams();
    if (params != null && params.size() > 0) {
      Map<String, List<String>> map = new TreeMap<>();
      for (String name : params.getParamNames()) {
        map.put(name, params.get(name));
      }
      try {
        sb.append(':').append(MAPPER.writeValueAsString(map));
      } catch (JsonProcessingException e) {
        throw new IllegalStateException(e);
      }
    }
    return sb.toString();
  }

  public static String writeToString(List<GlobPermission> permissions) {
    List<String> lines = new ArrayList<>(permissions.size());
    for (GlobPermission permission : permissions) {
      lines.add(writeToString(permission));
    }
    try {
      return MAPPER.writeValueAsString(lines);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException(e);
    }
  }
}
