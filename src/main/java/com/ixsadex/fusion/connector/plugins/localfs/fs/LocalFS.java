/*
 * Exposes the machine's default file system through the FS interface: get wraps a path string in a
 * LocalFSFile, and getChildren lists one directory level. open and close only flip a volatile flag
 * that isOpen reads; no handle is held.
 */
package com.ixsadex.fusion.connector.plugins.localfs.fs;

import com.ixsadex.fusion.connector.support.fs.FS;
import com.ixsadex.fusion.connector.support.fs.FSFile;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * {@link FS} implementation for the local file system.
 */
public class LocalFS implements FS {

  private final String fileSeparator = FileSystems.getDefault().getSeparator();
  private volatile boolean opened;

  @Override
  public void open() {
    this.opened = true;
  }

  @Override
  public void close() {
    this.opened = false;
  }

  @Override
  public String getScheme() {
    return "file";
  }

  @Override
  public String getFileSeparator() {
    return fileSeparator;
  }

  @Override
  public LocalFSFile get(String path) {
    return new LocalFSFile(Paths.get(path));
  }

  @Override
  public List<FSFile> getChildren(FSFile parent) {
    // A path that does not exist is not a file either, so it passes this check and then fails in
    // newDirectoryStream with a wrapped IOException.
    if (parent.isFile()) {
      throw new RuntimeException("Only directories have children");
    }

    final Path directory = Paths.get(parent.getPath()).toAbsolutePath();
    try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(directory)) {
      // Entries are collected inside the try because the stream closes when the block ends; they
      // resolve against the absolute directory, so child paths are absolute.
      return StreamSupport.stream(directoryStream.spliterator(), false)
          .map(LocalFSFile::new)
          .collect(Collectors.toList());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean isOpen() {
    return this.opened;
  }

}
