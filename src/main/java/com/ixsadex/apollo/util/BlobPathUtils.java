package com.ixsadex.apollo.util;

import com.google.common.base.Preconditions;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FilenameUtils;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.path.PathHierarchyTokenizerFactory;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.TokenizerFactory;

public class BlobPathUtils {

  public static final char PATH_SEPARATOR_VALUE = '/';
  public static final String PATH_SEPARATOR_STRING_VALUE = Character.toString(PATH_SEPARATOR_VALUE);
  public static final String PATH_SEPARATOR_KEY = "delimiter";
  public static final char PATH_REPLACEMENT_VALUE = PATH_SEPARATOR_VALUE;
  public static final String PATH_REPLACEMENT_KEY = "replace";

  private static TokenizerFactory theTokenizerFactory;

  static {
    Map<String,String> tokenizerFactorySettings = new HashMap<>();
    tokenizerFactorySettings.put(PATH_SEPARATOR_KEY, Character.toString(PATH_SEPARATOR_VALUE));
    tokenizerFactorySettings.put(PATH_REPLACEMENT_KEY, Character.toString(PATH_REPLACEMENT_VALUE));
    // Built once and shared. The delimiter and the replacement are both '/', so each token keeps
    // '/' between its segments.
    theTokenizerFactory = new PathHierarchyTokenizerFactory(tokenizerFactorySettings);
  }

  /**
   * Helper method to remove all repeating path separators
   * @param path the path to clean
   * @return the cleaned path
   */
  public static String removeRepeatingSeparators(String path, char pathSeparator) {
    Preconditions.checkNotNull(path);
    StringBuilder sb = new StringBuilder();

    // A separator is dropped only when the next character is also a separator, and the last
    // character is always kept. So "a//b///c" becomes "a/b/c", "a//" becomes "a/", and "" stays
    // "".
    for (int i = 0; i < path.length(); i++) {
      int j = i+1;
      if ((j > path.length() - 1) ||
          ((path.charAt(i) != pathSeparator) ||
              (path.charAt(i) != path.charAt(j)))
          ) {
        sb.append(path.charAt(i));
      }
    }

    return sb.toString();
  }

  /**
   * Method to clean up path ...remove repeating / separations
   * @param path the path to cleanup
   * @return the cleaned up path
   */
  private static String cleanPath(String path, char pathSeparator) {
    Preconditions.checkNotNull(path);
    String cleanPath = removeRepeatingSeparators(path, pathSeparator);
    return cleanPath;
  }

  public static String cleanPath(String path) {
    return cleanPath(path, PATH_SEPARATOR_VALUE);
  }

  /**
   * Method just ensures that a slash is at start of a path...used mostly to ensure
   * consistency...
   */
  public static String rootPath(String path) {
    // An empty path becomes the root "/".
    if (StringUtils.isEmpty(path)) return Character.toString(PATH_SEPARATOR_VALUE);

    return (PATH_SEPARATOR_VALUE == path.charAt(0)) ? path : PATH_SEPARATOR_VALUE + path;
  }

  /**
   * Method just ensures that a slash is not at start of a path...used mostly to ensure
   * consistency...
   */
  public static String unRootPath(String path) {
    if (StringUtils.isEmpty(path)) return path;

    // Strips only one leading separator, so "//a" becomes "/a".
    return (PATH_SEPARATOR_VALUE == path.charAt(0)) ? path.substring(1) : path;
  }



  /**
   * Use lucene tokenizer to extract path from full name...
   * 1. Tokenize the full name
   * 2. Collect each path hierarchy token
   * @param fullyQualifiedPath the path to split
   * @return each ancestor path, from the shortest to the full path
   * @throws IOException
   */
  public static List<String> parseDirectoryPaths(String fullyQualifiedPath) throws IOException {
    Preconditions.checkNotNull(fullyQualifiedPath);
    // A fresh tokenizer is made for each call because tokenizers carry state. Lucene requires
    // reset() before the first incrementToken() and end() then close() afterwards. For
    // "/a/b/c.txt" this yields "/a", "/a/b" and "/a/b/c.txt".
    Tokenizer tokenizer = theTokenizerFactory.create();
    Reader reader = new StringReader(fullyQualifiedPath);
    tokenizer.setReader(reader);
    CharTermAttribute charTermAttribute = tokenizer.addAttribute(CharTermAttribute.class);
    tokenizer.reset();
    List<String> directoryPathList = new ArrayList<>();

    while (tokenizer.incrementToken()) {
      directoryPathList.add(charTermAttribute.toString());
    }

    tokenizer.end();
    tokenizer.close();

    return directoryPathList;
  }

