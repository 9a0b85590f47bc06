package com.ixsadex.apollo.pipeline.parse.impl.tika;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.Detector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TemporaryResources;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.CompositeParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.SecureContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Detects the type of a stream and parses it with Tika's parser for the type, guarding against
 * zip bombs with configurable limits: the compression ratio, the XML nesting depth and the depth
 * of nested packages. A null limit keeps Tika's default.
 */
public class ConfigurableAutoDetectParser extends CompositeParser {
  private static final long serialVersionUID = 1L;

  private final Detector detector;
  private final Long maximumCompressionRatio;
  private final Long maximumDepth;
  private final Long maximumPackageEntryDepth;

  public ConfigurableAutoDetectParser(Detector detector, Long maximumCompressionRatio, Long maximumDepth,
                                      Long maximumPackageEntryDepth) {
    this(TikaConfig.getDefaultConfig(), detector, maximumCompressionRatio, maximumDepth, maximumPackageEntryDepth);
  }

  public ConfigurableAutoDetectParser(TikaConfig config, Detector detector, Long maximumCompressionRatio, Long maximumDepth,
                                      Long maximumPackageEntryDepth) {
    super(config.getMediaTypeRegistry(), new Parser[] {config.getParser()});
    this.detector = detector;
    this.maximumCompressionRatio = maximumCompressionRatio;
    this.maximumDepth = maximumDepth;
    this.maximumPackageEntryDepth = maximumPackageEntryDepth;
  }

  public Detector getDetector() {
    return detector;
  }

  @Override
  public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context)
      throws IOException, SAXException, TikaException {
    TemporaryResources tmp = new TemporaryResources();
    // An embedded document (an archive's entry) is measured against the bytes of the outermost
    // stream, so that the compression ratio holds when entries are parsed on their own.
    TikaInputStream outer = context.get(TikaInputStream.class);
    try {
      TikaInputStream tis = TikaInputStream.get(stream, tmp);
      if (outer == null) {
        context.set(TikaInputStream.class, tis);
      }
      MediaType type = detector.detect(tis, metadata);
      metadata.set(Metadata.CONTENT_TYPE, type.toString());

      SecureContentHandler secure = handler == null ? null : new SecureContentHandler(handler, outer == null ? tis : outer);
      if (secure != null) {
        if (maximumCompressionRatio != null) {
          secure.setMaximumCompressionRatio(maximumCompressionRatio);
        }
        if (maximumDepth != null) {
          secure.setMaximumDepth(maximumDepth.intValue());
        }
        if (maximumPackageEntryDepth != null) {
          secure.setMaximumPackageEntryDepth(maximumPackageEntryDepth.intValue());
        }
      }
      try {
        super.parse(tis, secure, metadata, context);
      } catch (SAXException e) {
        // Only the outermost parse makes a limit's SAXException Tika's zip bomb error: Tika's
        // embedded document extractor would drop an entry's TikaException.
        if (secure != null && outer == null) {
          secure.throwIfCauseOf(e);
        }
        throw e;
      }
    } finally {
      if (outer == null) {
        context.set(TikaInputStream.class, null);
      }
      tmp.dispose();
    }
  }
}
