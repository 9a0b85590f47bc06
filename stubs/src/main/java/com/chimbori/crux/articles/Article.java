/*
 * Stand-in for com.chimbori.crux.articles.Article of the Crux article-extraction library, which no
 * Maven repository this build reads serves. It holds what HtmlParser reads of an extracted article.
 */
package com.chimbori.crux.articles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Article {
  public final String url;
  public String title = "";
  public String description = "";
  public String siteName = "";
  public String ampUrl = "";
  public String videoUrl = "";
  public String feedUrl = "";
  public String faviconUrl = "";
  public Collection<String> keywords = new LinkedHashSet<>();
  public List<Image> images = new ArrayList<>();
  /** The main content, as a document of its own; null until content is extracted. */
  public Document document;
  public int estimatedReadingTimeMinutes;

  Article(String url) {
    this.url = url;
  }

  public static class Image {
    public final Element element;

    Image(Element element) {
      this.element = element;
    }
  }
}
