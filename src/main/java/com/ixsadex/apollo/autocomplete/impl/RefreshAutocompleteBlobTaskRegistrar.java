/*
 * Registers a blob download task through AbstractTaskJobRegistrar, with a cron trigger that runs
 * it once a day at 13:00. The task fetches the file at the configured documentation URL. It stores
 * that file as a blob under the "autocomplete" path prefix, using the configured blob name. init
 * runs register once the listed components are ready, and register reads the task and trigger
 * definition from getConf.
 */
package com.ixsadex.apollo.autocomplete.impl;

import com.ixsadex.apollo.autocomplete.AutocompleteConfiguration;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.jobs.config.CronTrigger;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.jobs.AbstractTaskJobRegistrar;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.util.BlobPathUtils;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Inject;

@AutoBindSingleton
public class RefreshAutocompleteBlobTaskRegistrar extends AbstractTaskJobRegistrar {

  private final AutocompleteConfiguration autocompleteConfiguration;

  @Inject
  public RefreshAutocompleteBlobTaskRegistrar(FusionClient fusionClient, AutocompleteConfiguration autocompleteConfiguration) {
    super(fusionClient);
    this.autocompleteConfiguration = autocompleteConfiguration;
  }

  @WhenReady
  public void init(AutocompleteRegistrar autocompleteRegistrar, CuratorComponent curatorComponent, TaskClientResource taskClientResource, JobClientResource jobClientResource, LinkManager linkManager) throws Exception {
    register(curatorComponent, taskClientResource, jobClientResource, linkManager);
  }

  @Override
  protected TaskAndTrigger getConf() {
    // The blob name is the "autocomplete" prefix, the path separator and the configured
    // documentation blob name.
    return new TaskAndTrigger(
            new Task.BlobDownloadTask("refresh-autocomplete-blob",
                    autocompleteConfiguration.docUrl,
                    "autocomplete" + BlobPathUtils.PATH_SEPARATOR_STRING_VALUE + autocompleteConfiguration.documentationBlobName
            ),
            new CronTrigger(true, "0 0 13 * * ?"),
            () -> true
    );
  }
}
