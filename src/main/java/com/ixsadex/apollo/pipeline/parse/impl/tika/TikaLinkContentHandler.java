/*
 * Wraps Tika's link collector so it gets every SAX event, then on request turns the links it
 * gathered into the program's Link models, with each target resolved against the base URL given at
 * construction.
 */
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import com.ixsadex.apollo.common.models.Link;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tika.sax.ContentHandlerDecorator;
import org.apache.tika.sax.LinkContentHandler;

/**
 * Collects the links of a document, with their targets resolved against the document's URL.
 */
public class TikaLinkContentHandler extends ContentHandlerDecorator {
  private final String baseUrl;
  private final LinkContentHandler links;

  public TikaLinkContentHandler(String baseUrl, boolean collapseWhitespaceInAnchor) {
    this(baseUrl, new LinkContentHandler(collapseWhitespaceInAnchor));
  }

  private TikaLinkContentHandler(String baseUrl, LinkContentHandler links) {
    super(links);
    this.baseUrl = baseUrl;
    this.links = links;
  }

  /**
   * The links found so far.
   */
  public List<Link> getLinks() {
    List<Link> result = new ArrayList<>();
    for (org.apache.tika.sax.Link link : links.getLinks()) {
      result.add(new Link(link.getType(), baseUrl, resolve(link.getUri()), link.getTitle(), link.getText(),
          link.getRel(), null));
    }
    return result;
  }

  private String resolve(String uri) {
    if (uri == null || uri.isEmpty() || baseUrl == null || baseUrl.isEmpty()) {
      return uri;
    }
    try {
      return new URI(baseUrl).resolve(uri.trim()).toString();
    } catch (URISyntaxException | IllegalArgumentException e) {
      return uri;
    }
  }
}
