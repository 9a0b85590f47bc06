package com.ixsadex.apollo.pipeline.parse.impl.tika;

import java.util.Locale;

import org.apache.tika.parser.html.HtmlMapper;

/**
 * Keeps every HTML element and attribute, so the XML output has the page's whole structure.
 */
public class AllTagMapper implements HtmlMapper {
  public static final AllTagMapper INSTANCE = new AllTagMapper();

  protected AllTagMapper() {
  }

  @Override
  public String mapSafeElement(String name) {
    return name.toLowerCase(Locale.ROOT);
  }

  @Override
  public boolean isDiscardElement(String name) {
    return false;
  }

  @Override
  public String mapSafeAttribute(String elementName, String attributeName) {
    return attributeName.toLowerCase(Locale.ROOT);
  }
}
