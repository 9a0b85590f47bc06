/*
 * Starts autocomplete setup during application startup: the singleton receives the Runnable bound
 * as setup-runnable, and its @WhenReady init method runs it.
 */
package com.ixsadex.apollo.autocomplete.impl;

import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.component.BlobCollectionRegistrar;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
@AutoBindSingleton
public class AutocompleteRegistrar {

  /**
   * Resolved through AutocompleteModule to AutocompleteSetupRunnable.
   */
  private final Runnable setupRunnable;

  @Inject
  AutocompleteRegistrar(@Named("setup-runnable") Runnable setupRunnable) {
    this.setupRunnable = setupRunnable;
  }


  /**
   * None of the parameters are used in the body. The setup task runs synchronously on the calling
   * thread, so init returns only after it finishes, and any exception it throws propagates out of
   * init.
   */
  @WhenReady
  public void init(CuratorComponent curatorComponent, // do not remove these parameters, they are required in order to ensure an ordering when ready
                   CollectionClientResource collectionClient,
                   SearchClusterComponent searchClusterComponent,
                   ConfigurationComponent configurationComponent,
                   BlobClientResource blobClientResource,
                   BlobCollectionRegistrar blobCollectionRegistrar,
                   LinkManager linkManager,
                   TaskClientResource taskClient,
                   JobClientResource jobClient) throws Exception {

    setupRunnable.run();
  }

}
