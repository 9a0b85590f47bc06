package com.ixsadex.apollo.pipeline.parse.internal;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.Pair;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.MarkableError;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserStageConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.txt.CharsetDetector;
import org.apache.tika.parser.txt.CharsetMatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers shared by parser stages for building documents, detecting charset and media type,
 * handling errors and setting document ids.
 */
public class ParserUtils {

  private static final Logger LOG = LoggerFactory.getLogger(ParserUtils.class);
  /**
   * Loaded once per class load; every detectMediaType call shares its detector.
   */
  private static final TikaConfig tikaConfig = TikaConfig.getDefaultConfig();

  public static PipelineDocument newDocumentFromMetadata(ParserContext context) {
    PipelineDocument document = new PipelineDocument();
    copyContextToDocumentFields(document, context);
    return document;
  }

  /**
   * Copies every non-internal context entry, then adds absolute_resource_name with a string type
   * hint.
   */
  public static void copyContextToDocumentFields(PipelineDocument document, ParserContext context) {
    context.forEachNonInternal(document::addFields);
    document.addField("absolute_resource_name", context.getAbsoluteResourceName());
    document.addHint("absolute_resource_name", "type_string");
  }

  /**
   * Never returns null. The result is always a charset this JVM supports, with UTF-8 as the
   * fallback in every doubtful case.
   */
  public static String detectCharset(byte[] bytes, ParserContext context) {
    Optional<String> declaredCharset = context.getCharset();

    if (!declaredCharset.isPresent()) {
      Optional<String> contentType = context.getContentType();
      MediaType mt;
      // A content type of "detect" counts as undeclared, so the media type is sniffed from the
      // bytes instead.
      if (contentType.isPresent() && !contentType.get().equals("detect")) {
        mt = MediaType.parse(contentType.get());
      } else {
        // This call can also rewrite the context's content type.
        mt = detectMediaType(bytes, context);
      }
      if (mt != null && mt.getParameters().containsKey("charset")) {
        declaredCharset = Optional.of(mt.getParameters().get("charset"));
      }
    }
    CharsetDetector detector = new CharsetDetector();
    if (declaredCharset.isPresent()) {
      detector.setDeclaredEncoding(declaredCharset.get());
    }
    detector.setText(bytes);

    String selectedCharset = null;
    CharsetMatch[] charsetMatches = detector.detectAll();
    if (charsetMatches != null && charsetMatches.length > 0) {
      // Assemble our list of all possible character sets and confidence once it goes under 40%,
      // if and only if the first result is less than 100% (wildcards will break ordering)
      LinkedList<Pair<String, Integer>> totalMatches = new LinkedList<>();
      // At a confidence of 100 every match is kept as is. Nothing is dropped or summed, so a name
      // may appear more than once.
      if (charsetMatches[0].getConfidence() == 100) {
        for (CharsetMatch cm : charsetMatches) {
          totalMatches.add(new Pair<>(cm.getName(), cm.getConfidence()));
        }
      } else {
        // Integer arithmetic: a top confidence of 55 gives a cutoff of 55 * 4 / 10 = 22. Matches
        // sharing a name have their confidences added, so a total can go above 100.
        int cutoff = charsetMatches[0].getConfidence() * 4 / 10;
        Map<String, Integer> tallied = new HashMap<>();
        for (CharsetMatch m : charsetMatches) {
          if (m.getConfidence() >= cutoff) {
            Integer totalConfidence = tallied.get(m.getName());
            if (totalConfidence == null) {
              tallied.put(m.getName(), m.getConfidence());
            } else {
              tallied.put(m.getName(), totalConfidence + m.getConfidence());
            }
          }
        }
        tallied.forEach((k, v) -> totalMatches.add(new Pair<>(k, v)));
      }
      // Sorts by confidence, highest first, so index 0 is the leading candidate.
      Collections.sort(totalMatches, (o1, o2) -> o2.getRight().compareTo(o1.getRight()));
      selectedCharset = totalMatches.get(0).getLeft(); // Default if all else goes wrong

      // UTF-8 brings with it some special handling here - can't really do partial matching,
      // and is much more likely to be the correct character set, so we allot considerably
      // more confidence to winning with UTF-8 if it wins by ANY margin at all
      int highConfidence = totalMatches.get(0).getRight();
      for (Pair<String, Integer> match : totalMatches) {
        if (match.getLeft().equals("UTF-8")) {
          // The list is sorted, so this holds only when UTF-8 ties the top score.
          if (match.getRight() >= highConfidence)
            selectedCharset = "UTF-8";
          break;
        }
      }

      // If our unicode calculation is close, we just lose out - if we have less that 100 bytes,
      // we may just be completely unable to detect correctly - let alone the fact that the more
      // bytes we have, the better chance we have.
      if (bytes.length < 40) {
        // Compound assignment truncates to int. With 36 bytes and a top score of 35, this gives
        // 17, which is below 20 and so falls back to UTF-8.
        highConfidence *= .5;
      } else if (bytes.length < 100) {
        highConfidence *= .7;
      }
      // At this point, if we have a very low confidence, we just fall back to UTF-8
      if (highConfidence < 20)
        selectedCharset = "UTF-8";
    } else {
      // While it is unlikely that things would get to this point, UTF-8 is usually the
      // best guess if that absolutely is the case.
      selectedCharset = "UTF-8";
    }

    // It would be very strange to get UTF character set names that are unsupported
    // However, this will save us from any of the special cases that CharsetDetector
    // rules might produce
    if (!Charset.isSupported(selectedCharset)) {
      selectedCharset = "UTF-8";
    }

    return selectedCharset;
  }

