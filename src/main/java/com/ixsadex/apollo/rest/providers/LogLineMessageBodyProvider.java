/*
 * Converts log line lists to and from plain text in UTF-8. Reading builds one LogLine per text
 * line, passing null as its second argument. Writing emits each line's text followed by '\n'.
 * Neither direction closes the entity stream, which stays with the runtime.
 */
package com.ixsadex.apollo.rest.providers;

import com.ixsadex.apollo.common.models.LogLine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Log lines as plain text, one line each; lines read back carry no timestamp.
 */
@Provider
@Produces(MediaType.TEXT_PLAIN)
@Consumes(MediaType.TEXT_PLAIN)
public class LogLineMessageBodyProvider implements MessageBodyReader<LogLine.LogLineList>, MessageBodyWriter<LogLine.LogLineList> {

  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // Only the class is checked; the media type is left to the @Consumes annotation.
    return LogLine.LogLineList.class.isAssignableFrom(type);
  }

  @Override
  public LogLine.LogLineList readFrom(Class<LogLine.LogLineList> type, Type genericType, Annotation[] annotations,
                                      MediaType mediaType, MultivaluedMap<String, String> httpHeaders,
                                      InputStream entityStream) throws IOException {
    LogLine.LogLineList lines = new LogLine.LogLineList();
    // The charset is fixed to UTF-8, whatever charset parameter the media type carries.
    BufferedReader reader = new BufferedReader(new InputStreamReader(entityStream, StandardCharsets.UTF_8));
    String line;
    // readLine splits on \n, \r or \r\n and drops the terminator: "a\r\n\nb\n" gives "a", "" and
    // "b", and an empty body gives an empty list.
    while ((line = reader.readLine()) != null) {
      lines.add(new LogLine(line, null));
    }
    return lines;
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return LogLine.LogLineList.class.isAssignableFrom(type);
  }

  @Override
  public long getSize(LogLine.LogLineList lines, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // The length is unknown until every line has been encoded.
    return -1;
  }

  @Override
  public void writeTo(LogLine.LogLineList lines, Class<?> type, Type genericType, Annotation[] annotations,
                      MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
    // Every line gets '\n', including the last one; a line whose text itself contains a newline
    // reads back as two lines.
    Writer writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
    for (LogLine line : lines) {
      writer.write(line.getLine());
      writer.write('\n');
    }
    // The writer buffers, so without this flush the last bytes would not reach the entity stream;
    // the writer is not closed, so the stream stays open.
    writer.flush();
  }
}
