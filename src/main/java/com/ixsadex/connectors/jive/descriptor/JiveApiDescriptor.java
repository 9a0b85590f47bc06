package com.ixsadex.connectors.jive.descriptor;

import com.ixsadex.connectors.jive.wrapper.JiveApiVersionWrapper;

import java.util.Map;

/**
 * What the connector can ask a Jive instance, derived from the core API version it serves.
 * New and modified contents are found by date filters of the core v3 API; deleted contents need
 * the activity stream of Jive 7 or later.
 */
public class JiveApiDescriptor {

  private final String apiVersion;
  private final int coreVersion;
  private final int majorJiveVersion;

  JiveApiDescriptor(String apiVersion, int coreVersion, int majorJiveVersion) {
    this.apiVersion = apiVersion;
    this.coreVersion = coreVersion;
    this.majorJiveVersion = majorJiveVersion;
  }

  public static JiveApiDescriptor getApiDescriptor(JiveApiVersionWrapper version) {
    int core = 0;
    int revision = 0;
    if (version != null && version.jiveCoreVersions != null) {
      for (Map<String, Object> v : version.jiveCoreVersions) {
        int c = toInt(v.get("version"));
        int r = toInt(v.get("revision"));
        if (c > core || (c == core && r > revision)) {
          core = c;
          revision = r;
        }
      }
    }
    int major = 0;
    String jiveVersion = version == null ? null : version.jiveVersion;
    if (jiveVersion != null) {
      major = toInt(jiveVersion.split("\\.")[0]);
    }
    return new JiveApiDescriptor("jive " + jiveVersion + ", core v" + core + " r" + revision, core, major);
  }

  public String getApiVersion() {
    return apiVersion;
  }

  public boolean canFindNewContents() {
    return coreVersion >= 3;
  }

  public boolean canFindModifiedContents() {
    return coreVersion >= 3;
  }

  public boolean canFindDeletedContents() {
    return coreVersion >= 3 && majorJiveVersion >= 7;
  }

  private static int toInt(Object value) {
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    try {
      return value == null ? 0 : (int) Double.parseDouble(value.toString().trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
