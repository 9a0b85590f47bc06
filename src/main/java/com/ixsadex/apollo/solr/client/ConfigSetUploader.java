/*
 * Unpacks a bundled or supplied zip of Solr configs and copies its files into ZooKeeper under
 * /configs/<collection>, and can copy a config set back out into a directory or a zip. When no
 * template is given, it asks the Info API for Solr's spec version and picks the newest bundled zip
 * that is not newer than that version, falling back to a fixed template when the call throws or no
 * version matches. The bundled zips are found by one classpath scan whose result is cached in a
 * static field. An upload goes from stream to temp zip file to extracted temp directory to a
 * recursive ZooKeeper copy, and both temp files are removed afterwards.
 */
package com.ixsadex.apollo.solr.client;

import com.google.common.base.Stopwatch;
import com.ixsadex.apollo.solr.Utils;

import io.github.lukehutch.fastclasspathscanner.FastClasspathScanner;
import io.github.lukehutch.fastclasspathscanner.matchprocessor.FileMatchProcessorWithContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

/*
Take Solr configs and upload config set to Solr during
creation of a collection, naming the config set same as the collection.
 */
public class ConfigSetUploader {

  private static final Logger LOG = LoggerFactory.getLogger(ConfigSetUploader.class);
  public static final String CONFIGS_ZKNODE = "/configs";

