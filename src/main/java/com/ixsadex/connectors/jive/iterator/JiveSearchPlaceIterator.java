/*
 * Pages through places that match search terms and an object type. The terms are URL-encoded once
 * in the constructor. They go with the type into filter parameters of the first query, and later
 * pages follow the links handled by JiveAbstractIterator.
 */
package com.ixsadex.connectors.jive.iterator;

import com.ixsadex.connectors.jive.JiveService;
import com.ixsadex.connectors.jive.util.JiveConstants;
import com.ixsadex.connectors.jive.wrapper.JiveContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveSearchPlaceIterator extends JiveAbstractIterator {
  private Logger logger = LoggerFactory.getLogger(JiveSearchPlaceIterator.class);

  private String searchTerms;
  private String objectType;

  public JiveSearchPlaceIterator(JiveService jiveService, JiveContext jiveContext, String objectType, String searchTerms) {
    // The empty start URL keeps the superclass from calling buildFirstQuery before searchTerms and
    // objectType exist; the real first URL is set below.
    super("place", jiveService,jiveContext, "");
    this.objectType = objectType;

    try {
      // Encoding turns spaces into "+" and escapes characters such as parentheses, e.g. "a (b)"
      // becomes "a+%28b%29", so the terms stay inside search(...). UTF-8 is supported on every
      // Java platform, so the catch is not expected to run.
      this.searchTerms = URLEncoder.encode(searchTerms, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      logger.error("Error encoding search terms: "+e.getMessage(), e);
    }


    setNextQueryURL(buildFirstQuery());
  }

  @Override
  public String buildFirstQuery() {
    List<String> parameters = new ArrayList<>();
    // String.replace inserts the already encoded terms literally.
    parameters.add("filter=search(__SEARCH_PARAM__)".replace("__SEARCH_PARAM__", this.searchTerms));
    parameters.add(JiveConstants.FILTER_TYPE_PARAMETER_PATTERN.matcher("filter=type(__content_name__)").replaceAll(Matcher.quoteReplacement(objectType)));
    parameters.add(JiveConstants.START_INDEX_PATTERN.matcher("startIndex=__start_index_value__").replaceAll(Matcher.quoteReplacement("0")));
    parameters.add(JiveConstants.COUNT_PATTERN.matcher("count=__count__").replaceAll(Matcher.quoteReplacement("" + jiveContext.batchSize)));

    return buildQuery("/api/core/v3/places", parameters);
  }
}
