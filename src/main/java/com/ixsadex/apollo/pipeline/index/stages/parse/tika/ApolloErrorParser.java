package com.ixsadex.apollo.pipeline.index.stages.parse.tika;

import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;

/**
 * The fallback of the Tika parsing stage for types no parser supports: it fails, so the document
 * is reported as not parsed instead of being indexed empty.
 */
public class ApolloErrorParser extends AbstractParser {
  private static final long serialVersionUID = 1L;

  public static final ApolloErrorParser INSTANCE = new ApolloErrorParser();

  private ApolloErrorParser() {
  }

  @Override
  public Set<MediaType> getSupportedTypes(ParseContext context) {
    return Collections.emptySet();
  }

  @Override
  public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context) throws TikaException {
    throw new TikaException("No parser available for content type " + metadata.get(Metadata.CONTENT_TYPE));
  }
}
