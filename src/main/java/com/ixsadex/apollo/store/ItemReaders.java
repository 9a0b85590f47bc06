package com.ixsadex.apollo.store;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Utility factory class for obtaining ItemReaders, the counterpart of {@link ItemWriters}
 */
public class ItemReaders
{
  public static class JacksonItemReader<T> implements ItemReader<T> {
    private final ObjectMapper mapper;
    private final Class<T> clazz;

    public JacksonItemReader(ObjectMapper mapper, Class<T> clazz) {
      this.mapper = mapper;
      this.clazz = clazz;
    }

    @Override
    public T read(byte[] bytes) throws IOException {
      return mapper.readValue(bytes, clazz);
    }
  }

  /**
   * This passes the bytes through unchanged, so it pairs with ItemWriters.newDefaultWriter().
   */
  private static final ItemReader<byte[]> DEFAULT_READER = new ItemReader<byte[]>() {
    @Override
    public byte[] read(byte[] bytes) throws IOException {
      return bytes;
    }
  };

  public static ItemReader<byte[]> newDefaultReader() {
    return DEFAULT_READER;
  }

  public static <T> ItemReader<T> newJacksonReader(ObjectMapper mapper, Class<T> clazz) {
    return new JacksonItemReader<>(mapper, clazz);
  }
}
