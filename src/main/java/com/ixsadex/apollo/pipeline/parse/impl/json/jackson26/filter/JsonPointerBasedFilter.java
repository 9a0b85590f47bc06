package com.ixsadex.apollo.pipeline.parse.impl.json.jackson26.filter;

/**
 * Keeps only the JSON values at a JSON pointer, such as "/items". Jackson's filter of that name.
 */
public class JsonPointerBasedFilter extends com.fasterxml.jackson.core.filter.JsonPointerBasedFilter {
  public JsonPointerBasedFilter(String pointer) {
    super(pointer);
  }
}
