package com.ixsadex.apollo.pipeline.parse.impl.tika;

import java.io.ByteArrayOutputStream;

import org.apache.tika.sax.TeeContentHandler;
import org.xml.sax.ContentHandler;

/**
 * The content handler of one parsed resource: sends the SAX events to the handler that writes
 * the output, and to the link collector when links are extracted.
 */
public class TikaParsingHandler extends TeeContentHandler {
  private final String location;
  private final ByteArrayOutputStream output;
  private final TikaLinkContentHandler linkHandler;

  public TikaParsingHandler(String location, ByteArrayOutputStream output, ContentHandler contentHandler,
                            TikaLinkContentHandler linkHandler) {
    super(linkHandler == null ? new ContentHandler[] {contentHandler} : new ContentHandler[] {contentHandler, linkHandler});
    this.location = location;
    this.output = output;
    this.linkHandler = linkHandler;
  }

  public String getLocation() {
    return location;
  }

  /** What the content handler wrote. */
  public ByteArrayOutputStream getOutput() {
    return output;
  }

  /** The link collector, or null when links are not extracted. */
  public TikaLinkContentHandler getLinkHandler() {
    return linkHandler;
  }
}
