/*
 * Pages through the security groups of one user, from index 0 with batchSize entries per page.
 */
package com.ixsadex.connectors.jive.iterator;

import com.ixsadex.connectors.jive.JiveService;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.wrapper.JiveContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class JiveSecurityGroupIterator extends JiveAbstractIterator {

  private String userid;

  public JiveSecurityGroupIterator(JiveService jiveService, JiveContext jiveContext, String userId) {
    // A non-null userId keeps the superclass from building a URL while userid is still unset, and
    // the URL is rebuilt below once it is assigned. The "place" label only appears in the batch
    // log line.
    super("place", jiveService,jiveContext, userId);
    this.userid = userId;

    setNextQueryURL(buildFirstQuery());
  }

  @Override
  public String buildFirstQuery() {
    List<String> parameters = new ArrayList<>();
    parameters.add(JiveConstants.START_INDEX_PATTERN.matcher("startIndex=__start_index_value__").replaceAll(Matcher.quoteReplacement("0")));
    parameters.add(JiveConstants.COUNT_PATTERN.matcher("count=__count__").replaceAll(Matcher.quoteReplacement("" + jiveContext.batchSize)));

    // userid is inserted into the path as given, without encoding.
    return buildQuery("/api/core/v3/people/" + userid + "/securityGroups", parameters);
  }
}
