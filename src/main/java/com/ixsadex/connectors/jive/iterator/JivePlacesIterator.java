/*
 * Pages through Jive places from index 0, one batchSize-sized page at a time, asking only for the
 * placeID field.
 */
package com.ixsadex.connectors.jive.iterator;

import com.ixsadex.connectors.jive.JiveService;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.wrapper.JiveContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class JivePlacesIterator extends JiveAbstractIterator {

  /**
   * A non-null startQueryURL resumes from that page URL. A null one makes the superclass call
   * buildFirstQuery, which works here because it reads only jiveContext, set before that call.
   */
  public JivePlacesIterator(JiveService jiveService, JiveContext jiveContext, String startQueryURL) {
    super("place", jiveService,jiveContext, startQueryURL);
  }

  @Override
  public String buildFirstQuery() {
    List<String> parameters = new ArrayList<>();
    parameters.add(JiveConstants.START_INDEX_PATTERN.matcher("startIndex=__start_index_value__").replaceAll(Matcher.quoteReplacement("0")));
    parameters.add(JiveConstants.COUNT_PATTERN.matcher("count=__count__").replaceAll(Matcher.quoteReplacement("" + jiveContext.batchSize)));
    parameters.add("fields=placeID");
    return buildQuery("/api/core/v3/places", parameters);
  }
}