  /**
   * Returns null when detection throws. In that case the context content type becomes
   * application/octet-stream, if it is replaceable.
   */
  public static MediaType detectMediaType(byte[] bytes, ParserContext context) {
    Detector detector = tikaConfig.getDetector();
    // A fileName entry takes priority over the resource name as the detector's name hint.
    String resourceName =
      context.containsKey("fileName") ? context.getFileName() : context.getResourceName();
    Optional<String> contentType = context.getContentType();

    Metadata m = new Metadata();
    m.add("resourceName", resourceName);
    // A declared type is passed to the detector as a hint, unless it is "detect".
    if (contentType.isPresent() && !contentType.get().equals("detect")) {
      m.add("Content-Type", contentType.get());
    }

    MediaType mt = null;
    try {
      mt = detector.detect(new ByteArrayInputStream(bytes), m);
    } catch (IOException e) {
      // The failure is only logged at debug level, and mt stays null.
      LOG.debug("Error detecting media type, context={}, exception={}", context, e);
    }

    // The context type is overwritten only when it is absent, "detect", form-urlencoded or
    // octet-stream. Any more specific declared type is kept.
    if (!contentType.isPresent() || contentType.get().equals("application/x-www-form-urlencoded")
      || contentType.get().equals(MediaType.OCTET_STREAM.toString()) || contentType.get().equals("detect")) {
      if (mt != null) {
        context.setContentType(mt.toString());
      } else {
        context.setContentType(MediaType.OCTET_STREAM.toString());
      }
    }

    return mt;
  }

  /**
   * The error is always emitted first. IGNORE and LOG then continue, FAIL marks the error.abort
   * meter and rethrows, and MARK emits a separate error document built from the context.
   */
  public static <X extends IOException> void handleError(ParserStageConfig.ErrorHandling errorHandling,
                                                         ParserContext context, Emitter emitter,
                                                         MetricRegistry metricRegistry,
                                                         X parsingException) throws X {
    String resourceName = context.getAbsoluteResourceName();
    emitter.emitError(parsingException, context);
    switch (errorHandling) {
      case IGNORE:
        LOG.debug("Encountered a parsing error, ignoring: " + resourceName);
        break;
      case LOG:
        LOG.error("Encountered a parsing error, continuing: " + resourceName, parsingException);
        break;
      case FAIL:
        metricRegistry.meter("error.abort").mark();
        LOG.error("Encountered a parsing error, aborting: " + resourceName);
        throw parsingException;
      case MARK:
        LOG.error("Encountered a parsing error, marking failed document: " + resourceName);
        PipelineDocument errorDocument = ParserUtils.newDocumentFromMetadata(context);
        errorDocument.addField(ParserContext.ERROR_MESSAGE, parsingException.getMessage());
        errorDocument.addHint(ParserContext.ERROR_MESSAGE, "type_string");
        errorDocument
          .addField(ParserContext.ERROR_CLASS, parsingException.getClass().getSimpleName());
        errorDocument.addHint(ParserContext.ERROR_CLASS, "type_string");
        // Lets the exception add its own fields to the error document before it is emitted.
        if (parsingException instanceof MarkableError) {
          ((MarkableError) parsingException).accept(errorDocument);
        }

        emitter.emitDocument(errorDocument, context);
    }
  }

  /**
   * A null idField leaves the id untouched. The id is set only when the field's first value is
   * non-null, and that value is converted with String.valueOf.
   */
  public static void generateDocumentID(PipelineDocument doc, @Nullable String idField) {
    if (idField == null) {
      return;
    }

    // TODO: I think this is general enough to go into PipelineDocument as a default method.
    if (doc.hasField(idField) && doc.getFirstFieldValue(idField) != null) {
      doc.setId(String.valueOf(doc.getFirstFieldValue(idField)));
    }
  }
}
