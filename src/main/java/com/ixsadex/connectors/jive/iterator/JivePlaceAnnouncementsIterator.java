/*
 * Pages through the announcements of one place, inactive ones included, using the paging in
 * JiveAbstractIterator.
 */
package com.ixsadex.connectors.jive.iterator;

import com.ixsadex.connectors.jive.JiveService;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.wrapper.JiveContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class JivePlaceAnnouncementsIterator extends JiveAbstractIterator {

  private String placeId;

  public JivePlaceAnnouncementsIterator(String placeId, JiveService jiveService, JiveContext jiveContext, String startQueryURL) {
    super("place_announcement",jiveService, jiveContext, startQueryURL);
    this.placeId = placeId;

    // placeId is set only after super returns, so the first URL is rebuilt here and always
    // replaces the start URL passed to super.
    setNextQueryURL(buildFirstQuery());
  }

  @Override
  public String buildFirstQuery() {
    List<String> parameters = new ArrayList<>();
    // quoteReplacement keeps "0" and the batch size literal inside replaceAll, so no character in
    // them is read as a group reference.
    parameters.add(JiveConstants.START_INDEX_PATTERN.matcher("startIndex=__start_index_value__").replaceAll(Matcher.quoteReplacement("0")));
    parameters.add(JiveConstants.COUNT_PATTERN.matcher("count=__count__").replaceAll(Matcher.quoteReplacement("" + jiveContext.batchSize)));
    parameters.add("activeOnly=false");

    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append("/api/core/v3").append("/places").append("/").append(placeId).append("/announcements");
    return buildQuery(urlBuilder.toString(), parameters);
  }
}
