/*
 * Defines the configuration schema of the Subversion data source: a required repository URL, an
 * optional username and password, and a required JavaHL library path. The library path's default
 * is chosen while the schema is built by probing fixed install locations on disk. If none exists
 * it falls back to package, which SubversionFetcher reads as a request to load the bundled
 * binaries.
 */
package com.ixsadex.connectors.subversion;

import com.ixsadex.Constants;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.connectors.common.models.DataSourceType;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubversionType extends DataSourceType {
  public static final String SUBVERSION_NATIVE_LIBRARY = "subversion_native_library";
  /**
   * Fixed install locations probed by addDefaulNativeLibrary; the Unix ones are tried in the order
   * 1, 2, 3.
   */
  private static final String SUBVERSION_NATIVE_LIBRARY_WIN = "C:\\Program Files\\CollabNet\\Subversion Client\\libsvnjavahl-1.dll";
  private static final String SUBVERSION_NATIVE_LIBRARY_LINUX1 = "/usr/lib/jni/libsvnjavahl-1.so";
  private static final String SUBVERSION_NATIVE_LIBRARY_LINUX2 = "/opt/CollabNet_Subversion/lib/libsvnjavahl-1.so";
  private static final String SUBVERSION_NATIVE_LIBRARY_LINUX3 = "/usr/lib64/libsvnjavahl-1.so";
  private static final Logger LOG = LoggerFactory.getLogger(SubversionType.class);

  protected SubversionType() {
    super("Repository", "Connects to a Subversion repository", "Subversion");
  }

  protected void addConnectorSpecificSchema() {
    // The minimum length of 1 rejects an empty URL; the fetcher later adds a trailing slash if
    // missing.
    schema.withProperty("url", StringType.create()
            .withTitle("Subversion Repository URL").withMinLength(1));
    schema.withProperty("username", StringType.create()
            .withTitle("Username").withDefaultValue(null));
    // Carries the secret hint; the null default leaves it unset, and SubversionFetcher then uses
    // anonymous.
    schema.withProperty("password", StringType.create()
            .withTitle("Password").withDefaultValue(null).withHints("secret"));
    schema.withRequired("url");
    schema.withRequired(SUBVERSION_NATIVE_LIBRARY);
    // The default is computed while this method runs, so it reflects the files present at that
    // moment.
    schema.withProperty(SUBVERSION_NATIVE_LIBRARY, StringType.create()
            .withDescription("Path of the SVN system library, e.g. libsvnjavahl-1.so, libsvnjavahl-1.dll")
            .withTitle("JavaHL library path")
            .withDefaultValue(addDefaulNativeLibrary())
            .withMinLength(1));
  }

  //default values for native library
  private String addDefaulNativeLibrary() {
    // Returns the first existing path for the current operating system; on Unix with only the
    // third path present, two warnings are logged and that path is returned. With none present, or
    // on another operating system, it returns package.
    if (Constants.IS_WINDOWS) {
      LOG.info("Validating default path " + SUBVERSION_NATIVE_LIBRARY_WIN);
      if (!new File(SUBVERSION_NATIVE_LIBRARY_WIN).exists()) {
        LOG.warn("Default path " + SUBVERSION_NATIVE_LIBRARY_WIN + " not exists");
        return "package";
      }
      return SUBVERSION_NATIVE_LIBRARY_WIN;
    } else if (Constants.IS_UNIX) {
      LOG.info("Validating default path " + SUBVERSION_NATIVE_LIBRARY_LINUX1);
      if (!new File(SUBVERSION_NATIVE_LIBRARY_LINUX1).exists()) {
        LOG.warn("Default path " + SUBVERSION_NATIVE_LIBRARY_LINUX1 + " not exists");
        LOG.info("Validating default path " + SUBVERSION_NATIVE_LIBRARY_LINUX2);
        if (!new File(SUBVERSION_NATIVE_LIBRARY_LINUX2).exists()) {
          LOG.warn("Default path " + SUBVERSION_NATIVE_LIBRARY_LINUX2 + " not exists");
          LOG.info("Validating default path " + SUBVERSION_NATIVE_LIBRARY_LINUX3);
          if (!new File(SUBVERSION_NATIVE_LIBRARY_LINUX3).exists()) {
            LOG.warn("Default path " + SUBVERSION_NATIVE_LIBRARY_LINUX3 + " not exists");
            return "package";
          }
          return SUBVERSION_NATIVE_LIBRARY_LINUX3;
        }
        return SUBVERSION_NATIVE_LIBRARY_LINUX2;
      }
      return SUBVERSION_NATIVE_LIBRARY_LINUX1;
    }
    return "package";
  }
}
