/*
 * Receives each entry of a recursive JavaHL listing and hands file entries to the
 * SubversionFetcher that created it; other node kinds are skipped. The stop flag is the same
 * AtomicBoolean that SubversionFetcher.stop sets, so setting it aborts the listing at the next
 * entry.
 */
package com.ixsadex.connectors.subversion;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tigris.subversion.javahl.DirEntry;
import org.tigris.subversion.javahl.ListCallback;
import org.tigris.subversion.javahl.Lock;
import org.tigris.subversion.javahl.NodeKind;

public class ListCallbackImpl implements ListCallback {
  private final Logger LOG = LoggerFactory.getLogger(ListCallbackImpl.class);
  private SubversionFetcher fetcher;
  private AtomicBoolean stop;

  public ListCallbackImpl(SubversionFetcher fetcher, AtomicBoolean stop) {
    this.fetcher = fetcher;
    this.stop = stop;
  }

  @Override
  public void doEntry(DirEntry dirEntry, Lock lock) {
    // Throwing is the only way out of the listing from inside the callback; traverseRepository
    // catches it and rethrows it as a generic Exception.
    if (stop.get()) {
      LOG.warn("Stopping crawling");
      throw new IllegalStateException("Crawling stopped");
    }
    if (dirEntry.getNodeKind() == NodeKind.file) {
      // an empty relative path is rebuilt from the last segment of the absolute path
      if (dirEntry.getPath().length() == 0) {
        final String absPath = dirEntry.getAbsPath();
        final int lastSeparator = absPath.lastIndexOf('/');
        // The slash is kept, so an absolute path of /trunk/a.txt gives /a.txt.
        final String path = absPath.substring(lastSeparator, absPath.length());
        dirEntry.setPath(path);
      }
      fetcher.processEntries(dirEntry);
    }
  }
}
