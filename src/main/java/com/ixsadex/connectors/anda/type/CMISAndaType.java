/*
 * Base for CMIS connector types. It fixes the "Repository" category, lists the properties fetchers
 * receive, such as the repository URL and credentials, and pins static settings that are not left
 * to configuration.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.connectors.anda.AndaType;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for Anda connectors that use CMIS API for access.
 */
public abstract class CMISAndaType extends AndaType {

  protected CMISAndaType(String typeDesc, String title) {
    super("Repository", typeDesc, title);
  }

  @Override
  public String[] getFetcherProperties() {
    return new String[]{"cmis_repo_url", "cmis_username", "cmis_password", "cmis_session_cache_size", "maxSizeBytes"};
  }

  public Map<String, Object> getGlobalStaticProperties() {
    return new HashMap<String, Object>() {{
      put("startLinks", new String[]{"|"});
      put("splitCSV", null);
      // "*" allows any URI scheme.
      put("legalURISchemes", new String[]{"*"});
      put("splitArchives", false);
    }};
  }
}
