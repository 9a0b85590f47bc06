package com.ixsadex.apollo.pipeline.index.stages.parse.tika;

import java.io.ByteArrayOutputStream;

import org.xml.sax.ContentHandler;

/**
 * The content handler of one resource parsed by the Tika parsing stage: the parser's.
 */
public class TikaParsingHandler extends com.ixsadex.apollo.pipeline.parse.impl.tika.TikaParsingHandler {
  public TikaParsingHandler(String location, ByteArrayOutputStream output, ContentHandler contentHandler,
                            TikaLinkContentHandler linkHandler) {
    super(location, output, contentHandler, linkHandler);
  }
}
