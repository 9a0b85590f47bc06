/*
 * Pages through system-wide announcements, inactive ones included, from index 0 with batchSize
 * entries per page.
 */
package com.ixsadex.connectors.jive.iterator;

import com.ixsadex.connectors.jive.JiveService;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.wrapper.JiveContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class JiveSystemAnnouncementsIterator extends JiveAbstractIterator {

  public JiveSystemAnnouncementsIterator(JiveService jiveService, JiveContext jiveContext, String startQueryURL) {
    // A null startQueryURL makes the superclass build the first URL, which works because
    // buildFirstQuery reads only jiveContext.
    super("system_announcement", jiveService, jiveContext, startQueryURL);
  }

  @Override
  public String buildFirstQuery() {
    List<String> parameters = new ArrayList<>();
    parameters.add(JiveConstants.START_INDEX_PATTERN.matcher("startIndex=__start_index_value__").replaceAll(Matcher.quoteReplacement("0")));
    parameters.add(JiveConstants.COUNT_PATTERN.matcher("count=__count__").replaceAll(Matcher.quoteReplacement("" + jiveContext.batchSize)));
    // activeOnly=false is sent, so inactive announcements are listed as well as active ones.
    parameters.add("activeOnly=false");
    return buildQuery("/api/core/v3/announcements", parameters);
  }
}
