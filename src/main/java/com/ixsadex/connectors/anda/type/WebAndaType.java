package com.ixsadex.connectors.anda.type;

import com.ixsadex.connectors.anda.AndaType;

import crawler.fetch.Fetcher;
import crawler.fetch.impl.web.WebFetcher;

import java.util.Collections;
import java.util.Map;

/**
 * Anda type of a web site: pages are fetched over HTTP(S) from the start links and the links
 * found in them, optionally rendered in a browser first so that script-built pages are indexed as
 * a user sees them.
 */
public class WebAndaType extends AndaType {

  public WebAndaType() {
    super("Web", "Connector for web sites: crawls pages over HTTP(S) from the start links.", "Web");
  }

  @Override
  public Class<? extends Fetcher> getFetcherClass() {
    return WebFetcher.class;
  }

  /** Only web links are followed unless the datasource says otherwise (no mailto:, javascript:, ...). */
  @Override
  public Map<String, Object> getGlobalOverriddenPropertyDefaults() {
    return Collections.singletonMap("legalURISchemes", new String[]{"http", "https"});
  }

  @Override
  public String[] getFetcherProperties() {
    return new String[]{WebFetcher.USER_AGENT, WebFetcher.TIMEOUT_MS, WebFetcher.CRAWL_JS, WebFetcher.CHROME_BINARY};
  }
}
