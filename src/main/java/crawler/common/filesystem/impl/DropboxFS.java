/*
 * Reads and writes files in a Dropbox account through DbxClient, exposing them as a WriteableFS.
 * init reads the access token and a probe path from config and builds the metadata cache. open
 * then creates the client and probes that path, so init must run before open, and each other
 * operation first checks that the filesystem is open. Lookups go through getMD, which serves
 * DbxEntry metadata from a shared LRU cache keyed by absolute path and fills it from the service
 * on a miss. delete and write evict the changed path, directory listings add each child, and close
 * empties the cache.
 */
package crawler.common.filesystem.impl;

import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxEntry;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWriteMode;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSUtils;
import crawler.common.filesystem.WriteableFS;
import crawler.common.util.LRUCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A filesystem implementation for the Dropbox cloud-service.
 * This is a read/write filesystem.
 */
public class DropboxFS implements WriteableFS {
  
  private static final Logger LOG = LoggerFactory.getLogger(DropboxFS.class);

  @Property(title = "Dropbox OAuth Access Token", type = Property.Type.SECRET,
          desc = "Dropbox OAuth Token for the registered application.")
  public static final String OAUTH_ACCESS_TOKEN_PROP = "oAuthAccessToken";
  
  // keep track of this to check health in test on open
  private String testID;

  private String dbxAccessToken;
  private DbxClient dbxClient;
  /**
   * Built in init with a capacity of 10000 and synchronized. It may hold null values for paths the
   * service reported missing, so repeated probes of such a path skip the network.
   */
  private Map<String, DbxEntry> entryCache;
  /**
   * Marked volatile so isOpen can read the flag without locking while open and close write it
   * under the monitor.
   */
  private volatile boolean opened;

  public void init(CrawlConfig.View config) throws ComponentInitException {
    dbxAccessToken = config.getString(OAUTH_ACCESS_TOKEN_PROP);
    // Only the first start link is kept, as the path open probes; an empty array makes this throw
    // ArrayIndexOutOfBoundsException.
    testID = config.getGlobalStringArray("startLinks")[0];
    
    // using an LRU cache to keep from consuming more memory
    this.entryCache = Collections.synchronizedMap(new LRUCache<String, DbxEntry>(10000));
  }

  public  synchronized void open() throws FSException {
    FSUtils.checkOpen(this, false);
    
    // The client uses a fixed client identifier and the default locale string, such as "en_US".
    dbxClient = new DbxClient(new DbxRequestConfig("Ixsadex-Anda/1.0", 
            Locale.getDefault().toString()), dbxAccessToken);
    
    // set open here so the next call has the proper state
    opened = true;
    
    // let's see if we can get to a file, try the testID
    try {
      // With mayNotExist true, a missing test path returns null and open still succeeds; only a
      // DbxException, such as one from a rejected token, fails the probe.
      getMD(testID, true);      
    } catch (FSException e) {
      // Resetting the flag makes isOpen report false after a failed probe.
      opened = false;
      throw new FSException("Testing access to Dropbox failed", e);
    }
  }

  public boolean isOpen() {
    return opened;
  }

  public String getFileSeparator() {
    return "/";
  }

  public String getScheme() {
    return "dropbox";
  }

  public String getAbsolutePath(String path) {
    return FSUtils.getAbsolutePath(path, getFileSeparator(), getScheme());
  }

  public String getName(String path) throws FSException {
    return FSUtils.getName(path, getFileSeparator(), getScheme());
  }

  public String getParent(String path) throws FSException {
    return FSUtils.getParent(path, getFileSeparator(), getScheme());
  }

  public void delete(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    
    String aPath = getAbsolutePath(path);

    try {
      // The scheme prefix is stripped because the client takes plain Dropbox paths.
      dbxClient.delete(FSUtils.removeScheme(aPath, getScheme()));
    } catch (DbxException e) {
      throw new FSException("Failed to delete '" + aPath + "'", e);
    }
    // The entry is evicted only after a successful delete, so a failed call keeps its cached
    // entry.
    entryCache.remove(aPath);
  }

  public boolean exists(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    
    // A cached null counts as absent, just like a fresh null from the service.
    return null != getMD(path, true);
  }

  public boolean isDirectory(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    
    // Passing mayNotExist as false makes a missing path throw FSException instead of reaching
    // isFolder on null.
    return getMD(path, false).isFolder();
  }

  public String[] getDirectoryListing(final String path) throws FSException {
    FSUtils.checkOpen(this, true);
    
    // Records whether the caller used the scheme form, so the returned child paths are prefixed
    // the same way.
    final boolean hasScheme = path.startsWith(getScheme() + "://");
    final String aPath = getAbsolutePath(path);

    if (!isDirectory(aPath)) {
      throw new IllegalArgumentException("Path '" + aPath + "' is not a directory");
    }

    DbxEntry.WithChildren listing = null;
    try {
      listing = dbxClient.getMetadataWithChildren(FSUtils.removeScheme(aPath, getScheme()));
    } catch (DbxException e) {
      throw new FSException("Failed to fetch directory-listing for '" + path + "'", e);
    }

    String[] paths = new String[listing.children.size()];
    for (int i = 0; i < listing.children.size(); i++) {
      DbxEntry child = listing.children.get(i);
      // Children are cached under the path string the service returns, which warms later lookups
      // on that key.
      entryCache.put(child.path, child);
      
      paths[i] = (hasScheme ? (getScheme() + "://") : "")  + 
              child.path;
    }

    return paths;
  }

