package com.ixsadex.apollo.pipeline.parse.impl.json.jackson26.filter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.filter.TokenFilter;

/**
 * A JSON parser that returns only the tokens a filter lets through, optionally with the path to
 * them, and optionally every match instead of only the first. Jackson's delegate of that name.
 */
public class FilteringParserDelegate extends com.fasterxml.jackson.core.filter.FilteringParserDelegate {
  public FilteringParserDelegate(JsonParser parser, TokenFilter filter, boolean includePath, boolean allowMultipleMatches) {
    super(parser, filter, includePath, allowMultipleMatches);
  }
}
