/*
 * Each call to next fetches one page through the service. It counts the records in the page's
 * result array to advance the offset and to decide whether another page follows, then maps the
 * whole page onto the subclass's wrapper type with the shared Gson. Subclasses supply only the
 * table, the query and, if they wish, the fields. hasNext never contacts the server; it only
 * reports whether a short page or a failure has ended the iteration. offset and done are
 * unsynchronized state that only next advances.
 */
package com.ixsadex.connectors.servicenow.iterator;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixsadex.connectors.servicenow.ServiceNowContext;
import com.ixsadex.connectors.servicenow.ServiceNowService;
import com.ixsadex.connectors.servicenow.exception.ServiceNowRESTException;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowResponseWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Pages through a ServiceNow Table API query ("/api/now/table/{table}") batchSize records at a
 * time, reading each page into T. The last page is the first with fewer records than the batch
 * size. An expired access token (HTTP 401) is refreshed once per page.
 */
public abstract class ServiceNowAbstractIterator<T> implements Iterator<T> {

  protected final ServiceNowService service;
  protected final ServiceNowContext context;
  protected final Gson gson;
  private final Class<T> pageType;
  /**
   * Number of records fetched so far; it becomes sysparm_offset for the next page.
   */
  private int offset = 0;
  /**
   * Set after a short page or after any failure, which makes hasNext return false.
   */
  private boolean done = false;

  protected ServiceNowAbstractIterator(ServiceNowService service, ServiceNowContext context, Gson gson, Class<T> pageType) {
    this.service = service;
    this.context = context;
    this.gson = gson;
    this.pageType = pageType;
  }

  /** The table to query. */
  protected abstract String getTable();

  /** The encoded query (sysparm_query), or null for all records. */
  protected abstract String getQuery();

  /** The fields to return (sysparm_fields), or null for all. */
  protected String getFields() {
    return null;
  }

  @Override
  public boolean hasNext() {
    return !done;
  }

  @Override
  public T next() {
    if (done) {
      throw new NoSuchElementException();
    }
    // A zero or negative batch size falls back to 100, so the request never asks for
    // sysparm_limit=0.
    int batchSize = context.batchSize > 0 ? context.batchSize : 100;
    // The URL is built once, before the try, so the retry after a token refresh asks for the same
    // offset and the error message names that URL.
    String url = buildURL(batchSize);
    try {
      ServiceNowResponseWrapper response;
      try {
        response = service.getBatch(url);
      } catch (ServiceNowRESTException e) {
        // Only 401 is retried. Other HTTP errors propagate. A failure of the second attempt,
        // including another 401, is not caught here and ends the iteration.
        if (e.getHttpStatus() != 401) {
          throw e;
        }
        // Asks the service for a refreshed token before the single retry.
        service.getAccessToken(true);
        response = service.getBatch(url);
      }
      JsonObject page = JsonParser.parseString(new String(response.body, StandardCharsets.UTF_8)).getAsJsonObject();
      JsonElement result = page.get("result");
      // A missing or non-array result counts as 0, which is below any batch size and so ends the
      // iteration.
      int count = result != null && result.isJsonArray() ? result.getAsJsonArray().size() : 0;
      offset += count;
      // Example with batch size 100 and a 237-record table: the pages hold 100, 100 and 37
      // records, the offset goes 100, 200, 237, and done is set after the third page. With exactly
      // 200 records, a third request returns 0 records and is still handed back as an empty page.
      done = count < batchSize;
      return gson.fromJson(page, pageType);
    } catch (RuntimeException e) {
      done = true;
      throw e;
    } catch (Exception e) {
      done = true;
      throw new IllegalStateException("ServiceNow request failed: " + url, e);
    }
  }

  private String buildURL(int batchSize) {
    // Relies on instanceURL having no trailing slash, as ServiceNowUtil.loadProperties produces
    // it.
    StringBuilder url = new StringBuilder(context.instanceURL).append("/api/now/table/").append(getTable())
        .append("?sysparm_limit=").append(batchSize).append("&sysparm_offset=").append(offset)
        .append("&sysparm_exclude_reference_link=true");
    if (getQuery() != null) {
      url.append("&sysparm_query=").append(encode(getQuery()));
    }
    if (getFields() != null) {
      url.append("&sysparm_fields=").append(encode(getFields()));
    }
    return url.toString();
  }

  /**
   * Form encoding: "=" becomes "%3D", "^" becomes "%5E" and a space becomes "+". For example,
   * "name=incident" is sent as "name%3Dincident".
   */
  protected static String encode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Java always supports UTF-8, so this branch is not reached.
      throw new IllegalStateException(e);
    }
  }
}
