/*
 * Routes JDBC driver jar events by action. DELETE succeeds and removes the blob's "_shared" group
 * link. POST or PUT scans the jar for driver class names, then stores the blob again with them
 * added to its metadata and links it to the shared group. A jar with no drivers, or any failure,
 * causes the blob to be deleted. Any other action leaves the event without a result.
 */
package com.ixsadex.apollo.blob.message.handler;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.common.io.CharStreams;
import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.message.resources.blobs.BlobResourceMessage;
import com.ixsadex.apollo.message.resources.blobs.BlobResourceMessageResult;
import com.ixsadex.apollo.names.FusionResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles JDBC driver jars, adding their fully qualified driver implementations to the Blob metadata.
 * <p>
 * This works by looking at the /META-INF/services/java.sql.Driver file inside a jar and reading all the lines, adding
 * each to a new metadata key ("drivers").
 */
public class JdbcDriverBlobMessageHandler {

  private static final Logger logger = LoggerFactory.getLogger(JdbcDriverBlobMessageHandler.class);

  private final BlobStore blobStore;
  private final LinkManager linkManager;

  public JdbcDriverBlobMessageHandler(BlobStore blobStore, LinkManager linkManager) {
    this.blobStore = blobStore;
    this.linkManager = linkManager;
  }

  /**
   * Matched case-sensitively; together with DELETE these are the only actions that act on the
   * event.
   */
  private static final Set<String> UPDATE_METHODS = Sets.newHashSet("PUT", "POST");

  public void handleJdbcDriverMessage(BlobResourceMessage event) {
    if ("DELETE".equals(event.getAction())) {
      // The result is set before the link is removed. If deleteLink throws, the dispatcher
      // replaces this result with a failure.
      event.set(new BlobResourceMessageResult(true, "Driver deleted"));
      Link sharedLink = Link.create(FusionResource.blob(event.getBlob().getId()),
          FusionResource.group("_shared"),
          LinkType.IsPartOf);
      linkManager.deleteLink(sharedLink);
    } else if (UPDATE_METHODS.contains(event.getAction())) {
      try {
        boolean result = decorateJdbcDriverBlob(event.getBlob());
        if (result) {
          event.set(new BlobResourceMessageResult(true, "Driver names successfully applied to JDBC Blob"));
          linkManager.addLinkIfNotExists(FusionResource.blob(event.getBlob().getId()),
                                         FusionResource.group("_shared"),
                                         LinkType.IsPartOf);
        } else {
          // In this branch decorateJdbcDriverBlob has already deleted the blob, and no result is
          // set on the event.
          deleteBlob(event.getBlob());
        }
      } catch (Exception e) {
        // Any failure, including a failure to rewrite the blob, fails the event with the blob id
        // and cause, then removes the blob.
        String msg = String.format("Problem applying driver names to Blob '%s'. Error is: %s", event.getBlob().getId(), e.getMessage());
        event.set(new BlobResourceMessageResult(false, msg));
        logger.warn(msg);
        deleteBlob(event.getBlob());
      }
    }
  }

  private boolean decorateJdbcDriverBlob(Blob blob) throws Exception {
    List<String> drivers = new ArrayList<>();
    // The blob is opened twice, because the zip scan consumes this first stream.
    try (InputStream is = blob.open()) {
      drivers.addAll(extractSqlDriverImpls(is));
    }
    if (!drivers.isEmpty()) {
      logger.debug("Found drivers {} for Blob {}", drivers, blob.getId());
      // For example, lines "org.a.Driver" and "org.b.Driver" become "org.a.Driver,org.b.Driver".
      String driverNames = drivers.stream().collect(Collectors.joining(","));
      blob.getMetadata().put("drivers", driverNames);
      try (InputStream content = blob.open()) {
        blobStore.putBlob(blob.getId(), blob.getVersion(), blob.getContentType(), blob.getMetadata(),
                          content);
      }
      return true;
    } else {
      // An empty scan means the jar is not a usable driver, so it is deleted here and false is
      // returned.
      blobStore.deleteBlob(blob.getId(), blob.getVersion());
      logger.debug("No drivers found in driver:jdbc Blob: {}", blob.getId());
    }
    return false;
  }

  private List<String> extractSqlDriverImpls(InputStream is) throws IOException {
    List<String> drivers = new ArrayList<>();
    try (ZipInputStream zipIn = new ZipInputStream(is, Charset.forName("UTF-8"))) {
      for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry()) {
        if (!entry.isDirectory()) {
          // Suffix match: any file entry whose name ends in "java.sql.Driver" counts, including
          // the standard META-INF/services path.
          if (entry.getName().endsWith(Driver.class.getName())) {
            // ZipInputStream reports end of stream at the entry boundary, so only this entry's
            // text is read.
            String serviceImpls = CharStreams.toString(new InputStreamReader(zipIn, Charsets.UTF_8));
            // Splitting on \n and trimming also strips the \r of CRLF lines; blank lines are
            // dropped.
            Arrays.stream(serviceImpls.split("\\n"))
                  .map(String::trim)
                  .filter(line -> !Strings.isNullOrEmpty(line))
                  .forEach(drivers::add);
          }
        }
        zipIn.closeEntry();
        // The scan stops after the first entry that yields a driver; a matching entry with only
        // blank lines lets the scan continue.
        if (!drivers.isEmpty()) {
          break;
        }
      }
    }
    return drivers;
  }

  private void deleteBlob(Blob blob) {
    try {
      // Best effort: an IOException is logged and not rethrown, so the event result already set is
      // kept.
      blobStore.deleteBlob(blob.getId(), blob.getVersion());
    } catch (IOException ioe) {
      logger.warn("Problem removing invalid Connector plugin blob: {}", ioe.getMessage());
    }
  }
}
