/*
 * Wires the job subsystem into Guice by binding its controller, history, status and
 * backend-factory interfaces to implementations, and by supplying item stores for job configs and
 * tasks. It also fills two string-keyed maps of assisted-inject factories: one picks a job backend
 * by resource type name, the other picks a task executor by a fixed type string. Code that
 * receives a map looks up the factory by key and calls it to build the backend or executor; a key
 * with no binding is absent from the map.
 */
package com.ixsadex.apollo.jobs;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryProvider;
import com.google.inject.multibindings.MapBinder;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.jobs.backends.ConnectorJobBackend;
import com.ixsadex.apollo.jobs.backends.SparkJobBackend;
import com.ixsadex.apollo.jobs.backends.TaskJobBackend;
import com.ixsadex.apollo.jobs.listeners.JobConfigListener;
import com.ixsadex.apollo.jobs.listeners.LeaderAwareListener;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.service.stateful.StatefulJobStoreFactory;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemReadWriteStoreProvider;
import com.ixsadex.apollo.tasks.BlobDownloadExecutor;
import com.ixsadex.apollo.tasks.GuiceTaskExecutorFactory;
import com.ixsadex.apollo.tasks.ServiceCallExecutor;
import com.ixsadex.apollo.tasks.SystemLogsCleanupExecutor;
import com.ixsadex.apollo.tasks.TaskExecutor;
import com.ixsadex.apollo.tasks.TaskExecutorFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

@AutoBindSingleton
public class JobGuiceModule extends AbstractModule {
  @Override
  protected void configure() {
    bind(JobController.class).to(DefaultJobController.class);

    bind(JobHistoryManager.class).to(SolrJobHistoryStore.class);

    // Singleton scope gives every class that injects JobStatusManager, SolrJobHistoryStore
    // included, one shared instance and so the same view of current job runs.
    bind(JobStatusManager.class).to(DefaultJobStatusManager.class).in(Singleton.class);

    // Eager singletons are built when the injector starts rather than on first injection.
    bind(StatefulJobStoreFactory.class).asEagerSingleton();

    bind(JobBackendFactory.class).to(GuiceJobBackendFactory.class);

    // The TypeLiteral keeps the generic type, so injection points asking for
    // ItemReadWriteStore<JobConfig> get the store rooted at "/job-schedules" and not the task
    // store below.
    bind(new TypeLiteral<ItemReadWriteStore<JobConfig>>() {}).toProvider(
        new ItemReadWriteStoreProvider<>(JobConfig.class, "/job-schedules"));

    // Made eager so the listener is created at startup even if nothing injects it.
    bind(JobConfigListener.class).to(LeaderAwareListener.class).asEagerSingleton();

    // Both key and value use TypeLiterals because the value type is generic; adding a second
    // binding under an existing key makes injector creation fail unless duplicates are permitted.
    MapBinder<String,JobBackend.Factory<? extends JobBackend>> backendBinder =
        MapBinder.newMapBinder(
            binder(),
            new TypeLiteral<String>() {},
            new TypeLiteral<JobBackend.Factory<? extends JobBackend>>() {});

    // FactoryProvider.newFactory generates an implementation of JobBackend.Factory whose factory
    // method constructs a SparkJobBackend, passing the method's arguments as assisted parameters.
    backendBinder.addBinding(FusionResourceType.SPARK_JOB.getName())
        .toProvider(FactoryProvider.newFactory(new TypeLiteral<JobBackend.Factory<JobBackend>>() {},
            TypeLiteral.get(SparkJobBackend.class)));

    backendBinder.addBinding(FusionResourceType.DATASOURCE.getName())
        .toProvider(FactoryProvider.newFactory(new TypeLiteral<JobBackend.Factory<JobBackend>>() {},
            TypeLiteral.get(ConnectorJobBackend.class)));

    backendBinder.addBinding(FusionResourceType.TASK.getName())
        .toProvider(FactoryProvider.newFactory(new TypeLiteral<JobBackend.Factory<JobBackend>>() {},
            TypeLiteral.get(TaskJobBackend.class)));

    // Task definitions use their own store rooted at "/tasks".
    bind(new TypeLiteral<ItemReadWriteStore<Task>>() {}).toProvider(
        new ItemReadWriteStoreProvider<>(Task.class, "/tasks"));

    bind(TaskExecutorFactory.class).to(GuiceTaskExecutorFactory.class);

    // Keys here are literal strings rather than resource type names, so a task's type must match
    // one of them exactly.
    MapBinder<String,TaskExecutor.Factory<? extends TaskExecutor>> taskExecutorBinder=
        MapBinder.newMapBinder(
            binder(),
            new TypeLiteral<String>() {},
            new TypeLiteral<TaskExecutor.Factory<? extends TaskExecutor>> () {});

    taskExecutorBinder.addBinding("rest-call")
        .toProvider(FactoryProvider.newFactory(new TypeLiteral<TaskExecutor.Factory<TaskExecutor>>() {},
            TypeLiteral.get(ServiceCallExecutor.class)));

    taskExecutorBinder.addBinding("system-logs-cleanup")
        .toProvider(FactoryProvider.newFactory(new TypeLiteral<TaskExecutor.Factory<TaskExecutor>>() {},
            TypeLiteral.get(SystemLogsCleanupExecutor.class)));

    taskExecutorBinder.addBinding("blob-download")
        .toProvider(FactoryProvider.newFactory(new TypeLiteral<TaskExecutor.Factory<TaskExecutor>>() {},
            TypeLiteral.get(BlobDownloadExecutor.class)));
  }
}
