/*
 * Pages through a Jive REST listing one batch per call. It keeps the URL of the next page and sets
 * it to null once the listing ends. Subclasses supply only the first URL through buildFirstQuery,
 * usually assembled with buildQuery. next sends that URL through JiveService.doRequest, returns
 * the page's list, and then either follows the page's "next" link or stops. An unauthorized
 * response is retried once, after refreshing the access token when OAuth is in use; callers loop
 * while hasNext is true.
 */
package com.ixsadex.connectors.jive.iterator;

import com.ixsadex.connectors.jive.JiveService;
import com.ixsadex.connectors.jive.exception.JiveException;
import com.ixsadex.connectors.jive.exception.JiveUnauthorizedException;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.jive.wrapper.JivePageWrapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JiveAbstractIterator {

  private Logger logger = LoggerFactory.getLogger(JiveAbstractIterator.class);

  private boolean hasNext;
  private String nextQueryURL; //example /api/core/v3/news?fields=-placeID&filter=status(active)&startIndex=0&count=25
  private JiveService jiveService;
  protected JiveContext jiveContext;
  private String contentType;

  public JiveAbstractIterator(String contentType, JiveService jiveService, JiveContext jiveContext, String startURL) {
    this.jiveContext = jiveContext;
    this.jiveService = jiveService;
    // buildFirstQuery runs here only when startURL is null, and it runs before any subclass field
    // is assigned, so only jiveContext, set just above, is usable inside it.
    this.nextQueryURL = startURL == null ? buildFirstQuery() : startURL;
    this.contentType = contentType;
  }

  /**
   * build the first query URL
   *
   * @return the first query URL
   */
  public abstract String buildFirstQuery();

  protected void setNextQueryURL(String nextQueryURL) {
    this.nextQueryURL = nextQueryURL;
  }

  public boolean hasNext() {
    // Depends only on nextQueryURL, which nextBatch clears on the last page.
    return nextQueryURL != null;
  }

  public List<Map<String, Object>> next() throws Exception {

    // After the last page, next returns an empty list without sending a request.
    if (nextQueryURL == null) {//so no loop
      return Collections.emptyList();
    }

    try {
      return nextBatch();
    } catch (JiveUnauthorizedException e) {
      if (jiveContext.useOAuth) {
        jiveService.refreshAccessToken();
        return nextBatch();
      } else {
        return nextBatch();
      }
    }
  }

  private List<Map<String, Object>> nextBatch() throws Exception {
    JivePageWrapper pageWrapper = jiveService.doRequest(nextQueryURL);
    if (pageWrapper.list == null) {
      throw new JiveException("Response does not contain list field");
    }

    int contentsSize = pageWrapper.list.size();
    logger.info("Retrieved {} contents of type {}", contentsSize, contentType);

    // A page without links, or shorter than batchSize, is the last one. With batchSize 25, a page
    // of 12 ends iteration, while a full page of 25 must carry a next link.
    if (pageWrapper.links == null || contentsSize < jiveContext.batchSize) {
      hasNext = false;
      nextQueryURL = null;
    } else {
      updateRequestURL(pageWrapper.links);
      hasNext = true;
    }

    return pageWrapper.list;
  }

  private void updateRequestURL(Map<String, Object> linksMap) throws JiveException {
    String nextLinkString = (String) linksMap.get("next");
    // A full page whose links lack "next" is treated as an error, not as the end of the listing.
    if (nextLinkString == null || nextLinkString.isEmpty()) {
      throw new JiveException("Next batch URL was not found");
    } else {
      logger.info("Next batch URL: {}", nextLinkString);
      nextQueryURL = nextLinkString;
    }
  }

  public String getNextQueryURL() {
    return nextQueryURL;
  }

  //Builds GET request
  protected String buildQuery(String path, List<String> parameters) {

    StringBuilder queryStringBuilder = new StringBuilder();
    queryStringBuilder.append(jiveContext.jiveInstanceURL);
    queryStringBuilder.append(path); //e.g. /api/core/v3/news
    // Parameters are joined in order and without encoding: path "/p" with ["a=1","b=2"] gives the
    // instance URL plus "/p?a=1&b=2", and an empty list adds no "?".
    int parameterSize = parameters.size();
    if (parameters == null || parameterSize == 0) {
      return queryStringBuilder.toString();
    }
    queryStringBuilder.append("?");

    for (int counter = 0; counter < parameterSize - 1; counter++) {
      queryStringBuilder.append(parameters.get(counter)).append("&");
    }
    queryStringBuilder.append(parameters.get(parameterSize - 1));
    if (jiveContext.diagnosticMode) {
      logger.info("Build query: {}", queryStringBuilder.toString());
    }
    return queryStringBuilder.toString();
  }

}
