/*
 * start builds the crawl configuration with crawlConfig, creates and initializes the type's
 * crawler component, runs crawl, then finishes the job's pipeline and records the end state on the
 * job status; an exception thrown in between marks the job failed, and a component that was
 * created is shut down whatever happens. crawl keeps a FIFO queue of link and depth pairs plus a
 * seen set, so each link is queued at most once and links are fetched in order of depth. The
 * inherited running flag, set by super.start and cleared by stop, is checked on every loop turn
 * and decides between FINISHED and STOPPED. crawlConfig is static and package-visible because
 * AndaType.validate checks a datasource with the same configuration a crawl would use.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.fetcher.FetchItem;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;

import crawler.common.Content;
import crawler.common.LinkChecker;
import crawler.common.MutableContent;
import crawler.common.config.CrawlConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a crawl of an {@link AndaType} datasource: the type's crawler component ({@link
 * AndaType#getFetcherClass()}) fetches the start links, then, breadth first, the links found in
 * what it fetched, as far as the datasource's depth, item and link rules allow. Each fetched item
 * that is not discarded goes through the job's pipeline as one document. With a crawl DB, the
 * last-modified time recorded for an item is handed to the component, which reports unchanged
 * items as discarded, and items not seen again are deleted at the end.
 */
public class AndaFetcher extends Fetcher {

  private static final Logger LOG = LoggerFactory.getLogger(AndaFetcher.class);

