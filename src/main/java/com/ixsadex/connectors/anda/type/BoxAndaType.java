/*
 * Describes the Box.com filesystem type for the FSAndaType base class. It names BoxFS as the
 * filesystem implementation, lists the property keys that filesystem takes, and supplies fixed
 * values for global properties.
 */
package com.ixsadex.connectors.anda.type;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.impl.BoxFS;

import java.util.HashMap;
import java.util.Map;

public class BoxAndaType extends FSAndaType {

  protected BoxAndaType() {
    super("Filesystem", "Box.com file storage", "Box.com");
  }

  @Override
  public Class<? extends FS> getFSClass() {
    return BoxFS.class;
  }

  @Override
  public String[] getFSProperties() {
    // A new array is built on each call, so a caller that changes it does not alter what later
    // calls return.
    return new String[] { "apiKey", "apiSecret", "refreshToken", "refreshTokenFile", "apiUrl" };
  }

  @Override
  public Map<String, Object> getGlobalStaticProperties() {
    // Double-brace initialization creates a new anonymous HashMap subclass on every call, so each
    // caller gets its own mutable map. Keys set to null are still present, because HashMap allows
    // null values.
    return new HashMap<String, Object>() {{
      put("restrictToTree", false);
      put("restrictToTreeAllowSubdomains", false);
      put("restrictToTreeUseHostAndPath", false);
      put("restrictToTreeIgnoredHostPrefixes", null);
      // This is a one-element array holding the string "*".
      put("legalURISchemes", new String[] { "*" } );
      put("includeExtensions", null);
      put("excludeExtensions", null);
      put("includeRegexes", null);
      put("excludeRegexes", null);
      put("rewriteLinkScript", null);
      put("splitCSV", false);
      put("csvFormat", null);
      put("csvWithHeader", false);
      put("csvDelimeterOverride", null);
      put("csvCommentOverride", null);
      put("csvCharacterSetOverride", null);
      put("splitArchives", false);
      put("reevaluateCrawlDBOnStart", false);
      put("enable_security_trimming", false);
    }};
  }

}