  // Solr spec version, e.g. 4.3.0
  private final static Pattern SOLR_VERSION_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+).(\\d+)");

  private final static String CONFIGS_CLASSPATH_DIR = "solr/conf";
  /**
   * Matches classpath paths such as solr/conf/4.4.0.zip and captures the three version numbers;
   * readAllConfigs uses it both to filter the scan and to parse each match.
   */
  private final static String CONFIG_ZIP_FILENAME_PATTERN = "^" + CONFIGS_CLASSPATH_DIR + "/(\\d+)\\.(\\d+).(\\d+)\\.zip$";
  private final static Pattern CONFIG_ZIP_PATTERN = Pattern.compile(CONFIG_ZIP_FILENAME_PATTERN);
  private final static String FALLBACK_TEMPLATE = CONFIGS_CLASSPATH_DIR + "/4.4.0.zip";

  private final InfoAPI infoApi;
  private final CuratorFramework curator;

  ConfigSetUploader(CuratorFramework curator, InfoAPI infoAPI) {
    this.curator = curator;
    this.infoApi = infoAPI;
  }

  public String uploadConfigsForCollection(String collection) throws Exception {
    String template = chooseBestTemplate();
    LOG.info("Uploading '{}' config set for collection '{}'", template, collection);
    return uploadConfigsFromResourceZip(template, collection);
  }

  public String uploadConfigsForCollection(String collection, String template) throws Exception {
    LOG.info("Uploading '{}' config set for collection '{}'", template, collection);
    return uploadConfigsFromResourceZip(template, collection);
  }

  public void deleteConfigSet(String configSet) throws Exception {
    String path = CONFIGS_ZKNODE + "/" + configSet;
    curator.delete().deletingChildrenIfNeeded().forPath(path);
  }

  /**
   * Any exception from the Info API call leads to the fallback template instead of failing the
   * upload.
   */
  private String chooseBestTemplate() {
    String solrVersion;
    try {
      solrVersion = infoApi.getSystemInfo().version.solrSpecVersion;
    } catch (Exception e) {
      LOG.warn("Could not detect Solr version (exception talking to Solr Info API), fallback to " + FALLBACK_TEMPLATE + " template", e);
      return FALLBACK_TEMPLATE;
    }
    return chooseBestTemplate(solrVersion);
  }

  /**
   * Example: bundled configs [5.0.0, 4.4.0] (newest first) and Solr 4.10.2. Against 5.0.0 the
   * majors differ (4 < 5), so the result is negative; against 4.4.0 the minor is 10 > 4, so the
   * result is positive and solr/conf/4.4.0.zip is returned. A version below every bundled one
   * falls through to the fallback.
   */
  static String chooseBestTemplate(String solrVersion) {
    Matcher m = SOLR_VERSION_PATTERN.matcher(solrVersion);
    // lookingAt needs only a prefix match, so any text after the three numbers is ignored; a
    // string that does not start with them goes to the fallback.
    if (m.lookingAt()) {
      SolrVersion version = new SolrVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
      for (SolrVersion i : listAllConfigs()) {
        if (version.compareTo(i) >= 0) {
          return filename(i.major, i.minor, i.bugfix);
        }
      }
    }
    LOG.warn("Not supported Solr version " + solrVersion + ", fallback to " + FALLBACK_TEMPLATE + " template");
    return FALLBACK_TEMPLATE;
  }

  /**
   * A null value means not scanned yet. An empty result is cached as well, so the scan runs once
   * per class load.
   */
  private static List<SolrVersion> BUNDLED_SOLR_CONFIGS = null;

  // Scans the classpath for .zip files with relevant Solr configs
  public static synchronized List<SolrVersion> listAllConfigs() {
    if (BUNDLED_SOLR_CONFIGS != null) {
      return BUNDLED_SOLR_CONFIGS;
    }

    BUNDLED_SOLR_CONFIGS = readAllConfigs();
    return BUNDLED_SOLR_CONFIGS;
  }

  private static List<SolrVersion> readAllConfigs() {
    Stopwatch timer = Stopwatch.createStarted();
    final List<SolrVersion> res = new ArrayList<>();
    FileMatchProcessorWithContext processor = new FileMatchProcessorWithContext() {
      @Override
      public void processMatch(File classpathElt, String relativePath, InputStream inputStream, long lengthBytes) throws IOException {
        Matcher m = CONFIG_ZIP_PATTERN.matcher(relativePath);
        if (m.matches()) {
          int major = Integer.parseInt(m.group(1));
          int minor = Integer.parseInt(m.group(2));
          int bugfix = Integer.parseInt(m.group(3));
          res.add(new SolrVersion(major, minor, bugfix));
        }
      }
    };
    FastClasspathScanner scanner = new FastClasspathScanner(CONFIGS_CLASSPATH_DIR).matchFilenamePattern(CONFIG_ZIP_FILENAME_PATTERN, processor);
    scanner.scan();
    // Sorted ascending and then reversed, so chooseBestTemplate meets the newest version first and
    // stops at the first one not above the running Solr.
    Collections.sort(res);
    // Descending
    Collections.reverse(res);
    LOG.info("Found available Solr configs {}", res);
    LOG.info("Scanning available Solr configs took {}", timer.stop());
    return res;
  }

  public static void main(String[] args) throws Exception {
    System.err.println(listAllConfigs());
  }

  private static class SolrVersion implements Comparable<SolrVersion> {
    final int major;
    final int minor;
    final int bugfix;

    SolrVersion(int major, int minor, int bugfix) {
      this.major = major;
      this.minor = minor;
      this.bugfix = bugfix;
    }

    @Override
    public int compareTo(SolrVersion that) {
      if (this.major != that.major) {
        return Integer.compare(this.major, that.major);
      } else if (this.minor != that.minor) {
        return Integer.compare(this.minor, that.minor);
      }
      return Integer.compare(this.bugfix, that.bugfix);
    }

    @Override
    public String toString() {
      return major + "." + minor + "." + bugfix;
    }
  }

  private static String filename(int major, int minor, int bugfix) {
    return CONFIGS_CLASSPATH_DIR + "/" + major + "." + minor + "." + bugfix + ".zip";
  }

  public String uploadConfigsFromResourceZip(String resourcePath, String collection) throws Exception {
    // The class loader resolves the path from the classpath root, so it is given without a leading
    // slash, as filename() builds it.
    InputStream is = getClass().getClassLoader().getResourceAsStream(resourcePath);
    if (is != null) {
      return uploadConfigsFromZipInputStream(is, collection);
    }
    throw new IllegalArgumentException("Could not load Solr configs from " + resourcePath);
  }

  public String uploadConfigsFromZipInputStream(InputStream is, String collection) throws Exception {
    File zipFile = Utils.createTempFile(false);
    try {
      FileUtils.copyInputStreamToFile(is, zipFile);
      File tmpDir = Utils.createTempFile(true);
      try {
        Utils.extract(zipFile, tmpDir);

        return uploadConfigsForCollection(tmpDir, collection);
      } finally {
        // A failure to delete the temp directory is ignored so that it cannot hide the upload's
        // result or exception.
        try {
          FileUtils.deleteDirectory(tmpDir);
        } catch (IOException ignore) {
        }
      }
    } finally {
      FileUtils.deleteQuietly(zipFile);
    }
  }

  /**
   * Upload a directory with Solr config files to Zookeeper
   *
   * @return config set ID that can be used to uniquely identify the configs in Zookeeper
   */
  public String uploadConfigsForCollection(File confDir, String collection) throws Exception {
    // The config set is named after the collection. If that node already exists nothing is
    // uploaded and confDir is ignored, so a second upload for the same collection keeps the old
    // files.
    final String configSet = collection;
    if (curator.checkExists().forPath(CONFIGS_ZKNODE + "/" + configSet) != null) {
      LOG.info("Reusing existing '" + CONFIGS_ZKNODE + "/" + configSet + "' Solr config set when creating collection " + collection);
      return configSet;
    }
    uploadToZk(confDir, CONFIGS_ZKNODE + "/" + configSet);
    return configSet;
  }

  private void uploadToZk(File dir, String zkPath) throws Exception {
    File[] files = dir.listFiles();
    if (files == null) {
      throw new IllegalArgumentException("Illegal directory: " + dir);
    }
    // creatingParentsIfNeeded creates /configs on first use; each directory's node is created
    // before its children, which the plain create calls below depend on.
    curator.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).forPath(zkPath);
    for (File file : files) {
      // Names starting with a dot are skipped, for files and directories alike.
      if (!file.getName().startsWith(".")) {
        String fileZkPath = zkPath + "/" + file.getName();
        if (!file.isDirectory()) {
          String result = curator.create().withMode(CreateMode.PERSISTENT).forPath(fileZkPath, FileUtils.readFileToByteArray(file));
          // A path that differs from the one requested is only logged; the upload continues.
          if (!fileZkPath.equals(result)) {
            LOG.warn("Uploading to zookeeper failed {}.", result);
          }
        } else {
          uploadToZk(file, fileZkPath);
        }
      }
    }
  }

  /**
   * Download a collection's config set and zip it up
   */
  public void downloadToZip(File zipFile, String zkPath) throws Exception {
    // The config set is first written into a temp directory and then zipped; the directory is
    // removed even when the download or packing fails.
    File tmpDir = Utils.createTempFile(true);
    try {
      downloadToDir(tmpDir, zkPath);
      ZipUtil.pack(tmpDir, zipFile);
    } finally {
      FileUtils.deleteQuietly(tmpDir);
    }
  }

  public void downloadToDir(File rootDir, String zkPath) throws Exception {
    List<String> children = curator.getChildren().forPath(zkPath);
    for (String filename : children) {
      String path = ZKPaths.makePath(zkPath, filename);
      File file = new File(rootDir, filename);
      // Nodes with children become directories and are recursed into, and childless nodes become
      // files holding the node's data, so an empty ZooKeeper directory node comes back as a file.
      Stat stat = curator.checkExists().forPath(path);
      if (stat.getNumChildren() > 0) {
        file.mkdir();
        downloadToDir(file, path);
      } else {
        byte[] contents = curator.getData().forPath(path);
        org.apache.commons.io.FileUtils.writeByteArrayToFile(file, contents);
      }
    }
  }
}
