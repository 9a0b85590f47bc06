/*
 * Describes a Google Drive crawl source on top of FSAndaType. It names GoogleDriveFS as the
 * filesystem class and lists the property names for it. It fixes a set of global crawl settings
 * and groups two fetcher properties under the security-trimming key. It adds a rule that moves the
 * drive MIME type field and turns security trimming on. Each getter builds and returns a new
 * object on every call.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.impl.GoogleDriveFS;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Anda type for crawling Google Drive file storage through {@link GoogleDriveFS}.
 */
public class GoogleDriveAndaType extends FSAndaType {

  /**
   * Public keys for the three kinds of access entry: group, user and domain.
   */
  public static final String GOOGLE_DRIVE_ACL_GROUP = "acl_group";
  public static final String GOOGLE_DRIVE_ACL_USER = "acl_user";
  public static final String GOOGLE_DRIVE_ACL_DOMAIN = "acl_domain";

  /**
   * Protected, so only subclasses or code in this package can create instances.
   */
  protected GoogleDriveAndaType() {
    super("Filesystem", "Connector for Google Drive file storage. To use this connector, you must first register an application with access to the Drive API via the Google Developer Console at http://console.developers.google.com/project.", "Google Drive");
  }

  @Override
  public Class<? extends FS> getFSClass() {
    return GoogleDriveFS.class;
  }

  @Override
  public String[] getFSProperties() {
    // A new array is built on each call, so a caller that edits it does not change later results.
    return new String[]{"clientID", "clientSecret", "refreshToken",
        "serviceAccountId",
        "serviceAccountEmail",
        "serviceAccountPrivateKeyFile",
        "serviceAccountPrivateKeyFilePassword",
        "mime_type_includes",
        "mime_type_excludes",
        "userSearchQuery",
        "userExcludeList"
    };
  }

  @Override
  public Map<String, Object> getGlobalStaticProperties() {
    // Double-brace initialisation makes an anonymous HashMap subclass. Entries set to null are
    // allowed, since HashMap accepts null values.
    return new HashMap<String, Object>() {{
      put("restrictToTree", false);
      put("restrictToTreeAllowSubdomains", false);
      put("restrictToTreeUseHostAndPath", false);
      put("restrictToTreeIgnoredHostPrefixes", null);
      put("legalURISchemes", new String[]{"*"});
      put("includeExtensions", null);
      put("excludeExtensions", null);
      put("includeRegexes", null);
      put("excludeRegexes", null);
      put("rewriteLinkScript", null);
      put("splitCSV", null);
      put("reevaluateCrawlDBOnStart", false);
      put("fetchDelayMSPerHost", false);
      put("trackEmbeddedIDs", false);
      put("splitArchives", false);
    }
    };
  }

  @Override
  public LinkedHashMap<String, String[]> getFetcherObjectProperties() {
    // The single entry maps the enable_security_trimming key to its two property names.
    // LinkedHashMap keeps them in insertion order.
    return new LinkedHashMap<String, String[]>() {{
      put("enable_security_trimming", new String[]{"applyGroupSecurityFiltering", "defaultDomain"});
    }
    };
  }

  @Override
  public FieldMappingRule[] getAdditionalFieldMappingRules() {
    return new FieldMappingRule[]{
        // Field mapping rule for driveMimeType_s
        new FieldMappingRule("driveMimeType", "driveMimeType_s", FieldMappingRule.Operation.MOVE)
    };
  }

  @Override
  protected boolean enableSecurityTrimming() {
    // Returns a constant, so trimming is on for every instance of this type.
    return true;
  }
}
