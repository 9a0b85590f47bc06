/*
 * Pages through applied entitlements from a full URL given by the caller, adding only the
 * startIndex and count parameters.
 */
package com.ixsadex.connectors.jive.iterator;

import com.ixsadex.connectors.jive.JiveService;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.wrapper.JiveContext;

import java.util.regex.Matcher;

public class JiveSpaceAppliedEntitlementsIterator extends JiveAbstractIterator {

  private String firstQuery;

  public JiveSpaceAppliedEntitlementsIterator(JiveService jiveService, JiveContext jiveContext, String queryURL) {
    // queryURL is also the start URL, so a non-null value skips the superclass build while
    // firstQuery is unset.
    super("appliedEntitlements", jiveService, jiveContext, queryURL);
    this.firstQuery = queryURL;

    setNextQueryURL(buildFirstQuery());
  }

  @Override
  public String buildFirstQuery() {

    StringBuilder builder = new StringBuilder();
    // This does not go through buildQuery, so no instance URL is prefixed and "?" is always
    // appended: queryURL must already be absolute and carry no query string.
    builder.append(firstQuery).append("?").append(JiveConstants.START_INDEX_PATTERN.matcher("startIndex=__start_index_value__").replaceAll(Matcher.quoteReplacement("0")));
    builder.append("&").append(JiveConstants.COUNT_PATTERN.matcher("count=__count__").replaceAll(Matcher.quoteReplacement("" + jiveContext.batchSize)));

    return builder.toString();
  }
}
