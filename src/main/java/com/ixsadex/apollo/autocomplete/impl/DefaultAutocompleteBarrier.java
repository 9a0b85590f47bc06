package com.ixsadex.apollo.autocomplete.impl;

import com.ixsadex.apollo.autocomplete.AutocompleteSetupBarrier;
import com.ixsadex.apollo.component.CuratorComponent;

import javax.inject.Inject;

import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZK marker telling nodes whether autocomplete setup still has to run; "set" means the marker node
 * is absent.
 */
public class DefaultAutocompleteBarrier implements AutocompleteSetupBarrier {

  // This barrier ZK marker node is created once setup has run
  // Simple exists call to this node tells whether setup still needs to run
  private static final String BARRIER_ZNODE = ZKPaths.makePath("/locks", DefaultAutocompleteBarrier.class.getSimpleName());

  private static final Logger LOG = LoggerFactory.getLogger(DefaultAutocompleteBarrier.class);

  private final CuratorComponent curatorComponent;

  @Inject
  DefaultAutocompleteBarrier(CuratorComponent curatorComponent) {
    this.curatorComponent = curatorComponent;
  }

  @Override
  public boolean isSet() {
    try {
      Stat stat = curatorComponent.get().checkExists().forPath(BARRIER_ZNODE);
      // No node means setup is still pending.
      return stat == null;
    } catch (Exception e) {
      LOG.error("Could not check ZK for autocomplete setup barrier node", e);
      // treat the barrier as set when ZK can't be checked
      return true;
    }
  }

  @Override
  public void clear() {
    try {
      // Parents are created so a missing /locks path does not fail this; creation fails if the
      // node already exists.
      curatorComponent.get().create().creatingParentsIfNeeded().forPath(BARRIER_ZNODE);
    } catch (Exception e) {
      throw new RuntimeException("Could not clear autocomplete setup barrier", e);
    }
  }

}
