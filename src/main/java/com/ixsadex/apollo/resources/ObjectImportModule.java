/*
 * A Guice module, auto-bound as a singleton, that binds the TmpFileManager interface to
 * TmpFileManagerImpl.
 */
package com.ixsadex.apollo.resources;

import com.google.inject.AbstractModule;
import com.netflix.governator.annotations.AutoBindSingleton;

@AutoBindSingleton
public class ObjectImportModule extends AbstractModule {

  @Override
  protected void configure() {
    bind(TmpFileManager.class).to(TmpFileManagerImpl.class);
  }
}
