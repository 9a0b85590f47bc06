package crawler.common.filesystem;

/**
 * Path helpers for separator-based filesystems whose paths may start with "scheme://".
 */
public final class FSUtils {

  private FSUtils() {}

  /**
   * @throws FSException if the filesystem's open state is not the expected one
   */
  public static void checkOpen(FS fs, boolean expectOpen) throws FSException {
    if (fs.isOpen() != expectOpen) {
      throw new FSException("Filesystem '" + fs.getScheme() + "' is " + (expectOpen ? "not open" : "already open"));
    }
  }

  /** "dropbox:///a/b" with scheme "dropbox" gives "/a/b"; a path without the scheme is returned as is. */
  public static String removeScheme(String path, String scheme) {
    String prefix = scheme + "://";
    return path != null && path.startsWith(prefix) ? path.substring(prefix.length()) : path;
  }

  /**
   * Normalises a path: keeps its scheme prefix, makes it start with the separator and drops
   * repeated and trailing separators. "a//b/" gives "/a/b"; "" gives "/".
   */
  public static String getAbsolutePath(String path, String separator, String scheme) {
    String prefix = scheme + "://";
    boolean hasScheme = path.startsWith(prefix);
    String rest = hasScheme ? path.substring(prefix.length()) : path;
    StringBuilder sb = new StringBuilder();
    for (String part : rest.split(java.util.regex.Pattern.quote(separator))) {
      if (!part.isEmpty()) {
        sb.append(separator).append(part);
      }
    }
    if (sb.length() == 0) {
      sb.append(separator);
    }
    return (hasScheme ? prefix : "") + sb;
  }

  /** The last path element; "" for the root. */
  public static String getName(String path, String separator, String scheme) {
    String abs = removeScheme(getAbsolutePath(path, separator, scheme), scheme);
    return abs.substring(abs.lastIndexOf(separator) + separator.length());
  }

  /** The parent path (with the scheme if the path had one); null for the root. */
  public static String getParent(String path, String separator, String scheme) {
    String abs = getAbsolutePath(path, separator, scheme);
    String prefix = abs.startsWith(scheme + "://") ? scheme + "://" : "";
    String rest = abs.substring(prefix.length());
    if (rest.equals(separator)) {
      return null;
    }
    int idx = rest.lastIndexOf(separator);
    return prefix + (idx <= 0 ? separator : rest.substring(0, idx));
  }
}
