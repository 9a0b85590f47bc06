package com.ixsadex.apollo.pipeline.index.stages.parse.tika;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Auto-detecting composite parser that guards against zip bombs by limiting the compression ratio.
 */
public class ZipBombAutoDetectParser extends CompositeParser {

  private final Logger logger = LoggerFactory.getLogger(ZipBombAutoDetectParser.class);

  private final long maximumCompressionRatio;

  private Detector detector;

  /**
   * Uses Tika's default configuration for the media type registry and the parser.
   */
  public ZipBombAutoDetectParser(Detector detector, long maximumCompressionRatio) {
    this(TikaConfig.getDefaultConfig(), detector, maximumCompressionRatio);
  }

  public ZipBombAutoDetectParser(TikaConfig config, Detector detector, long maximumCompressionRatio) {
    // The configured parser is the only delegate. CompositeParser picks among its parsers by the
    // content type set in parse.
    super(config.getMediaTypeRegistry(), new Parser[] { config.getParser() });
    this.detector = detector;
    this.maximumCompressionRatio = maximumCompressionRatio;
  }

  /**
   * Parses the given document using the detected parser and the given parse context. The given
   * content handler is not used as-is, but will rather be wrapped in a {@link SecureContentHandler}.
   */
  @Override
  public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context) throws IOException, SAXException, TikaException {

    // Holds any temporary files TikaInputStream creates. They are disposed in the finally block
    // even when parsing fails.
    final TemporaryResources tmp = new TemporaryResources();
    try {
      final TikaInputStream tis = TikaInputStream.get(stream, tmp);

      final MediaType type = detector.detect(tis, metadata);

      // The detected type overwrites any content type already in the metadata. Delegate selection
      // uses this value.
      metadata.set(Metadata.CONTENT_TYPE, type.toString());


      // Use the given content handler to create a new {@link SecureContentHandler}.
      SecureContentHandler sch = (handler != null) ? new SecureContentHandler(handler, tis) : null;

      // With a null handler there is no compression-ratio check, and parsing goes ahead with a
      // null handler.
      if (sch != null) {
        logger.debug("Setting compression ratio='{}'", maximumCompressionRatio);
        sch.setMaximumCompressionRatio(maximumCompressionRatio);
      }

      try {
        super.parse(tis, sch, metadata, context);
      } catch (SAXException e) {
        // Rethrow as a security-limit exception if the secure handler caused the failure
        if (sch != null) {
          // Throws a TikaException only when the secure handler's limit caused e. Otherwise the
          // original SAXException is rethrown below.
          sch.throwIfCauseOf(e);
        }
        throw e;
      }
    } finally {
      tmp.dispose();
    }
  }
}
