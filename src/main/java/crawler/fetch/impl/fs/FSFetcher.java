package crawler.fetch.impl.fs;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.MutableContent;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.fetch.Fetcher;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Walks a filesystem ({@link FS}): a crawl id is a path. A directory is not a document; its
 * listing gives the links. A file gives its bytes, length, last-modified time and the
 * filesystem's metadata. The FS class is the global {@link #FS_CLASS}; its properties are this
 * component's properties under {@link #FS_PREFIX} (or, as security trimming stores them, without
 * it).
 */
public class FSFetcher implements Fetcher {

  /** Global holding the {@link FS} class to crawl. */
  public static final String FS_CLASS = "fsClass";
  /** Prefix of the FS's properties among this component's. */
  public static final String FS_PREFIX = "fs.";
  /** The crawl settings the filesystems read. */
  private static final String[] FS_GLOBALS = {CrawlConfig.START_LINKS, "enable_security_trimming", "diagnosticMode"};

  private FS fs;

  @Override
  public void init(CrawlConfig.View<Fetcher> config) throws ComponentInitException {
    fs = newFS(config);
    fs.init(fsConfig(config, fs.getClass()));
    try {
      fs.open();
    } catch (FSException e) {
      throw new ComponentInitException("Failed to open the filesystem '" + fs.getScheme() + "'", e);
    }
  }

  @Override
  public Content fetch(String id, long lastModified, String signature) throws Exception {
    if (!fs.exists(id)) {
      return Content.DELETED;
    }
    long modified = fs.getLastModified(id);
    if (fs.isDirectory(id)) {
      Content content = new Content(id, modified, "Directory");
      content.addLinks(Arrays.asList(fs.getDirectoryListing(id)));
      return content;
    }
    if (lastModified > 0 && modified == lastModified) {
      return new Content(id, modified, "Unmodified");
    }
    MutableContent content = new MutableContent(id, modified, null, fs.read(id));
    content.addFieldValue("length", fs.getLength(id));
    for (Map.Entry<String, FS.Metadata> e : fs.getMetadata(id).entrySet()) {
      content.addFieldValue(e.getKey(), e.getValue().getValue());
    }
    return content;
  }

  @Override
  public void validateConfig(CrawlConfig.View<?> config) throws CrawlConfigException {
    FS check;
    try {
      check = newFS(config);
    } catch (ComponentInitException e) {
      throw new CrawlConfigException(FS_CLASS, e.getMessage());
    }
    try {
      check.validateConfig(fsConfig(config, check.getClass()));
    } catch (CrawlConfigException e) {
      throw new CrawlConfigException(FS_PREFIX + e.getProperty(), e.getMessage());
    }
  }

  @Override
  public void shutdown() {
    if (fs != null) {
      fs.shutdown();
    }
  }

  private static FS newFS(CrawlConfig.View<?> config) throws ComponentInitException {
    Object fsClass = config.getGlobal(FS_CLASS);
    if (!(fsClass instanceof Class) || !FS.class.isAssignableFrom((Class<?>) fsClass)) {
      throw new ComponentInitException("No filesystem class in '" + FS_CLASS + "': " + fsClass);
    }
    try {
      return ((Class<?>) fsClass).asSubclass(FS.class).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new ComponentInitException("Cannot create the filesystem " + fsClass, e);
    }
  }

  /** The FS's view: the crawl settings it reads, and the values of the property keys the FS class declares. */
  private static CrawlConfig.View<FS> fsConfig(CrawlConfig.View<?> config, Class<? extends FS> fsClass) {
    Map<String, Object> globals = new HashMap<>();
    for (String key : FS_GLOBALS) {
      globals.put(key, config.getGlobal(key));
    }
    Map<String, Object> props = new HashMap<>();
    for (String key : CrawlConfig.collectDefaults(fsClass).keySet()) {
      Object value = config.get(FS_PREFIX + key);
      props.put(key, value != null ? value : config.get(key));
    }
    return new CrawlConfig(globals, props).getView(fsClass);
  }
}
