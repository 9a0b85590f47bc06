/*
 * Stand-in for com.chimbori.crux.urls.CruxURL of the Crux library, which no Maven repository this
 * build reads serves: classifies a URL by its file extension and unwraps redirector links that carry
 * the real URL in a query parameter (q, u or url).
 */
package com.chimbori.crux.urls;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CruxURL {
  private static final List<String> REDIRECT_PARAMS = Arrays.asList("q", "u", "url");

  private final String url;

  private CruxURL(String url) {
    this.url = url;
  }

  public static CruxURL parse(String url) {
    return new CruxURL(url.trim());
  }

  public CruxURL resolveRedirects() {
    String query = URI.create(url.replace(" ", "%20")).getRawQuery();
    if (query != null) {
      for (String pair : query.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0 && REDIRECT_PARAMS.contains(pair.substring(0, eq))) {
          try {
            String target = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (target.startsWith("http://") || target.startsWith("https://")) {
              return new CruxURL(target);
            }
          } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // not a redirect target
          }
        }
      }
    }
    return this;
  }

  public boolean isLikelyArchive() {
    return endsWith(".zip", ".gz", ".tgz", ".tar", ".rar", ".7z", ".bz2");
  }

  public boolean isLikelyArticle() {
    return !isLikelyArchive() && !isLikelyAudio() && !isLikelyBinaryDocument() && !isLikelyImage()
        && !isLikelyVideo() && !endsWith(".css", ".js", ".xml", ".json", ".txt", ".exe", ".apk");
  }

  public boolean isLikelyAudio() {
    return endsWith(".mp3", ".wav", ".ogg", ".m4a", ".flac", ".aac");
  }

  public boolean isLikelyBinaryDocument() {
    return endsWith(".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".rtf", ".odt");
  }

  public boolean isLikelyImage() {
    return endsWith(".jpg", ".jpeg", ".png", ".gif", ".bmp", ".svg", ".webp", ".ico");
  }

  public boolean isLikelyVideo() {
    return endsWith(".mp4", ".avi", ".mov", ".mkv", ".webm", ".wmv", ".flv");
  }

  @Override
  public String toString() {
    return url;
  }

  private boolean endsWith(String... extensions) {
    String path;
    try {
      path = URI.create(url.replace(" ", "%20")).getPath();
    } catch (IllegalArgumentException e) {
      path = url;
    }
    String lower = path == null ? "" : path.toLowerCase(Locale.ROOT);
    return Arrays.stream(extensions).anyMatch(lower::endsWith);
  }
}
