package com.ixsadex.apollo.pipeline.parse.impl.tika;

import java.util.Locale;

import org.apache.tika.parser.html.DefaultHtmlMapper;

/**
 * Tika's default HTML mapping, which also keeps the elements and attributes that carry link
 * targets (base, link and frame elements, and the rel and src attributes), so links can be
 * extracted from them.
 */
public class ExtendedHtmlMapper extends DefaultHtmlMapper {
  public static final ExtendedHtmlMapper INSTANCE = new ExtendedHtmlMapper();

  protected ExtendedHtmlMapper() {
  }

  @Override
  public String mapSafeElement(String name) {
    String lower = name.toLowerCase(Locale.ROOT);
    switch (lower) {
      case "base":
      case "link":
      case "frame":
      case "iframe":
      case "area":
        return lower;
      default:
        return super.mapSafeElement(name);
    }
  }

  @Override
  public String mapSafeAttribute(String elementName, String attributeName) {
    String attribute = attributeName.toLowerCase(Locale.ROOT);
    if ("href".equals(attribute) || "src".equals(attribute) || "rel".equals(attribute) || "title".equals(attribute)) {
      return attribute;
    }
    return super.mapSafeAttribute(elementName, attributeName);
  }
}
