/*
 * Fetches Solr's system info in one GET and binds the JSON to nested classes, renaming keys such
 * as "solr_home", "lucene", "jvm" and "system" through @JsonProperty. The client then stamps the
 * node's base URI on the result. The Version class also parses the Solr spec version string so
 * callers can check for a minimum release.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;

/**
 * Solr's system information handler (/admin/info/system): version, JVM and host figures.
 */
public class InfoAPI extends BaseSolrAPI {

  static final String SYSTEM_INFO_PATH = "/admin/info/system";

  public InfoAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
    super(client, metricRegistry, baseUri);
  }

  InfoAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
    super(client, metricRegistry, loadBalancer);
  }

  /**
   * Reads the system info of the node this API talks to; baseUrl is set to that node.
   */
  public SystemInfo getSystemInfo() throws SolrAPIException, IOException {
    SystemInfo info = doGetRequest(SYSTEM_INFO_PATH, new MultivaluedHashMap<>(), SystemInfo.class);
    // The null check guards the baseUrl stamp; a null result is passed back as is.
    if (info != null) {
      info.baseUrl = getBaseUri();
    }
    return info;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class SystemInfo {
    /** Set by the client, not read from Solr. */
    public String baseUrl;
    public String mode;
    @JsonProperty("solr_home")
    public String solrHome;
    @JsonProperty("lucene")
    public Version version;
    @JsonProperty("jvm")
    public JvmInfo jvminfo;
    @JsonProperty("system")
    public HostInfo hostInfo;
  }

  /**
   * The "lucene" section, which holds the Solr and Lucene versions.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Version {
    /**
     * Matches a leading major number and optional .minor and .bugfix parts; anything after, such
     * as "-SNAPSHOT", is ignored. "8.11.2-SNAPSHOT" yields 8, 11, 2 and "9" yields 9 alone.
     */
    private static final Pattern VERSION = Pattern.compile("^(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");

    @JsonProperty("solr-spec-version")
    public String solrSpecVersion;
    @JsonProperty("solr-impl-version")
    public String solrImplVersion;
    @JsonProperty("lucene-spec-version")
    public String luceneSpecVersion;

    public Version() {
    }

    public Version(String solrSpecVersion) {
      this.solrSpecVersion = solrSpecVersion;
    }

    /**
     * Compares the Solr spec version, e.g. "8.11.2", with major.minor.bugfix. Throws when the
     * version is missing or cannot be parsed.
     */
    @JsonIgnore
    public boolean isSolrVersionAtLeast(int major, int minor, int bugfix) {
      if (solrSpecVersion == null) {
        throw new IllegalStateException("Unknown Solr version");
      }
      Matcher m = VERSION.matcher(solrSpecVersion.trim());
      // find() with the ^ anchor needs the trimmed version to start with a digit; " 8.1" passes
      // after the trim, "v8.1" fails.
      if (!m.find()) {
        throw new IllegalStateException("Cannot parse Solr version " + solrSpecVersion);
      }
      // Missing minor or bugfix parts count as 0; a part too large for an int makes parseInt throw
      // NumberFormatException.
      int[] have = {Integer.parseInt(m.group(1)), m.group(2) == null ? 0 : Integer.parseInt(m.group(2)),
          m.group(3) == null ? 0 : Integer.parseInt(m.group(3))};
      int[] want = {major, minor, bugfix};
      // Parts are compared in order and the first differing one decides: 8.11.2 against 9.0.0
      // stops at 8 vs 9 and gives false, against 8.9.0 stops at 11 vs 9 and gives true.
      for (int i = 0; i < 3; i++) {
        if (have[i] != want[i]) {
          return have[i] > want[i];
        }
      }
      // All three parts are equal, so the version is at least the one asked for.
      return true;
    }

    @Override
    public String toString() {
      // Null when the version was not reported.
      return solrSpecVersion;
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class JvmInfo {
    public String version;
    public String name;
    public Integer processors;
    @JsonProperty("memory")
    public MemoryInfo memoryInfo;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class MemoryInfo {
    public String free;
    public String total;
    public String max;
    public String used;
    public RawMemoryInfo raw;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class RawMemoryInfo {
    public Long free;
    public Long total;
    public Long max;
    public Long used;
    /**
     * Solr's key contains a percent sign, so it needs an explicit name.
     */
    @JsonProperty("used%")
    public Double usedPct;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class HostInfo {
    public String name;
    public String arch;
    public Integer availableProcessors;
    public Double systemLoadAverage;
    public Long committedVirtualMemorySize;
    public Long freePhysicalMemorySize;
    public Long freeSwapSpaceSize;
    public Long processCpuTime;
    public Long totalPhysicalMemorySize;
    public Long totalSwapSpaceSize;
    public Long openFileDescriptorCount;
    public Long maxFileDescriptorCount;
  }
}
