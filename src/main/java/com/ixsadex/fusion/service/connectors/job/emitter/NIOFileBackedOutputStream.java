package com.ixsadex.fusion.service.connectors.job.emitter;

import com.google.common.io.ByteSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * An output stream that keeps what is written in memory up to a threshold and then moves it to a
 * temporary file (written through a file channel); {@link #asByteSource()} reads it back from the
 * start as often as needed. With resetOnFinalize the temporary file is deleted on close.
 */
public class NIOFileBackedOutputStream extends OutputStream {

  private final int fileThreshold;
  private final boolean resetOnFinalize;
  private ByteArrayOutputStream memory = new ByteArrayOutputStream();
  private Path file;
  private FileChannel channel;
  private OutputStream out = memory;

  public NIOFileBackedOutputStream(int fileThreshold, boolean resetOnFinalize) {
    this.fileThreshold = fileThreshold;
    this.resetOnFinalize = resetOnFinalize;
  }

  @Override
  public synchronized void write(int b) throws IOException {
    update(1);
    out.write(b);
  }

  @Override
  public synchronized void write(byte[] b, int off, int len) throws IOException {
    update(len);
    out.write(b, off, len);
  }

  @Override
  public synchronized void flush() throws IOException {
    out.flush();
  }

  /**
   * The bytes written so far; each opened stream starts at the first byte.
   */
  public synchronized ByteSource asByteSource() {
    return new ByteSource() {
      @Override
      public InputStream openStream() throws IOException {
        synchronized (NIOFileBackedOutputStream.this) {
          if (file != null) {
            out.flush();
            return Files.newInputStream(file);
          }
          return ByteSource.wrap(memory.toByteArray()).openStream();
        }
      }
    };
  }

  @Override
  public synchronized void close() throws IOException {
    out.close();
    if (resetOnFinalize && file != null) {
      Files.deleteIfExists(file);
      file = null;
    }
  }

  private void update(int len) throws IOException {
    if (file == null && memory.size() + len > fileThreshold) {
      file = Files.createTempFile("connector-stream", ".tmp");
      channel = FileChannel.open(file, StandardOpenOption.WRITE);
      out = Channels.newOutputStream(channel);
      out.write(memory.toByteArray());
      memory = null;
    }
  }
}
