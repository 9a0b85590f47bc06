/*
 * Wraps one local path as an FSFile, answering name, existence, type, size and modification time
 * through java.io.File, and metadata through java.nio.file attribute views.
 */
package com.ixsadex.fusion.connector.plugins.localfs.fs;

import com.ixsadex.fusion.connector.support.fs.FSException;
import com.ixsadex.fusion.connector.support.fs.FSFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalFSFile implements FSFile {

  private final Path path;
  private final File file;

  public LocalFSFile(Path path) {
    this.path = path;
    file = path.toFile();
  }

  @Override
  public InputStream getInputStream() {
    try {
      return new FileInputStream(Paths.get(getPath()).toFile());
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String getPath() {
    return path.toString();
  }

  @Override
  public String getName() {
    return file.getName();
  }

  @Override
  public boolean exists() {
    return file.exists();
  }

  @Override
  public boolean isDirectory() {
    return file.isDirectory();
  }

  @Override
  public boolean isFile() {
    return file.isFile();
  }

  /**
   * java.io.File reports 0 for a missing file, here and in getLastModified, rather than throwing.
   */
  @Override
  public long getLength() {
    return file.length();
  }

  @Override
  public long getLastModified() throws FSException {
    return file.lastModified();
  }

  @Override
  public Map<String, Object> getMetadata() throws FSException {
    // The interface's default metadata is copied into a mutable map so that owner, group, ACLs and
    // content type can be added.
    final Map<String, Object> metadataMap = new HashMap<>(FSFile.super.getMetadata());
    try {
      // Owner
      metadataMap.put("owner", Files.getOwner(path).toString());

      // Group
      if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
        // Group is stored only where the default file system supports the posix view.
        metadataMap.put("group", Files.readAttributes(this.path, PosixFileAttributes.class).group().getName());
      }

      // ACLs
      final List<String> acls = new ArrayList<>();
      final AclFileAttributeView aclView = Files.getFileAttributeView(this.path, AclFileAttributeView.class);
      // The view is null where ACLs are unsupported, and then no acls key is stored.
      if (aclView != null) {
        for (AclEntry acl : aclView.getAcl()) {
          acls.add(acl.toString());
        }
        metadataMap.put("acls", acls.toArray(new String[acls.size()]));
      }

      // ContentType (actually just a best guess)
      final String contentType = Files.probeContentType(this.path);
      // probeContentType may return null, and that null is still stored under the key.
      metadataMap.put("contentType", contentType);

    } catch (IOException e) {
      // Any failing lookup discards the whole map, so callers get either complete metadata or an
      // FSException.
      throw new FSException("Failed to retrieve metadata for " + this.path, e);
    }
    return metadataMap;
  }

}
