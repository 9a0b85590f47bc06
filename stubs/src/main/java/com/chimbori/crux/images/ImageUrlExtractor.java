/*
 * Stand-in for com.chimbori.crux.images.ImageUrlExtractor of the Crux library, which no Maven
 * repository this build reads serves: finds an image element's URL (src, then data-src, then a
 * nested img) and resolves it against the page URL.
 */
package com.chimbori.crux.images;

import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.nodes.Element;

public class ImageUrlExtractor {
  private final String url;
  private final Element element;
  private String imageUrl;

  private ImageUrlExtractor(String url, Element element) {
    this.url = url;
    this.element = element;
  }

  public static ImageUrlExtractor with(String url, Element element) {
    return new ImageUrlExtractor(url, element);
  }

  public ImageUrlExtractor findImage() {
    Element img = element.is("img") ? element : element.selectFirst("img");
    String src = img == null ? "" : !img.attr("src").isEmpty() ? img.attr("src") : img.attr("data-src");
    imageUrl = src.isEmpty() ? null : resolve(src);
    return this;
  }

  public String imageUrl() {
    return imageUrl;
  }

  private String resolve(String src) {
    if (url == null) {
      return src;
    }
    try {
      return new URL(new URL(url), src).toString();
    } catch (MalformedURLException e) {
      return src;
    }
  }
}
