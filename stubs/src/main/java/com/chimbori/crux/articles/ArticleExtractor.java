/*
 * Stand-in for com.chimbori.crux.articles.ArticleExtractor of the Crux library, which no Maven
 * repository this build reads serves. The main content is the element whose own paragraphs carry
 * the most text; metadata comes from the page's meta and link tags; reading time is words / 275.
 */
package com.chimbori.crux.articles;

import java.util.Arrays;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ArticleExtractor {
  private static final int WORDS_PER_MINUTE = 275;

  private final Document document;
  private final Article article;

  private ArticleExtractor(String url, Document document) {
    this.document = document;
    this.article = new Article(url);
  }

  public static ArticleExtractor with(String url, Document document) {
    return new ArticleExtractor(url, document);
  }

  public ArticleExtractor extractMetadata() {
    article.title = document.title();
    article.description = meta("meta[name=description]", "meta[property=og:description]");
    article.siteName = meta("meta[property=og:site_name]");
    article.videoUrl = meta("meta[property=og:video]", "meta[property=og:video:url]");
    article.ampUrl = link("link[rel=amphtml]");
    article.feedUrl = link("link[type=application/rss+xml]", "link[type=application/atom+xml]");
    article.faviconUrl = link("link[rel~=(?i)icon]");
    String keywords = meta("meta[name=keywords]");
    Arrays.stream(keywords.split(",")).map(String::trim).filter(k -> !k.isEmpty()).forEach(article.keywords::add);
    return this;
  }

  public ArticleExtractor extractContent() {
    Element best = null;
    int bestScore = 0;
    for (Element candidate : document.select("article, main, section, div, td, body")) {
      int score = 0;
      for (Element p : candidate.children()) {
        if (p.tagName().equals("p") || p.tagName().equals("pre") || p.tagName().equals("blockquote")) {
          score += p.text().length();
        }
      }
      if (score > bestScore) {
        best = candidate;
        bestScore = score;
      }
    }
    if (best != null) {
      Document content = Document.createShell(document.location());
      content.body().appendChild(best.clone());
      article.document = content;
      for (Element img : best.select("img[src], img[data-src]")) {
        article.images.add(new Article.Image(img));
      }
    }
    return this;
  }

  public ArticleExtractor estimateReadingTime() {
    String text = article.document != null ? article.document.text().trim() : "";
    int words = text.isEmpty() ? 0 : text.split("\\s+").length;
    article.estimatedReadingTimeMinutes = (int) Math.ceil(words / (double) WORDS_PER_MINUTE);
    return this;
  }

  public Article article() {
    return article;
  }

  private String meta(String... selectors) {
    for (String selector : selectors) {
      Element e = document.selectFirst(selector);
      if (e != null && !e.attr("content").trim().isEmpty()) {
        return e.attr("content").trim();
      }
    }
    return "";
  }

  private String link(String... selectors) {
    for (String selector : selectors) {
      Element e = document.selectFirst(selector);
      if (e != null && e.hasAttr("href")) {
        String abs = article.url != null ? resolve(article.url, e.attr("href")) : e.attr("href");
        return abs.isEmpty() ? e.attr("href") : abs;
      }
    }
    return "";
  }

  static String resolve(String base, String href) {
    try {
      return new java.net.URL(new java.net.URL(base), href).toString();
    } catch (java.net.MalformedURLException e) {
      return href;
    }
  }
}
