package crawler.common.filesystem;

/**
 * A filesystem that can also be changed.
 */
public interface WriteableFS extends FS {

  void delete(String path) throws FSException;

  void makeDirectory(String directoryPath) throws FSException;

  /**
   * Writes the whole file, replacing an existing one.
   *
   * @param sync whether to wait until the data is stored durably, where the filesystem can tell
   */
  void write(String filePath, byte[] bytes, boolean sync) throws FSException;
}
