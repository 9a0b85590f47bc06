/*
 * Defines the Alfresco connector type on top of the CMIS base. It picks the Alfresco fetcher, sets
 * default exclusions for Alfresco system folders, groups property names into link-discovery,
 * document-limit and performance sets, and turns on security trimming.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.connectors.anda.cmis.impl.alfresco.AlfrescoFetcher;

import crawler.fetch.Fetcher;

import java.util.HashMap;
import java.util.Map;

/**
 * Class representing the Anda DataSource Type for accessing content in an Alfresco repository.
 *
 */
public class AlfrescoAndaType extends CMISAndaType {
  public AlfrescoAndaType() {
    super("Connector for Alfresco using Content Management Interoperability Services (CMIS).", "Alfresco");
  }

  public Class<? extends Fetcher> getFetcherClass() {
    return AlfrescoFetcher.class;
  }

  @Override
  public Map<String, Object> getGlobalOverriddenPropertyDefaults() {
    // The double-brace form builds an anonymous HashMap subclass. Each regex matches any path
    // containing the phrase, with any whitespace allowed between its words, so "Data  Dictionary"
    // is excluded as well.
    return new HashMap<String, Object>() {{
      put("excludeRegexes", new String[]{
              ".*IMAP\\s+Attachments.*", ".*IMAP\\s+Home.*", ".*Data\\s+Dictionary.*"});
    }};
  }

  @Override
  protected String[] getLinkDiscoveryProps() {
    return new String[]{"restrictToTree", "restrictToTreeAllowSubdomains", "restrictToTreeUseHostAndPath",
            "restrictToTreeIgnoredHostPrefixes"};
  }

  @Override
  protected String[] getLimitDocumentsProps() {
    return new String[]{"maxSizeBytes", "depth", "maxItems", "includeExtensions", "includeRegexes",
            "excludeExtensions", "excludeRegexes", "delete", "deleteErrorsAfter"};
  }

  @Override
  protected String[] getCrawlPerformanceProps() {
    return new String[]{"cmis_session_cache_size", "chunkSize", "fetchThreads", "fetchDelayMS",
            "fetchDelayMSPerHost", "emitThreads",
            "failFastOnStartLinkFailure", "retryEmit"};
  }

  @Override
  protected boolean enableSecurityTrimming() {
    // Returning true turns security trimming on for this type.
    return true;
  }

}
