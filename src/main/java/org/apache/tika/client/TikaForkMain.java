/*
 * Runs as a child process that reads parse requests from stdin, parses each with Tika's
 * auto-detecting parser and writes one answer per request to stdout. A request is a name and a
 * content type (each a boolean flag, then a string if the flag is set), an int count of config
 * key/value pairs, a long byte limit, and then the content as int-length chunks. An answer is a
 * status byte, followed by either a UTF error message or an int body length, the UTF-8 body text
 * and the metadata as counted names and values. `TikaProcessPool` writes requests and reads
 * answers in exactly this order, so any change must be made on both sides.
 */
package org.apache.tika.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UTFDataFormatException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.SecureContentHandler;
import org.apache.tika.sax.WriteOutContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The "tika-fork-main" process that {@link TikaProcessPool} starts: it reads parse requests from
 * stdin and answers each on stdout, one at a time, until stdin closes. A crash or a runaway parse
 * costs only this process, never the server.
 */
public class TikaForkMain {

  /**
   * These are the status bytes that open each answer; the pool treats any first byte other than OK
   * as the start of an error message.
   */
  static final int OK = 0;
  static final int ERROR = 1;
  /**
   * This metadata key is set to "true" when the body text was cut at the request's limit, so a
   * caller can tell a truncated body from a whole one.
   */
  static final String WRITE_LIMIT_REACHED = "X-Fusion-Write-Limit-Reached";

