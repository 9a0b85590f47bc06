package com.ixsadex.apollo.security;

import com.ixsadex.apollo.component.CuratorComponent;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Key store of the cluster keys, read through the process's Curator component.
 */
@Singleton
public class KeyStoreProvider extends BaseKeyStoreProvider {

  @Inject
  public KeyStoreProvider(CuratorComponent curatorComponent) {
    super(curatorComponent.get());
  }
}
