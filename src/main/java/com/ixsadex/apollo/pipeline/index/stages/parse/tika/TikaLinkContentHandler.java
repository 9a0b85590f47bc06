package com.ixsadex.apollo.pipeline.index.stages.parse.tika;

/**
 * The link collector of the Tika parsing stage: the parser's.
 */
public class TikaLinkContentHandler extends com.ixsadex.apollo.pipeline.parse.impl.tika.TikaLinkContentHandler {
  public TikaLinkContentHandler(String baseUrl, boolean collapseWhitespaceInAnchor) {
    super(baseUrl, collapseWhitespaceInAnchor);
  }
}