  @Override
  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    // super.start sets running to true; it must come before crawl, whose loop ends as soon as
    // running is false.
    super.start(lastCheckpoint);
    JobStatus status = job.getJobStatus();
    DataSource ds = job.getDataSource();
    crawler.fetch.Fetcher component = null;
    try {
      DataSourceType type = job.getConnector().getDataSourceTypes().get(ds.getType());
      // A type that is not an AndaType or names no component cannot be crawled; the exception
      // reaches the catch below and marks the job failed.
      if (!(type instanceof AndaType) || ((AndaType) type).getFetcherClass() == null) {
        throw new ConnectorException("Datasource type '" + ds.getType() + "' of " + ds.getId() + " has no crawler component");
      }
      AndaType andaType = (AndaType) type;
      CrawlConfig config = crawlConfig(andaType, ds);
      component = andaType.getFetcherClass().getDeclaredConstructor().newInstance();
      // The same view goes to init and to crawl, so crawl reads the settings as init left them.
      CrawlConfig.View<crawler.fetch.Fetcher> view = config.getView(andaType.getFetcherClass());
      component.init(view);
      status.running();
      crawl(component, view, ds);
      // commit_on_finish defaults to true when the datasource does not set it.
      job.getPipeline().finish(ds.getBoolean("commit_on_finish", true), job.getPipelineContext());
      // running is still true only when no stop came during crawl, so a stop mid-crawl ends the
      // job as STOPPED.
      status.end(running ? JobStatus.State.FINISHED : JobStatus.State.STOPPED);
    } catch (Exception e) {
      LOG.error("Crawl of {} failed", ds.getId(), e);
      status.failed(e);
    } finally {
      // Cleared in finally so that isRunning reports false after a failure as well.
      running = false;
      if (component != null) {
        component.shutdown();
      }
    }
  }

  /**
   * Globals are the type's overridden defaults, then the datasource's crawler settings, then the
   * type's fixed settings; "f." properties (also inside "enable_security_trimming") go to the
   * component without their prefix.
   */
  static CrawlConfig crawlConfig(AndaType type, DataSource ds) {
    // Datasource properties overwrite the type's defaults, and static properties, applied last,
    // overwrite both; a null static value removes the key. Example: defaults {depth: 2},
    // datasource {depth: 5, f.user: x}, static {depth: null} give globals {} and props {user: x}.
    Map<String, Object> globals = new HashMap<>(type.getGlobalOverriddenPropertyDefaults());
    Map<String, Object> props = new HashMap<>();
    for (Map.Entry<String, Object> e : ds.getProperties().entrySet()) {
      if (e.getKey().startsWith(AndaType.FETCHER_PREFIX)) {
        props.put(e.getKey().substring(AndaType.FETCHER_PREFIX.length()), e.getValue());
      } else if (AndaType.SECURITY_TRIMMING.equals(e.getKey()) && e.getValue() instanceof Map) {
        globals.put(e.getKey(), e.getValue());
        for (Map.Entry<?, ?> t : ((Map<?, ?>) e.getValue()).entrySet()) {
          String key = String.valueOf(t.getKey());
          props.put(key.startsWith(AndaType.FETCHER_PREFIX) ? key.substring(AndaType.FETCHER_PREFIX.length()) : key, t.getValue());
        }
      } else {
        globals.put(e.getKey(), e.getValue());
      }
    }
    for (Map.Entry<String, Object> e : type.getGlobalStaticProperties().entrySet()) {
      if (e.getValue() == null) {
        globals.remove(e.getKey());
      } else {
        globals.put(e.getKey(), e.getValue());
      }
    }
    return new CrawlConfig(globals, props);
  }

  private void crawl(crawler.fetch.Fetcher component, CrawlConfig.View<crawler.fetch.Fetcher> config, DataSource ds) throws Exception {
    // A depth or item limit of -1 means none; maxSize counts only when above 0, and the delay only
    // when above 0.
    int maxDepth = ds.getInt("depth", -1);
    long maxItems = ds.getLong("maxItems", -1L);
    long maxSize = ds.getLong("maxSizeBytes", -1L);
    long delay = ds.getLong("fetchDelayMS", 0L);
    boolean failFast = ds.getBoolean("failFastOnStartLinkFailure", true);
    LinkChecker checker = config.getLinkChecker();
    // Read after init: a component may replace the start links (CMIS starts at the server's root).
    String[] startLinks = config.getGlobalStringArray(CrawlConfig.START_LINKS);
    List<String> trees = new ArrayList<>();
    for (String link : startLinks) {
      trees.add(treeOf(link));
    }
    // Unset, the tree restriction stays on; once set, it is on only when the value's text is
    // "true" in any case.
    boolean restrict = !Boolean.FALSE.equals(toBoolean(config.getGlobal("restrictToTree")));
    Set<String> includeExt = extensions(ds.getProperty("includeExtensions"));
    Set<String> excludeExt = extensions(ds.getProperty("excludeExtensions"));

    ConnectorDb db = job.getDb();
    // A fresh random id per crawl groups this crawl's updates in the crawl DB.
    String batchId = UUID.randomUUID().toString();
    if (db != null) {
      db.beginUpdates(batchId);
    }
    JobStatus status = job.getJobStatus();
    // Start links are seeded into seen so that a link back to one is never queued again.
    Set<String> seen = new HashSet<>(Arrays.asList(startLinks));
    Deque<String[]> queue = new ArrayDeque<>();
    for (String link : startLinks) {
      queue.add(new String[]{link, "0"});
    }
    long emitted = 0;
    // maxItems counts only documents the pipeline accepted, not fetches: with maxItems 10 and 3
    // unchanged items, 10 documents are still processed.
    while (running && !queue.isEmpty() && (maxItems < 0 || emitted < maxItems)) {
      String[] next = queue.poll();
      String id = next[0];
      int depth = Integer.parseInt(next[1]);
      // With no record the component gets 0 as the last-modified time.
      FetchItem last = db == null ? null : (FetchItem) db.getItem(ConnectorDb.ITEMS_TABLE, id);
      Content content;
      try {
        content = component.fetch(id, last == null ? 0L : Long.parseLong(last.getTimestamp()), null);
      } catch (Exception e) {
        status.incrementCounter("failed");
        // Only a start link (depth 0) can abort the crawl; deeper failures are logged and skipped.
        if (failFast && depth == 0) {
          throw new ConnectorException("Start link " + id + " failed: " + e.getMessage(), e);
        }
        LOG.warn("Fetch of {} failed", id, e);
        // A known item that fails is finished with its previous record rather than a new one.
        if (db != null && last != null) {
          db.finishProcessing(id, last);
        }
        continue;
      }
      // The delay follows each successful fetch, including deleted and discarded content, but not
      // failed fetches.
      if (delay > 0) {
        Thread.sleep(delay);
      }
      // Null or deleted content gets no DB record, no followed links and no counter.
      if (content == null || content.isDeleted()) {
        continue;
      }
      if (db != null) {
        // Recorded before the discard check, so unchanged and oversized items are recorded too.
        db.finishProcessing(id, new FetchItem(String.valueOf(content.getLastModified()), 1));
      }
      // Links are followed before the discard and size checks, so discarded items still feed the
      // queue. With depth 1, start links queue their links at depth 1, which are fetched but not
      // expanded.
      if (maxDepth < 0 || depth < maxDepth) {
        for (String link : content.getLinks()) {
          if (checker.isAllowed(link) && (!restrict || inTree(link, trees)) && allowedExtension(link, includeExt, excludeExt)
              && seen.add(link)) {
            queue.add(new String[]{link, String.valueOf(depth + 1)});
          }
        }
      }
      // Only MutableContent has raw bytes; other content is never size-checked.
      byte[] raw = content instanceof MutableContent ? ((MutableContent) content).getRawContent() : null;
      if (content.isDiscarded()) {
        // A discard with the message "Unmodified" counts as unchanged; any other discard counts as
        // skipped.
        status.incrementCounter("Unmodified".equals(content.getDiscardMessage()) ? "unchanged" : "skipped");
        continue;
      }
      // With the 4194304-byte default, a 5 MB item is skipped, though its record and links were
      // already handled.
      if (maxSize > 0 && raw != null && raw.length > maxSize) {
        status.incrementCounter("skipped");
        continue;
      }
      status.incrementCounter("input");
      try {
        job.process(toDocument(content, id));
        status.incrementCounter(last == null ? "new" : "updated");
        emitted++;
      } catch (Exception e) {
        LOG.warn("Pipeline failed on {}", id, e);
        status.incrementCounter("failed");
      }
    }
    // Updates are committed even when a stop or the item limit cut the crawl short.
    if (db != null) {
      db.commitUpdates(batchId);
      // A crawl cut short has not seen every item, so it deletes none.
      if (running && queue.isEmpty() && ds.getBoolean("delete", true)) {
        status.incrementCounter("deleted", db.removeDeletedItems(job.getPipeline(), job.getPipelineContext(), "id"));
      }
    }
  }

  static PipelineDocument toDocument(Content content, String crawlId) {
    // The content's own id is preferred; the crawled link is the fallback.
    PipelineDocument doc = new PipelineDocument(content.getId() != null ? content.getId() : crawlId);
    if (content instanceof MutableContent) {
      MutableContent mc = (MutableContent) content;
      for (Map.Entry<String, List<Object>> field : mc.getFields().entrySet()) {
        doc.addFields(field.getKey(), field.getValue());
      }
      if (mc.getRawContent() != null) {
        doc.setContent(mc.getRawContent());
      }
    }
    // The last-modified field is added only when the time is positive.
    if (content.getLastModified() > 0) {
      doc.addField("lastModified_l", content.getLastModified());
    }
    addFetchTimeField(doc, System.currentTimeMillis());
    return doc;
  }

  /** The part of a start link its tree covers: up to the last slash of a URL's path, or the link itself. */
  static String treeOf(String startLink) {
    int host = startLink.indexOf("://");
    if (host < 0) {
      return startLink;
    }
    int path = startLink.indexOf('/', host + 3);
    if (path < 0) {
      return startLink + "/";
    }
    return startLink.substring(0, startLink.lastIndexOf('/') + 1);
  }

  private static boolean inTree(String link, List<String> trees) {
    for (String tree : trees) {
      if (link.startsWith(tree)) {
        return true;
      }
    }
    return false;
  }

  private static boolean allowedExtension(String link, Set<String> include, Set<String> exclude) {
    String path = link.replaceAll("[?#].*$", "");
    int host = path.indexOf("://");
    if (host >= 0 && path.indexOf('/', host + 3) < 0) {
      return true;
    }
    int slash = path.lastIndexOf('/');
    int dot = path.lastIndexOf('.');
    if (dot <= slash) {
      return true;
    }
    String ext = path.substring(dot + 1).toLowerCase(Locale.ROOT);
    return (include.isEmpty() || include.contains(ext)) && !exclude.contains(ext);
  }

  /**
   * A leading dot is dropped and case lowered, so ".PDF" becomes "pdf"; a value that is not a
   * collection gives an empty set, which includes every extension.
   */
  private static Set<String> extensions(Object value) {
    Set<String> res = new HashSet<>();
    if (value instanceof Collection) {
      for (Object v : (Collection<?>) value) {
        res.add(String.valueOf(v).replaceFirst("^\\.", "").toLowerCase(Locale.ROOT));
      }
    }
    return res;
  }

  private static Boolean toBoolean(Object value) {
    return value == null ? null : Boolean.valueOf(value.toString());
  }
}