  public static void main(String[] args) throws IOException {
    // Both streams are buffered, so each answer is flushed at the end of the loop; otherwise the
    // pool's blocking read would never see it.
    DataInputStream in = new DataInputStream(new BufferedInputStream(System.in));
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(System.out));
    // Tika and its parsers may print; keep stdout for the protocol.
    System.setOut(System.err);
    Parser parser = new AutoDetectParser();
    while (true) {
      Metadata metadata = new Metadata();
      Properties config = new Properties();
      long maxBytes;
      // Only an end of stream while reading a request header ends the process; that is where it
      // lands when the pool closes its side between requests.
      try {
        String name = readNullable(in);
        String contentType = readNullable(in);
        // n is the number of config pairs that follow, as counted by the pool from the
        // `Properties`' string names.
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
          config.setProperty(in.readUTF(), in.readUTF());
        }
        maxBytes = in.readLong();
        if (name != null) {
          metadata.set(Metadata.RESOURCE_NAME_KEY, name);
        }
        if (contentType != null) {
          metadata.set(Metadata.CONTENT_TYPE, contentType);
        }
      } catch (EOFException e) {
        return;
      }
      // The chunk reader stops at the terminating empty chunk, so the parser cannot read into the
      // next request's header.
      InputStream content = new ChunkedInputStream(in);
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      String error = null;
      try {
        parse(parser, content, body, metadata, config, maxBytes);
      } catch (Throwable t) {
        // Any `Throwable`, including an `Error`, becomes an error answer instead of ending the
        // loop, and the process stays usable for the next request.
        error = t.toString();
      }
      // whatever the parser left unread
      while (content.read(new byte[8192]) >= 0) {
      }
      // Metadata is encoded into its own buffer before anything is sent, so a value that
      // `writeUTF` rejects (over 65535 encoded bytes) can still turn the answer into an error
      // rather than a half-written OK frame.
      ByteArrayOutputStream meta = new ByteArrayOutputStream();
      if (error == null) {
        try {
          DataOutputStream metaOut = new DataOutputStream(meta);
          String[] names = metadata.names();
          metaOut.writeInt(names.length);
          for (String name : names) {
            String[] values = metadata.getValues(name);
            metaOut.writeUTF(name);
            metaOut.writeInt(values.length);
            for (String value : values) {
              metaOut.writeUTF(value);
            }
          }
          metaOut.flush();
        } catch (UTFDataFormatException e) {
          error = e.toString();
        }
      }
      if (error != null) {
        out.writeByte(ERROR);
        // `writeUTF` takes at most 65535 encoded bytes; 8000 chars need at most 3 bytes each, i.e.
        // 24000 bytes, so the message always fits.
        out.writeUTF(error.length() > 8000 ? error.substring(0, 8000) : error);
      } else {
        out.writeByte(OK);
        // The length prefix lets the pool `readFully` the exact body. The metadata needs no prefix
        // because its own counts delimit it.
        out.writeInt(body.size());
        body.writeTo(out);
        meta.writeTo(out);
      }
      out.flush();
    }
  }

  static void parse(Parser parser, InputStream content, ByteArrayOutputStream body, Metadata metadata,
                    Properties config, long maxBytes) throws Exception {
    Writer writer = new OutputStreamWriter(body, StandardCharsets.UTF_8);
    // The limit is taken as is when it is between 1 and `Integer.MAX_VALUE` - 1. For example, 1000
    // gives 1000, while 0, a negative value or anything from `Integer.MAX_VALUE` up gives -1,
    // which `WriteOutContentHandler` takes as no limit.
    int limit = maxBytes > 0 && maxBytes < Integer.MAX_VALUE ? (int) maxBytes : -1;
    WriteOutContentHandler text = new WriteOutContentHandler(writer, limit);
    // When parseContent is "false", the text goes to a `DefaultHandler` that drops it. Metadata is
    // still collected and the body comes back empty.
    boolean parseContent = Boolean.parseBoolean(config.getProperty("parseContent", "true"));
    ParseContext context = new ParseContext();
    // Putting the parser in the context lets Tika parse embedded documents with the same
    // auto-detecting parser.
    context.set(Parser.class, parser);
    TikaInputStream tis = TikaInputStream.get(content);
    // `SecureContentHandler` throws when output looks like a zip bomb; the three optional config
    // keys override its compression-ratio and nesting limits.
    SecureContentHandler handler = new SecureContentHandler(
        parseContent ? new BodyContentHandler(text) : new DefaultHandler(), tis);
    if (config.containsKey("zipBombCompressionRatio")) {
      handler.setMaximumCompressionRatio(Long.parseLong(config.getProperty("zipBombCompressionRatio")));
    }
    if (config.containsKey("zipBombMaxDepth")) {
      handler.setMaximumDepth(Integer.parseInt(config.getProperty("zipBombMaxDepth")));
    }
    if (config.containsKey("zipBombMaxPackageEntryDepth")) {
      handler.setMaximumPackageEntryDepth(Integer.parseInt(config.getProperty("zipBombMaxPackageEntryDepth")));
    }
    try {
      parser.parse(tis, handler, metadata, context);
    } catch (SAXException e) {
      // Hitting the text limit is not a failure: the text so far is kept and the flag is set. Any
      // other `SAXException` is rethrown, as a `TikaException` if the secure handler caused it.
      if (!text.isWriteLimitReached(e)) {
        handler.throwIfCauseOf(e);
        throw e;
      }
      metadata.set(WRITE_LIMIT_REACHED, "true");
    } finally {
      // Flushing pushes the writer's buffered chars into body before `main` reads `body.size()`,
      // even when the parse failed.
      writer.flush();
      tis.close();
    }
  }

  /**
   * This reads a boolean presence flag and then the string only if the flag is true, matching
   * `writeNullable` on the pool side.
   */
  static String readNullable(DataInputStream in) throws IOException {
    return in.readBoolean() ? in.readUTF() : null;
  }

  /** The request's content: int-length chunks ending with an empty one. */
  static class ChunkedInputStream extends InputStream {
    private final DataInputStream in;
    /**
     * left is the number of bytes still unread in the current chunk; 0 means the next read starts
     * with a length header.
     */
    private int left;
    /**
     * This is set after the empty chunk; from then on reads return -1 without touching the
     * underlying stream.
     */
    private boolean done;

    ChunkedInputStream(DataInputStream in) {
      this.in = in;
    }

    @Override
    public int read() throws IOException {
      byte[] one = new byte[1];
      // The single-byte read goes through the bulk read so chunk bookkeeping lives in one place;
      // the mask turns the byte into the 0..255 range.
      return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      if (done) {
        return -1;
      }
      // For example, chunks of 3 bytes then 0: the first read loads 3 and returns up to 3 bytes,
      // and the next read loads 0, sets done and returns -1.
      if (left == 0) {
        left = in.readInt();
        if (left == 0) {
          done = true;
          return -1;
        }
      }
      // The read is capped at left so it never consumes the next chunk's length header.
      int n = in.read(b, off, Math.min(len, left));
      if (n < 0) {
        throw new EOFException("Content ended inside a chunk");
      }
      left -= n;
      return n;
    }
  }
}
