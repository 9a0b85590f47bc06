/*
 * Streams every document a Solr query matches by running one query per page and handing out that
 * page's documents one at a time. hasNext and next read from the buffered page. When the page is
 * used up, fetchNextPage sets either the cursor mark or the start offset on the shared SolrQuery,
 * runs it, and decides from the response whether another page can exist. The iterator is its own
 * Iterable, so a second loop over it only sees what the first loop left. The constructor fills in
 * a page size and a match-all query when they are missing.
 */
package com.ixsadex.spark.query;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.CursorMarkParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterates over all documents matching a query, fetching one page of "rows" documents at a time.
 * With a cursor mark (e.g. "*") it pages with Solr's cursorMark, which needs a sort on the
 * uniqueKey; without one it pages with start. The query's "collection" parameter picks the
 * collection when the client is a CloudSolrClient.
 */
public class StreamingResultsIterator implements Iterator<SolrDocument>, Iterable<SolrDocument> {

  private static final Logger log = LoggerFactory.getLogger(StreamingResultsIterator.class);
  private static final int DEFAULT_PAGE_SIZE = 1000;

  private final SolrClient solrServer;
  private final SolrQuery solrQuery;
  private String cursorMark;
  private int start = 0;
  private SolrDocumentList currentPage;
  private int positionInPage = 0;
  /**
   * -1 until the first page arrives; after that, the total match count Solr reported in the latest
   * response.
   */
  private long numFound = -1;
  /**
   * Documents handed out so far; it appears only in the failure message and the debug log.
   */
  private long numDocs = 0;
  private boolean done = false;

  public StreamingResultsIterator(SolrClient solrServer, SolrQuery solrQuery) {
    this(solrServer, solrQuery, null);
  }

  public StreamingResultsIterator(SolrClient solrServer, SolrQuery solrQuery, String cursorMark) {
    this.solrServer = solrServer;
    this.solrQuery = solrQuery;
    this.cursorMark = cursorMark;
    // Writes the defaults into the caller's own query object, so that object stays changed for any
    // other use.
    if (solrQuery.getRows() == null) {
      solrQuery.setRows(DEFAULT_PAGE_SIZE);
    }
    if (solrQuery.getQuery() == null) {
      solrQuery.setQuery("*:*");
    }
  }

  public long getNumFound() {
    return numFound;
  }

  @Override
  public Iterator<SolrDocument> iterator() {
    return this;
  }

  @Override
  public boolean hasNext() {
    if (currentPage != null && positionInPage < currentPage.size()) {
      return true;
    }
    if (done) {
      return false;
    }
    fetchNextPage();
    // A freshly fetched empty page also sets done, so this returns false and no further queries
    // follow.
    return currentPage != null && positionInPage < currentPage.size();
  }

  @Override
  public SolrDocument next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    numDocs++;
    return currentPage.get(positionInPage++);
  }

  private void fetchNextPage() {
    if (cursorMark != null) {
      // Cursor paging requires start 0; the cursor mark alone says where the page begins.
      solrQuery.setStart(0);
      solrQuery.set(CursorMarkParams.CURSOR_MARK_PARAM, cursorMark);
    } else {
      solrQuery.setStart(start);
    }
    QueryResponse resp;
    try {
      resp = solrServer.query(solrQuery);
    } catch (Exception e) {
      throw new RuntimeException("Query " + solrQuery + " failed after " + numDocs + " docs: " + e, e);
    }
    currentPage = resp.getResults();
    positionInPage = 0;
    numFound = currentPage.getNumFound();
    if (cursorMark != null) {
      String nextCursorMark = resp.getNextCursorMark();
      // An unchanged mark means Solr has nothing past it, so no further query is made even when
      // the page was full.
      done = nextCursorMark == null || nextCursorMark.equals(cursorMark) || currentPage.isEmpty();
      cursorMark = nextCursorMark;
    } else {
      // Example with rows 1000 and numFound 2500: starts go 0, 1000, 2000; after the third page
      // start is 2500, done is set and no fourth query runs.
      start += currentPage.size();
      done = currentPage.isEmpty() || start >= numFound;
    }
    // numDocs does not count this page yet, so adding its size gives the total the stream will
    // reach once the page is consumed.
    log.debug("Fetched {} docs ({} of {} so far) for query {}", currentPage.size(), numDocs + currentPage.size(), numFound, solrQuery);
  }
}
