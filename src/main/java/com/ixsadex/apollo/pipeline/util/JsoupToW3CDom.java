package com.ixsadex.apollo.pipeline.util;

import org.jsoup.helper.W3CDom;
import org.w3c.dom.Document;

/**
 * Turns a parsed (possibly malformed) HTML page into a W3C DOM document, so XPath expressions can
 * be evaluated on it.
 */
public class JsoupToW3CDom {
  private final W3CDom w3cDom = new W3CDom();

  public Document fromJsoup(org.jsoup.nodes.Document jsoupDocument) {
    return w3cDom.fromJsoup(jsoupDocument);
  }
}
