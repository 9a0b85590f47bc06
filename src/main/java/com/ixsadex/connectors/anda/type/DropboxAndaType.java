/*
 * Registers a connector type that binds the crawler to the DropboxFS filesystem, naming the one
 * configuration property it needs and fixing a set of global crawl settings.
 */
package com.ixsadex.connectors.anda.type;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.impl.DropboxFS;

import java.util.HashMap;
import java.util.Map;

public class DropboxAndaType extends FSAndaType {

  protected DropboxAndaType() {
    super("Filesystem", "Connector for Dropbox file storage. To use this connector, you must " +
            "first register an application with access to the Dropbox API via " +
            "http://www.dropbox.com/developers. The Dropbox connector has been deprecated " +
            "and may be removed in a future release.", "Dropbox (deprecated)");
  }

  public Class<? extends FS> getFSClass() {
    return DropboxFS.class;
  }

  /**
   * The name listed here must match DropboxFS.OAUTH_ACCESS_TOKEN_PROP, which DropboxFS reads from
   * its config view in init.
   */
  public String[] getFSProperties() {
    return new String[] { "oAuthAccessToken" };
  }

  public Map<String, Object> getGlobalStaticProperties() {
    // An anonymous HashMap subclass with an instance initializer builds a fresh map on each call,
    // so callers never share one instance; several keys are set to null or false.
    return new HashMap<String, Object>() {{
      put("restrictToTreeAllowSubdomains", false);
      put("restrictToTreeUseHostAndPath", false);
      put("restrictToTreeIgnoredHostPrefixes", null);
      put("legalURISchemes", new String[]{ "*" });
      put("splitCSV", null);
      put("fetchDelayMSPerHost", false);
      put("trackEmbeddedIDs", false);
      put("splitArchives", false);
    }};
  }

}
