package com.ixsadex.apollo.pipeline.parse.impl.tika;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.tika.sax.ToXMLContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes a document as XML to a stream, keeping its processing instructions.
 */
public class ToXmlPIContentHandler extends ToXMLContentHandler {
  public ToXmlPIContentHandler(OutputStream out, String encoding) throws UnsupportedEncodingException {
    super(out, encoding);
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    String pi = "<?" + target + (data == null || data.isEmpty() ? "" : " " + data) + "?>";
    // An open start tag is closed first, as characters does; the instruction is written unescaped.
    if (inStartElement) {
      write('>');
      inStartElement = false;
    }
    write(pi);
  }
}
