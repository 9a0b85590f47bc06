/*
 * Builds IOExceptions that describe an unparseable stream, keeping the error type, the peeked
 * bytes and the parser context. The static create methods compose a long detail message from the
 * error type's message, a hex dump of at most 512 leading bytes and the flattened context entries,
 * then choose the constructor with or without a cause. accept writes the class, brief message and
 * encoded peek onto a PipelineDocument.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.google.common.io.BaseEncoding;
import com.ixsadex.apollo.common.error.ErrorType;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.io.HexDump;

/**
 * IOException raised when a stream can't be parsed; carries the peeked bytes and the parser context.
 */
public class ParsingException extends IOException implements MarkableError {

  /**
   * Bounds only the hex dump in the message; a 2000-byte peek dumps its first 512 bytes, but the
   * exception still keeps all 2000.
   */
  private static final int MAX_BYTES_TO_DUMP = 512;

  private final String brief;
  private final byte[] peek;
  private final ParserContext context;
  private final ErrorType errorType;

  /**
   * brief holds only the error type's message, while the detail passed to super is the long form
   * built by create.
   */
  private ParsingException(ErrorType errorType, String detail, byte[] peek, ParserContext context) {
    super(detail);
    this.errorType = errorType;
    this.brief = errorType.message;
    this.peek = peek;
    this.context = context;
  }

  private ParsingException(ErrorType errorType, String detail, byte[] peek, ParserContext context, Throwable t) {
    super(detail, t);
    this.errorType = errorType;
    this.brief = errorType.message;
    this.peek = peek;
    this.context = context;
  }

  public String getBriefMessage() {
    return this.brief;
  }

  public byte[] getPeek() {
    return this.peek;
  }

  public ParserContext getContext() {
    return this.context;
  }

  public static ParsingException create(ErrorType errorType, @Nullable byte[] peek,
                                        @Nullable ParserContext context, @Nullable Throwable t) {
    // Long version of the detail combines brief plus the peek of bytes and the context key/values
    String detail = errorType.message;

    // When peek is null or empty, no dump is added and the same null or empty array is stored.
    if (peek != null && peek.length > 0) {

      // Defensive copy of bytes to prevent any mutation of underlying contents
      byte[] tmp = new byte[peek.length];
      System.arraycopy(peek, 0, tmp, 0, peek.length);
      peek = tmp;

      // Limit number of bytes to dump of peek
      int numBytesToDump = Math.min(MAX_BYTES_TO_DUMP, peek.length);
      byte[] dump = new byte[numBytesToDump];
      System.arraycopy(peek, 0, dump, 0, numBytesToDump);

      ByteArrayOutputStream os = new ByteArrayOutputStream();
      try {
        // Offset 0 and start index 0 make the dump's rows start at address 0 of the peek.
        HexDump.dump(dump, 0, os, 0);
        String dumpString = new String((os.toByteArray()), StandardCharsets.UTF_8);
        detail = detail + "\n\nHex dump of the first " + numBytesToDump + " bytes from the stream:";
        detail = detail + "\n" + dumpString;
      } catch (IOException e) {
        // This is unreachable because we are dumping to memory
      }
    }

    // When the context is non-null and non-empty, the copy, not the caller's object, is what
    // getContext later returns.
    if (context != null && !context.isEmpty()) {
      // Make defensive copy of ParserContext to prevent mutation
      context = DefaultParserContext.copyOf(context);

      detail = detail + "\nCurrent context:";
      detail = detail + "\n" + context.flatEntrySet().stream()
          .map(entry -> "\t" + entry.getKey() + "=" + entry.getValue())
          .collect(Collectors.joining("\n"));
      detail = detail + "\n";
    }

    // Chooses the constructor so that a non-null t becomes the cause.
    if (t == null) {
      return new ParsingException(errorType, detail, peek, context);
    } else {
      return new ParsingException(errorType, detail, peek, context, t);
    }
  }

  public static ParsingException create(ErrorType errorType, byte[] peek, ParserContext context) {
    return create(errorType, peek, context, null);
  }

  @Override
  public void accept(PipelineDocument document) {
    document.setField(ParserContext.ERROR_CLASS, getClass());
    document.setField(ParserContext.ERROR_MESSAGE, getBriefMessage());
    // Encodes the whole stored peek, not the truncated dump, as URL-safe Base64.
    document.setField(ParserContext.ERROR_BYTES, BaseEncoding.base64Url().encode(getPeek()));
  }

  public ErrorType getErrorType() {
    return errorType;
  }
}
