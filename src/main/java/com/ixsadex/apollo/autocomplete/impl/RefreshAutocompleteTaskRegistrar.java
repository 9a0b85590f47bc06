/*
 * Registers a service call task that sends an empty POST to the system-autocomplete service's
 * _refresh endpoint. The task runs on an hourly interval trigger through AbstractTaskJobRegistrar.
 * init passes its ready components to register, which takes the task and trigger definition from
 * getConf. Because getConf computes the start time when it is called, the first run comes five
 * minutes after registration.
 */
package com.ixsadex.apollo.autocomplete.impl;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.SystemAutocompleteClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.ConfigCallParams;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.jobs.config.IntervalTrigger;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.jobs.AbstractTaskJobRegistrar;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import javax.inject.Inject;

@AutoBindSingleton
public class RefreshAutocompleteTaskRegistrar extends AbstractTaskJobRegistrar {

  @Inject
  public RefreshAutocompleteTaskRegistrar(FusionClient fusionClient) {
    super(fusionClient);
  }

  @WhenReady
  public void init(AutocompleteRegistrar autocompleteRegistrar,
                   CuratorComponent curatorComponent,
                   TaskClientResource taskClientResource,
                   JobClientResource jobClientResource,
                   SystemAutocompleteClientResource systemAutocompleteClientResource,
                   LinkManager linkManager) throws Exception {
    register(curatorComponent, taskClientResource, jobClientResource, linkManager);
  }

  @Override
  protected TaskAndTrigger getConf() {
    // The first run is set five minutes after getConf runs, e.g. a call at 10:00 gives runs at
    // 10:05, 11:05 and so on.
    Date later = Date.from(new Date().toInstant().plus(Duration.ofMinutes(5)));
    return new TaskAndTrigger(
            new Task.ServiceCallTask("refresh-autocomplete",
                    new ConfigCallParams(
                            "service://system-autocomplete/_refresh",
                            CallMethod.POST,
                            Collections.emptyMap(),
                            Collections.emptyMap(),
                            null
                    )
            ),
            new IntervalTrigger(true, 1, IntervalTrigger.RepeatUnit.HOUR, later),
            () -> true
    );
  }
}
