/*
 * Builds ItemWriter instances: an identity writer for raw byte arrays, a Jackson writer that
 * serializes with a supplied ObjectMapper, and a gzip wrapper that compresses another writer's
 * output. newGzipJacksonWriter chains the last two, so Jackson serializes first and its bytes are
 * then compressed.
 */
package com.ixsadex.apollo.store;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Utility factory class for obtaining and wrapping ItemWriters
 */
public class ItemWriters
{
  // Wrapper for applying compression
  public static class GzipWriterWrapper<T> implements ItemWriter<T> {
    /**
     * Writer that produces the uncompressed bytes, which this wrapper then gzips.
     */
    private final ItemWriter<T> delegate;

    public GzipWriterWrapper(ItemWriter<T> delegate) {
      this.delegate = delegate;
    }

    @Override
    public byte[] write(T item) throws IOException {
      final byte[] bytes = delegate.write(item);
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      final GZIPOutputStream output = new GZIPOutputStream(baos);
      output.write(bytes);
      output.flush();
      // close writes the gzip trailer, so the array must be taken after it; reading baos earlier
      // would give an incomplete stream.
      output.close();
      return baos.toByteArray();
    }
  }

  public static class JacksonItemWriter<T> implements ItemWriter<T> {
    private final ObjectMapper mapper;
    private final Class<T> clazz;

    public JacksonItemWriter(ObjectMapper mapper, Class<T> clazz) {
      this.mapper = mapper;
      this.clazz = clazz;
    }

    @Override
    public byte[] write(T item) throws IOException {
      // Jackson's processing exceptions are IOExceptions, so they pass through under this method's
      // signature.
      return mapper.writeValueAsBytes(item);
    }
  }

  /**
   * Shared stateless instance that returns the very array it was given, without copying.
   */
  private static ItemWriter<byte[]> DEFAULT_WRITER = new ItemWriter<byte[]>() {
    @Override
    public byte[] write(byte[] item) throws IOException {
      return item;
    }
  };


  /**
   * Each call returns the same shared instance rather than a new writer.
   */
  public static ItemWriter<byte[]> newDefaultWriter() {
    return DEFAULT_WRITER;
  }

  public static <T> ItemWriter<T> newJacksonWriter(ObjectMapper mapper, Class<T> clazz) {
    return new JacksonItemWriter<>(mapper, clazz);
  }

  public static <T> ItemWriter<T> newGzipJacksonWriter(ObjectMapper mapper, Class<T> clazz) {
    return new GzipWriterWrapper<>(new JacksonItemWriter<>(mapper, clazz));
  }
}