  /**
   * Given the full object path, extract its parts...
   * 1. If the path ends with a /, then there is not filename...just path parts
   * 2. If path does not end with path, then extract the filename and the path parts
   */
  public static PathNameParts getPathNameParts(String fullyQualifiedPathName) {
    Preconditions.checkNotNull(fullyQualifiedPathName);
    // For "a/b/c.txt" this gives fullPath "a/b" and fileName "c.txt". A trailing separator gives
    // an empty fileName, and a bare "c.txt" gives fullPath "", which rootPath turns into "/".
    String fullPath = FilenameUtils.getFullPathNoEndSeparator(fullyQualifiedPathName);
    String fileName = FilenameUtils.getName(fullyQualifiedPathName);

    fullPath = rootPath(fullPath); // KEEP...makes sure slash is at start of path
    String rootedFullyQualifiedPathName = rootPath(fullyQualifiedPathName); // KEEP...makes sure slash is at start of path
    PathNameParts pathNameParts = new PathNameParts(fullPath, fileName, rootedFullyQualifiedPathName);

    return pathNameParts;
  }


  public static Optional<byte[]> extractNamedFileBytesFromZippedInputStream(String namedFile, InputStream is) throws IOException {
    Preconditions.checkNotNull(namedFile);
    Preconditions.checkNotNull(is);
    ZipEntry entry;
    Optional<byte[]> result = Optional.empty();

    try (IOUtils.NotClosableZipInputStream zis = new IOUtils.NotClosableZipInputStream(new BufferedInputStream(is))) {
      do {
        if ((entry = zis.getNextEntry()) == null) break;

        // Directories are skipped and the name must match the entry name exactly. The first match
        // wins. If nothing matches, the result is an empty Optional.
        if (!entry.isDirectory() &&
             namedFile.contentEquals(entry.getName()))
        {
          // The whole entry is read into memory as a single byte array.
          byte[] manifest = org.apache.commons.io.IOUtils.toByteArray(zis);
          result = Optional.of(manifest);
          break;
        }
      }
      while (true);

      // Let the stream really close when the try block exits normally
      zis.enableClose();
    }

    return result;
  }



  public static class PathNameParts {
    private String fileName;
    private String fullPath;
    private String rootedFullyQualifiedPathName;

    public PathNameParts(String fullPath,
                         String fileName,
                         String rootedFullyQualifiedPathName) {
      this.fileName = fileName;
      this.fullPath = fullPath;
      this.rootedFullyQualifiedPathName = rootedFullyQualifiedPathName;
    }

    public String getFileName() {
      return fileName;
    }

    public String getFullPath() {
      return fullPath;
    }

    public String getRootedFullyQualifiedPathName() { return rootedFullyQualifiedPathName; }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof PathNameParts)) return false;

      PathNameParts that = (PathNameParts) o;

      // rootedFullyQualifiedPathName takes no part in equality or hashing. fileName must be
      // non-null here and in hashCode, while fullPath may be null.
      if (!getFileName().equals(that.getFileName())) return false;
      return getFullPath() != null ? getFullPath().equals(that.getFullPath()) : that.getFullPath() == null;
    }

    @Override
    public int hashCode() {
      int result = getFileName().hashCode();
      result = 31 * result + (getFullPath() != null ? getFullPath().hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "PathNameParts{" +
          "fileName='" + fileName + '\'' +
          ", fullPath='" + fullPath + '\'' +
          ", rootedFullyQualifiedPathName='" + rootedFullyQualifiedPathName + '\'' +
          '}';
    }
  }

  public static Blob createBlob(String id, String contentType, long size, Date modifiedTime, long version, String md5, Map<String, String> metadata) {
    // The id is rooted before parsing. For id "a/b.txt": path "/a/b.txt", fullPath "/a", fileName
    // "b.txt". The Blob keeps the unrooted id as given.
    final String path = BlobPathUtils.rootPath(id);
    final BlobPathUtils.PathNameParts pathNameParts = BlobPathUtils.getPathNameParts(path);
    final Blob blob = new Blob(id, path, pathNameParts.getFullPath(), pathNameParts.getFileName(), contentType, size, modifiedTime, version, md5, metadata);
    return blob;
  }
}
