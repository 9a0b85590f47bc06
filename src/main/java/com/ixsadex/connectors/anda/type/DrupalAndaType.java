package com.ixsadex.connectors.anda.type;

import com.ixsadex.connectors.anda.AndaType;

import crawler.fetch.Fetcher;
import crawler.fetch.impl.drupal.DrupalFetcher;

/**
 * Anda type of a Drupal site read through the REST server of its Services module: the start link
 * is the site's base URL, from which the fetcher lists the nodes and taxonomy terms.
 */
public class DrupalAndaType extends AndaType {

  public DrupalAndaType() {
    super("Web", "Connector for Drupal sites, through the REST server of the Drupal Services module.", "Drupal");
  }

  @Override
  public Class<? extends Fetcher> getFetcherClass() {
    return DrupalFetcher.class;
  }

  @Override
  public String[] getFetcherProperties() {
    return new String[]{DrupalFetcher.DRUPAL_USERNAME_PROP, DrupalFetcher.DRUPAL_PASSWORD_PROP, DrupalFetcher.TIMEOUT_MS_PROP,
        DrupalFetcher.DRUPAL_ENDPOINT, DrupalFetcher.NODE_SERVICE, DrupalFetcher.USER_SERVICE, DrupalFetcher.FILE_SERVICE,
        DrupalFetcher.COMMENT_SERVICE, DrupalFetcher.TAXONOMY_VOCABULARY_SERVICE, DrupalFetcher.TAXONOMY_TERMS_SERVICE,
        DrupalFetcher.CACHE_SIZE_PROP, DrupalFetcher.NODE_PAGE_SIZE};
  }
}