  public long getLastModified(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    
    DbxEntry md = getMD(path, false);

    // Folders report 0, since only file entries carry a modification time.
    return md.isFolder() ? 0 : md.asFile().lastModified.getTime();
  }

  /**
   * Folders report 0; a file's long numBytes is narrowed to an int with intValue.
   */
  public int getLength(String filePath) throws FSException {
    FSUtils.checkOpen(this, true);
    
    DbxEntry md = getMD(filePath, false);

    // FIXME: this is a cheat for now
    return md.isFolder() ? 0 : Long.valueOf(md.asFile().numBytes).intValue();
  }

  public Map<String, FS.Metadata> getMetadata(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    
    // No per-file metadata is exposed; the method returns the shared immutable empty map.
    return Collections.emptyMap();
  }

  public void makeDirectory(String directoryPath) throws FSException {
    FSUtils.checkOpen(this, true);
    
    String aPath = getAbsolutePath(directoryPath);

    try {
      dbxClient.createFolder(FSUtils.removeScheme(aPath, getScheme()));
    } catch (DbxException e) {
      throw new FSException("Failed to create directory '" + aPath + "'", e);
    }
  }

  public byte[] read(String filePath) throws FSException {
    FSUtils.checkOpen(this, true);
    
    String aPath = getAbsolutePath(filePath);

    if (isDirectory(aPath)) {
      throw new FSException("'" + aPath + "' is a directory, not a file");
    }

    // The buffer is sized from the cached length, then the two-argument read downloads the file
    // and fills the buffer.
    byte[] bytes = new byte[getLength(aPath)];
    read(aPath, bytes);

    return bytes;
  }

  public void read(String filePath, byte[] bytes) throws FSException {
    FSUtils.checkOpen(this, true);
    
    String aPath = getAbsolutePath(filePath);

    if (isDirectory(aPath)) {
      throw new FSException("'" + aPath + "' is a directory, not a file");
    }

    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    try {
      // A null revision asks the client for the latest version of the file.
      dbxClient.getFile(FSUtils.removeScheme(aPath, getScheme()), 
              null, bos);
    } catch (DbxException | IOException e) {
      throw new FSException("Failed to read file '" + aPath + "'", e);
    }

    // Exactly bytes.length bytes are copied, so a buffer longer than the download throws
    // IndexOutOfBoundsException, and a shorter one receives only a prefix.
    System.arraycopy(bos.toByteArray(), 0, bytes, 0, bytes.length);
  }

  public void write(String filePath, byte[] bytes, boolean sync) throws FSException {
    FSUtils.checkOpen(this, true);
    
    final String aPath = FSUtils.removeScheme(getAbsolutePath(filePath), getScheme());

    try {
      // Force mode overwrites any existing file, and the length is passed up front for the upload.
      dbxClient.uploadFile(aPath, DbxWriteMode.force(), bytes.length, 
              new ByteArrayInputStream(bytes));
    } catch (DbxException | IOException e) {
      throw new FSException("Failed to write file '" + aPath + "'", e);
    }
    // The entry is evicted under the scheme-bearing absolute path, the same key getMD uses, while
    // the upload itself used the stripped path.
    entryCache.remove(getAbsolutePath(filePath));
  }

  public synchronized void close() throws FSException {
    if (isOpen()) {
      // The cache is null if init never ran.
      if (null != entryCache) {
        entryCache.clear();
      }
      // The client object is kept, but the next open builds a new one.
      opened = false;
    }
  }

  public synchronized void shutdown() {
    if (isOpen()) {
      try {
        close();
      } catch (FSException e) {
        // The failure is logged rather than rethrown, because shutdown declares no checked
        // exception.
        LOG.warn("Failed to close the filesystem", e);
      }
    }
  }

  /**
   * The empty body accepts any configuration.
   */
  public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException {
  }

  // ========= helper methods =============

  private DbxEntry getMD(String path, boolean mayNotExist) throws FSException {
    
    String aPath = getAbsolutePath(path);

    // Every lookup, including the probe in open, reads the cache before calling the service.
    DbxEntry metadata = entryCache.get(aPath);

    if (null == metadata) {
      try {
        metadata = dbxClient.getMetadata(FSUtils.removeScheme(aPath, getScheme()));

        // A missing path throws only when mayNotExist is false; otherwise the null is cached, so
        // calling exists twice on an absent path makes one service call.
        if (null == metadata && !mayNotExist) {
          throw new FSException("'" + aPath + "' does not exist");
        } else {
          // put it in the cache, even if null
          entryCache.put(aPath, metadata);
        }
      } catch (DbxException e) {
        throw new FSException("Failed to retrieve '" + aPath + "' from Dropbox", e);
      }
    }

    return metadata;
  }
}
