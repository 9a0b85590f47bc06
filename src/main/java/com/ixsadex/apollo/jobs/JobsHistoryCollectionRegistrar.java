/*
 * Declares the one Solr collection, "system_jobs_history" of type JOB_HISTORY, that the base
 * registrar handles with the given collection manager and lock factory. The name matches
 * SolrJobHistoryStore's default collection, where job runs are written.
 */
package com.ixsadex.apollo.jobs;

import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.AbstractCollectionRegistrar;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.InterProcessLockFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;

import javax.inject.Inject;

/**
 * bootstrap the system_jobs_history collection
 */
@AutoBindSingleton
public class JobsHistoryCollectionRegistrar extends AbstractCollectionRegistrar {

  @Inject
  public JobsHistoryCollectionRegistrar(CollectionManager collectionManager,
      InterProcessLockFactory lockFactory) {
    // The two package-style strings, the empty list, the false flag and the supplier are read by
    // CollectionToCreate; the supplier always returns true.
    super(collectionManager, lockFactory,
        Collections.singletonList(
            new AbstractCollectionRegistrar.CollectionToCreate(
                "system_jobs_history",
                Collection.CollectionType.JOB_HISTORY,
                "com.ixsadex.apollo.jobs",
                "com.ixsadex.apollo.jobs.solr",
                Collections.emptyList(),
                false,
                () -> true
            )
        )
    );
  }
}
