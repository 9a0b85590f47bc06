package com.ixsadex.apollo.rest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extra parser-context values sent by a client as "fusion-pc-" request headers, keyed without
 * that prefix.
 */
public class ParserContextAdditionalInfo extends HashMap<String, List<Object>> {

  public ParserContextAdditionalInfo(Map<String, List<Object>> values) {
    super(values);
  }
}
