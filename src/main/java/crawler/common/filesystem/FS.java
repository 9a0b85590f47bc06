package crawler.common.filesystem;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

import java.util.Map;

/**
 * A read-only filesystem the crawler walks: paths, listings, metadata and bytes. Paths may carry
 * the filesystem's scheme ("scheme://path"). Life cycle: init, open, ..., close; shutdown at the
 * end.
 */
public interface FS {

  void init(CrawlConfig.View<FS> config) throws ComponentInitException;

  void validateConfig(CrawlConfig.View<?> config) throws CrawlConfigException;

  void open() throws FSException;

  boolean isOpen();

  String getFileSeparator();

  String getScheme();

  String getAbsolutePath(String path) throws FSException;

  boolean exists(String path) throws FSException;

  String getName(String path) throws FSException;

  String getParent(String path) throws FSException;

  long getLastModified(String path) throws FSException;

  int getLength(String filePath) throws FSException;

  boolean isDirectory(String path) throws FSException;

  String[] getDirectoryListing(String directoryPath) throws FSException;

  Map<String, Metadata> getMetadata(String path) throws FSException;

  byte[] read(String filePath) throws FSException;

  /** Reads the file into the given array, which is filled up to its length. */
  void read(String filePath, byte[] bytes) throws FSException;

  void close() throws FSException;

  /** Closes if open; never throws. */
  void shutdown();

  /**
   * One metadata value of a file and the type it should be indexed as.
   */
  class Metadata {
    private final Object value;
    private final Class<?> type;

    public Metadata(Object value, Class<?> type) {
      this.value = value;
      this.type = type;
    }

    public Object getValue() {
      return value;
    }

    public Class<?> getType() {
      return type;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }
  }
}
