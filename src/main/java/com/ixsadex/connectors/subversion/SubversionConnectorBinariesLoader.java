/*
 * Loads JavaHL's native dependencies from the connector's bundled resources, choosing the windows
 * or linux subfolder by operating system, then points the subversion.native.library system
 * property at the bundled JavaHL library. Each file is loaded with System.load from an absolute
 * path, so a missing or unlinkable file throws UnsatisfiedLinkError and ends the sequence there.
 * SubversionFetcher calls this when the configured library path is package.
 */
package com.ixsadex.connectors.subversion;

import com.ixsadex.Constants;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubversionConnectorBinariesLoader {
  /**
   * Root of the bundled binaries; each platform method appends its own subfolder, windows or
   * linux.
   */
  private static final String JAVAHL_DATA_DIR = Constants.CONNECTORS_PLUGINS_RESOURCES_DIR + File.separator+
          "lucid.subversion" + File.separator+"subversion";
  private static final Logger LOG = LoggerFactory.getLogger(SubversionConnectorBinariesLoader.class);

  /**
   * Loads java-hl libraries and sets property "subversion.native.library" to where libsvnjavahl lies
   */

  public static void loadBinaries() {
    // On an operating system that is neither Windows nor Unix nothing is loaded and the property
    // is left as it was.
    if (Constants.IS_WINDOWS) {
      loadBinariesWindows();
    } else if (Constants.IS_UNIX) {
      loadBinariesLinux();
    }
  }

   private static void loadBinariesWindows() {
    String binariesPath = JAVAHL_DATA_DIR+File.separator+"windows";
    // Order matters: each library is loaded after the ones it links against, so a new file belongs
    // after its dependencies.
    System.load(binariesPath+File.separator+"zlib1.dll");
    System.load(binariesPath+File.separator+"libapr-1.dll");
    System.load(binariesPath+File.separator+"libapriconv-1.dll");
    System.load(binariesPath+File.separator+"libaprutil-1.dll");
    System.load(binariesPath+File.separator+"libeay32.dll");
    System.load(binariesPath+File.separator+"libsasl.dll");
    System.load(binariesPath+File.separator+"libsvn_subr-1.dll");
    System.load(binariesPath+File.separator+"libsvn_diff-1.dll");
    System.load(binariesPath+File.separator+"libsvn_delta-1.dll");
    System.load(binariesPath+File.separator+"libsvn_fs-1.dll");
    System.load(binariesPath+File.separator+"libsvn_repos-1.dll");
    System.load(binariesPath+File.separator+"libsvn_wc-1.dll");
    System.load(binariesPath+File.separator+"MSVCP100.dll");
    System.load(binariesPath+File.separator+"MSVCR100.DLL");
    System.load(binariesPath+File.separator+"ssleay32.dll");
    System.load(binariesPath+File.separator+"libsvn_ra-1.dll");
    System.load(binariesPath+File.separator+"libsvn_client-1.dll");
    // The JavaHL library itself is not loaded here; only its path is set in the property.
    System.setProperty("subversion.native.library",binariesPath+File.separator+"libsvnjavahl-1.dll");
   }

   private static void loadBinariesLinux() {
    String binariesPath = JAVAHL_DATA_DIR+File.separator+"linux";
    // Compression, C++ runtime, XML, TLS, portable runtime and SASL libraries come first because
    // the Subversion libraries below depend on them.
    System.load(binariesPath+File.separator+"libz.so.1.2.8");
    System.load(binariesPath+File.separator+"libstdc++.so.6.0.3");
    System.load(binariesPath+File.separator+"libexpat.so.0.5.0");
    System.load(binariesPath+File.separator+"libcrypto.so.1.0.0");
    System.load(binariesPath+File.separator+"libssl.so.1.0.0");
    System.load(binariesPath+File.separator+"libapr-1.so.0.5.1");
    System.load(binariesPath+File.separator+"libaprutil-1.so.0.5.4");
    System.load(binariesPath+File.separator+"libsasl2.so.2.0.23");

    // Core Subversion libraries, followed by the filesystem and repository layers built on them.
    System.load(binariesPath+File.separator+"libsvn_subr-1.so.0.0.0");
    System.load(binariesPath+File.separator+"libsvn_diff-1.so.0.0.0");
    System.load(binariesPath+File.separator+"libsvn_delta-1.so.0.0.0");

    System.load(binariesPath+File.separator+"libsvn_fs_util-1.so.0.0.0");
    System.load(binariesPath+File.separator+"libsvn_fs_fs-1.so.0.0.0");
    System.load(binariesPath+File.separator+"libsvn_fs-1.so.0.0.0");
    System.load(binariesPath+File.separator+"libsvn_repos-1.so.0.0.0");
    System.load(binariesPath+File.separator+"libsvn_wc-1.so.0.0.0");

    System.load(binariesPath+File.separator+"libgdbm.so.3.0.0");
    System.load(binariesPath+File.separator+"libserf-1.so.1.3.0");

    // Repository access modules for HTTP, the svn protocol and local access load before libsvn_ra,
    // which uses them.
    System.load(binariesPath+File.separator+"libsvn_ra_serf-1.so.0.0.0");
    System.load(binariesPath+File.separator+"libsvn_ra_svn-1.so.0.0.0");
    System.load(binariesPath+File.separator+"libsvn_ra_local-1.so.0.0.0");
    System.load(binariesPath+File.separator+"libsvn_ra-1.so.0.0.0");

    System.load(binariesPath+File.separator+"libsvn_client-1.so.0.0.0");
    System.load(binariesPath+File.separator+"libldap-2.4.so.2.10.3");
    System.load(binariesPath+File.separator+"libldap_r-2.4.so.2.10.3");
    // As on Windows, the JavaHL library is named in the property but not loaded.
    System.setProperty("subversion.native.library",binariesPath+File.separator+"libsvnjavahl-1.so.0.0.0");
  }

}
