/*
 * Guice bindings: LicenseManager resolves to DefaultLicenseManager, and the byte-array
 * ItemReadWriteStore it injects resolves to LicenseItemStore.
 */
package com.ixsadex.apollo;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.license.DefaultLicenseManager;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
public class LicenseGuiceModule extends AbstractModule {
  private final Logger LOG = LoggerFactory.getLogger(getClass());

  @Override
  protected void configure() {
    bind(LicenseManager.class).to(DefaultLicenseManager.class);
    // An anonymous TypeLiteral subclass keeps the byte[] type argument, which a plain class
    // literal cannot express.
    bind(new TypeLiteral<ItemReadWriteStore<byte[]>>() {}).to(LicenseItemStore.class);
  }
}
