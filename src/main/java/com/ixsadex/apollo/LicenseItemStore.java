/*
 * Byte-array store that Guice supplies wherever ItemReadWriteStore<byte[]> is injected; it is an
 * ItemStore built from the CuratorComponent client, the metric registry, the /license base path
 * and the default item reader and writer.
 */
package com.ixsadex.apollo;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import javax.inject.Inject;

public class LicenseItemStore extends ItemStore<byte[]> implements ItemReadWriteStore<byte[]> {

  /**
   * DefaultLicenseManager keeps its one key, license-props, in this store.
   */
  public static final String LICENSE_PATH = "/license";

  @Inject
  LicenseItemStore(
      CuratorComponent curator,
      MetricRegistry metricRegistry,
      ObjectMapper mapper) {
    super(
        curator.get(),
        metricRegistry,
        LICENSE_PATH,
        ItemReaders.newDefaultReader(),
        ItemWriters.newDefaultWriter()
    );
  }
}
